package it.seat.tuttocitta.ui.fragments;

import android.os.Bundle;
import android.widget.RelativeLayout;

import it.seat.Constants;
import it.seat.events.Watched;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.model.adapter.TrovaQuiPagerAdapter;
import it.seat.model.adapter.wrapper.TabItem;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.general.BasePagerFragment;
import it.seat.utils.Ln;
import it.seat.utils.SharedPreferenceManager;
import it.seat.widget.TintableImageButton;

import java.util.Observable;
import java.util.Observer;

public class TrovaQuiMainFragment extends BasePagerFragment implements Observer {

	private TrovaQuiPagerAdapter adapter;
	private TrovaQuiItem mSelectedCategory = null;

	private int mTabPosition = -1;
	private int mItemPosition = -1;
	
	private RelativeLayout linearPanel;
    private TintableImageButton fragmentCancel;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Ln.d("onActivityCreated");
		adapter = new TrovaQuiPagerAdapter(getChildFragmentManager());

		// restoreState must run before initTab, because the tab loop reads the mSelectedCategory
		// and mTabPosition it sets.
		restoreState();
		initTab();
		
		getPagerSlidingTabStrip().setIndicatorColorResource(R.color.trovaqui_color_text_selected);
		getPagerSlidingTabStrip().setTabBackground(R.drawable.tab_privati_indicator_ab_tc);
		getPagerSlidingTabStrip().setShouldExpand(true);
		
		setAdapter(adapter);
		
		if (mSelectedCategory != null && mTabPosition != -1)
			adapter.select(mTabPosition, mItemPosition, mSelectedCategory);

		if (mTabPosition != -1)
			getViewPager().setCurrentItem(mTabPosition);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Pulisco la selezione
		mSelectedCategory = null;
		initNavigationActionBar(true);
		
		linearPanel = (RelativeLayout)getActivity().findViewById(R.id.fragment_linear_panel);
		fragmentCancel = (TintableImageButton)getActivity().findViewById(R.id.fragment_exit);
	}

	@Override
	public void onResume() {
		super.onResume();
		Watched.getInstance().addObserver(this);
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden && getActivity() != null) {
			initNavigationActionBar(true);
		}
	}

	/**
	 * Quando c'e' il reset devo pulire la selezione
	 */
	@Override
	public void update(Observable observable, Object data) {
		// Only an object whose runtime class is WatchedWrapper itself passes this check; subclass
		// instances are ignored.
		if (data != null && data.getClass().isAssignableFrom(WatchedWrapper.class)) {
			WatchedWrapper dataWrapped = (WatchedWrapper) data;
			if (dataWrapped.getStatus() != null && adapter != null) {
				switch (dataWrapped.getStatus()) {
					case SEARCHEVENT_OFF:
						mSelectedCategory = null;
						adapter.select(-1, -1, null);
						// Dropping the argument keeps restoreState from bringing the cleared
						// category back when the fragment is recreated.
						getArguments().remove("extra_trovaqui_catselected");
						break;
					
					default:
						break;
				}
				
			}
		}
	}
	
	private void initTab() {
		Ln.d("initTab");
		
		//AGGIUNGO TUTTI I TAB TROVAQUI 
		int pos = 0;
		for (TabItem tab : Constants.TQTAB) {
			//SE E' STATA PASSATA UNA CATEGORIA LA SELECT 
			//DEVE ESSERE LANCIATA SU LA TAB CHE CONTIENE LA CATEGORIA.
			//RECUPERO L'INDICE DEL TAB DA LANCIARE.
			if (mTabPosition == -1) {
				// With no category, searchCategory returns 0, so the first tab sets mTabPosition
				// to 0. With a category, the first tab whose section contains it wins, and the
				// item's index in that section is kept for the page.
				mItemPosition = searchCategory(tab.getText(), mSelectedCategory);
				mTabPosition = (mItemPosition > -1 ? pos : -1);
			}
			//AGGIUNTA LA TAB
			adapter.addTab(tab);
			pos++;
		}
	}
	
	public void restoreState () {
		if ((getArguments() != null && getArguments().containsKey("extra_trovaqui_catselected"))) {
			//restoring
			mSelectedCategory = (TrovaQuiItem) getArguments().get("extra_trovaqui_catselected");
		} else {
			//first launch
			try {
				// Restores the page index saved in onDestroy. An out-of-range value leaves
				// mTabPosition at -1, and an unparsable one falls back to the first tab.
				int preselectedCat = Integer.parseInt(SharedPreferenceManager.get(getActivity(), "PREFS_TROVAQUI_CATSELECTED_INT"));
				if (preselectedCat >= 0 && preselectedCat < Constants.TQTAB.length) {
					mTabPosition = preselectedCat;
				}
				
			} catch (NumberFormatException nfe) {
				mTabPosition = 0;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();	
		Watched.getInstance().deleteObserver(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        SharedPreferenceManager.set(getViewPager().getContext(), "PREFS_TROVAQUI_CATSELECTED_INT", ""+getViewPager().getCurrentItem());
        if(linearPanel != null) {
            linearPanel.setBackgroundResource(R.color.Gray_Tc);
            fragmentCancel.setImageResource(R.drawable.cancel_gray);
        }
	}

	/**
	 * Search the TQItem required into the TrovaQuiItem[]
	 * 
	 * @param tabText
	 * @param trovaQuiItem
	 * @return the matching position, or -1 if a category was given but not found
	 */
	private int searchCategory(String tabText, TrovaQuiItem trovaQuiItem) {
		// Returns 0 when no category is given. Otherwise it returns the section index of the item
		// matching the category's id or its parent's id (a child of the third item gives 2), or -1
		// when the section is missing or has no match.
		int matchingPosition = 0;
		if (trovaQuiItem != null) {
			if (Constants.TQSECTION.get(tabText) != null) {
				for (TrovaQuiItem item : Constants.TQSECTION.get(tabText)) {
					if (item.getId().equals(trovaQuiItem.getId())) {
						return matchingPosition;
					} else {
						if ((trovaQuiItem.getParent() != null) && item.getId().equals(trovaQuiItem.getParent().getId())) {
							return matchingPosition;
						}
					}
					matchingPosition++;					
				}
			}
			matchingPosition = -1;
		}
		return matchingPosition;
	}
	
}
