/*
 * Base for the category pages, which listen to the shared Watched notifier while resumed and keep
 * one adapter highlight and one ad banner in step with the search state. onCreate reads the
 * "Title" and "Selection" arguments into mKey and mTQItem, and subclasses assign mAdapter and
 * mAdView once their views exist. triggerSearchIfNecessary first broadcasts SEARCHEVENT_OFF, then
 * either drops a repeat of the current selection or starts MainActivity with the chosen item,
 * highlights it and records it. The banner loads when the page is visible, pauses and resumes with
 * the fragment, and is destroyed with its view.
 */
package it.seat.tuttocitta.ui.fragments;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.AdView;

import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.model.adapter.ITrovaQuiAdapter;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.tq.TrovaQuiSearch;
import it.seat.tuttocitta.ui.MainActivity;
import it.seat.tuttocitta.ui.general.BaseObservableFragment;
import it.seat.utils.Utility;

import java.util.Observable;

public abstract class TrovaQuiObservableFragment extends BaseObservableFragment {

    protected AdView mAdView;
	protected ITrovaQuiAdapter mAdapter;
    protected String mKey;

	protected TrovaQuiItem mTQItem;

    @Override
	public void update(Observable observable, Object data) {
		// Only WatchedWrapper notifications are handled; null data or any other payload is
		// ignored.
		if (data != null && data.getClass().isAssignableFrom(WatchedWrapper.class)) {
			WatchedWrapper dataWrapped = (WatchedWrapper) data;
			if (dataWrapped.getStatus() != null && mAdapter != null) {
				switch (dataWrapped.getStatus()) {
					case SEARCHEVENT_OFF:
						mAdapter.selectId("");
						break;
					// The highlight is cleared only when a search started for an item whose
					// non-empty id differs from this page's selection; the same id keeps it, and a
					// null mTQItem leaves everything unchanged.
					case SEARCHEVENT_ON: {
						if (dataWrapped.getData() != null && TrovaQuiSearch.class.isAssignableFrom(dataWrapped.getData().getClass())) {
							TrovaQuiItem item = ((TrovaQuiSearch)dataWrapped.getData()).getSearchedItem();
							if (item != null && item.getId() != null && mTQItem != null) {
								if (!item.getId().equals(mTQItem.getId())) {
									if (!item.getId().equals("")) {
										mAdapter.selectId("");
									}
								}
							}
						}
						break;
					}
					default:
						break;
				}				
			}
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        Watched.getInstance().deleteObserver(this);
        pauseAdView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Watched.getInstance().addObserver(this);
        reseumeAdView();

    }

    @Override
    public void onDestroyView() {
        destroyAdView();
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments must be set before this fragment is created, because the bundle is
        // dereferenced without a null check.
        Bundle bundle = getArguments();
        mKey = bundle.getString("Title");
        mTQItem = (TrovaQuiItem) bundle.getSerializable("Selection");

        super.onCreate(savedInstanceState);
    }

    /**
	 * @param item
	 * @param force
	 * @param finishActivity
	 * @return True if triggered
	 */
	protected boolean triggerSearchIfNecessary(TrovaQuiItem item, boolean force, boolean finishActivity) {
		//Chiudo qualsiasi vecchia ricerca ancora attiva;
		Watched.getInstance().notifyChange(WatchedStatus.SEARCHEVENT_OFF);
        // With force set, the selection is cleared and a search always starts. Without it, an item
        // equal to the last selection clears the highlight and returns false, so a second tap acts
        // as a toggle-off.
        if (force) {
            resetInternalState();
        } else {
            // Stessa selezione della ricerca precedente, evito inutile ricerca.
            if (item != null && item.equals(mTQItem)) {
                resetInternalState();
                return false;
            }
        }
		
		//Init new search
		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.putExtra("extra_trovaqui_catselected", item);
		startActivity(intent);

		if (mAdapter != null) {
			// On this path the item must not be null, because its id is read here.
			mAdapter.selectId(item.getId());
		}
		// Recording the item lets the next call with an equal item be recognised as a repeat.
		mTQItem = item;
		if (finishActivity) {
			finish();
		}

        return true;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This covers a page that is already visible when it is created; setUserVisibleHint covers
        // later visibility changes.
        checkAndLoadAdagio(getUserVisibleHint());
    }

    private void resetInternalState () {
        if (mAdapter != null) {
            mAdapter.selectId("");
        }
        mTQItem = null;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        checkAndLoadAdagio(isVisibleToUser);
    }

    private void checkAndLoadAdagio(boolean isVisibleToUser) {
        // mAdView stays null on pages without a banner, so every banner helper checks it first.
        if (isVisibleToUser && mAdView != null) {
            Utility.setupAdBanner(getActivity(), mAdView);
        }
    }

    private void pauseAdView() {
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    private void reseumeAdView() {
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    private void destroyAdView() {
        if (mAdView != null) {
            mAdView.destroy();
        }
    }
}
