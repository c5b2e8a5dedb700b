/*
 * Shows the details of a place or an event as tabs in a pager, with an optional ad banner and, for
 * translatable events, a language menu. readArguments fills mDetails and mTqItem from the
 * arguments during onCreateView, and the banner stub is then inflated if the details qualify.
 * onActivityCreated picks the tabs from whichever argument key is present, styles the tab strip
 * and loads the banner if the page is already visible. Picking a language item calls reload, which
 * asks NetworkService for the same event in the new language. Its SearchListener callbacks move to
 * the UI thread and either rebuild the tabs or restore the previous language. sLangManager and
 * sLocaleStrings are static, so every instance shares them.
 */
package it.seat.tuttocitta.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;

import it.seat.model.adapter.BaseFragmentPagerAdapter;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.ppg.IEvent;
import it.seat.model.ppg.POIResult;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.model.ppg.TCSeekRoot;
import it.seat.model.reverse.RevGeoData;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.HTTPListener;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.general.BaseFragmentActivity;
import it.seat.tuttocitta.ui.general.BasePagerFragment;
import it.seat.utils.LangManager;
import it.seat.utils.Statistics;
import it.seat.utils.Strings;
import it.seat.utils.Utility;

public class DetailsMainFragment extends BasePagerFragment {

    /**
     * Created once by the first instance's onCreate and then shared. It supplies the locale for
     * sLocaleStrings, the language menu items and the language sent with a reload.
     */
    public static LangManager sLangManager;
    /**
     * Maps a string resource id to its text in the LangManager locale. Each setupLocalizedStrings
     * call replaces the whole map, including for other instances that read it.
     */
    public static SparseArray<String> sLocaleStrings;
    protected AdView mAdView;
    /**
     * Comes from the arguments and is replaced by the first result of a successful language
     * reload. It stays null for street details.
     */
    private POIResult mDetails;
    private TrovaQuiItem mTqItem;
    private Bundle mExtra;
    private BaseFragmentPagerAdapter mAdapter;
    private Menu mMenu;
    private String mPrevLang;
    /**
     * Holds the language reload in flight, so a new reload can cancel the old one and the old
     * one's late callbacks are ignored.
     */
    private SearchListener mPendingSearchListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used because an Activity context stored in a static field
        // would keep the activity alive after it is destroyed.
        if (sLangManager == null) {
            sLangManager = new LangManager(getActivity().getApplicationContext());
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // readArguments must run before the banner check, because it is what fills mDetails from
        // the arguments.
        final View v = super.onCreateView(readArguments(inflater), container, savedInstanceState);
        setupAdagioIfNecessary(v);
        return v;
    }

    private void setupAdagioIfNecessary(final View v) {
        // Banner only on phones, for events or non-insertionist PPG results
        if (!Utility.isTablet(getActivity()) && null != mDetails && (mDetails.isEvent()
                || (PPGPOIResult.class.isAssignableFrom(mDetails.getClass())
                && !((PPGPOIResult) mDetails).isInsertionist()))) {
            final ViewStub bannerStub = (ViewStub) v.findViewById(R.id.bannerStub);
            mAdView = (AdView) bannerStub.inflate();
        }
    }

    /**
     * Returns the inflater unchanged so it can be passed straight into the super call. Its real
     * work is the side effect of filling mExtra, mDetails and mTqItem. getArguments is not
     * null-checked, so the fragment must be created with arguments.
     */
    private LayoutInflater readArguments(final LayoutInflater inflater) {
        // Recupero dati e parametri
        mExtra = getArguments();
        // If the arguments hold neither details key, mDetails keeps its previous value, which is
        // null on first creation.
        if (mExtra.containsKey("extra_details_content")) {
            mDetails = mExtra.getParcelable("extra_details_content");
        } else if (mExtra.containsKey("extra_details_event_content")) {
            mDetails = mExtra.getParcelable("extra_details_event_content");
        }
        // May be null. When it is null, the tab strip gets a different background, and reload
        // cannot read its date range.
        mTqItem = (TrovaQuiItem) mExtra.getSerializable("extra_trovaqui_catselected");
        return inflater;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before the tabs are built, because the event tab titles are read from
        // sLocaleStrings.
        setupLocalizedStrings();

        //Check if it's an event and if it need translations
        mAdapter = new BaseFragmentPagerAdapter(getChildFragmentManager());
        // Same key order as readArguments, so mDetails is non-null in the first two branches.
        if (mExtra.containsKey("extra_details_content")) {
            // A plain place gets one detail tab titled in the app locale. An event gets an events
            // tab and an information tab, titled in the LangManager locale.
            if (!mDetails.isEvent()) {
                final DetailsInformationFragment fragment = new DetailsInformationFragment();
                fragment.setArguments(mExtra);
                mAdapter.addTab(fragment, getString(R.string.tab_detail));
            } else {
                final DetailsEventFragment eventFragment = new DetailsEventFragment();
                final DetailsInformationFragment infoFragment = new DetailsInformationFragment();
                eventFragment.setArguments(mExtra);
                infoFragment.setArguments(mExtra);
                mAdapter.addTab(eventFragment, sLocaleStrings.get(R.string.tab_events));
                mAdapter.addTab(infoFragment, sLocaleStrings.get(R.string.tab_informations));
            }
        } else if (mExtra.containsKey("extra_details_event_content")) {
            // Only translatable events remember the current language and turn on the options menu.
            // mPrevLang is what onLoadError restores if a reload fails.
            if (mDetails.isTranslatable()) {
                mPrevLang = sLangManager.getLang();
                setHasOptionsMenu(true);
            }
            addLocalizableEventTabs();
        } else if (mExtra.containsKey("extra_details_street_content")) {
            // Street details never touch mDetails, so this branch works when it is null.
            final DetailsInformationFragment fragment = new DetailsInformationFragment();
            fragment.setArguments(mExtra);
            mAdapter.addTab(fragment, sLocaleStrings.get(R.string.tab_detail));
        }

        // Orange is the default indicator. A TrovaQui item with a non-zero color overrides it, and
        // without an item a background drawable is set instead.
        getPagerSlidingTabStrip().setIndicatorColorResource(R.color.Orange_Tc);
        if (mTqItem != null) {
            if (mTqItem.getOptionalColorRes() != 0) {
                getPagerSlidingTabStrip().setIndicatorColorResource(mTqItem.getOptionalColorRes());
            }
        } else {
            getPagerSlidingTabStrip().setTabBackground(R.drawable.tab_indicator_ab_tc);
        }

        getPagerSlidingTabStrip().setShouldExpand(true);
        setAdapter(mAdapter);
        // setUserVisibleHint can arrive before mAdView exists, and then it loads nothing. Checking
        // the current hint here loads the banner for a page that is already visible.
        checkAndLoadAdagio(getUserVisibleHint());
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseAdView();
    }

    @Override
    public void onResume() {
        super.onResume();
        reseumeAdView();
    }

    @Override
    public void onDestroyView() {
        destroyAdView();
        super.onDestroyView();
    }

    private void setupLocalizedStrings() {
        // Builds a fresh map in the current LangManager locale. It is called again after a reload,
        // so the rebuilt tabs use the new language.
        sLocaleStrings = Strings.getLocalizedStringMap(getActivity(), new int[]{
                R.string.trovaqui_bar_date_interval,
                R.string.trovaqui_bar_date_day,
                R.string.trovaqui_bar_date_today,
                R.string.tq_info_window_when,
                R.string.tq_info_window_where,
                R.string.tq_info_window_money,
                R.string.tq_info_window_time,
                R.string.tq_event_price_from_to,
                R.string.tq_event_price_from,
                R.string.tq_event_price_to,
                R.string.tq_event_price_unique,
                R.string.tq_event_price_unaivalable,
                R.string.tq_event_no_price,
                R.string.event_detail_no_descr,
                R.string.tab_events,
                R.string.tab_informations,
                R.string.tab_detail
        }, sLangManager.getLocale());
    }

    /**
     * Both tabs share the same mExtra bundle. After a reload that bundle already holds the new
     * event, so the new tabs show translated content.
     */
    private void addLocalizableEventTabs() {
        final DetailsEventContentFragment eventFragment = getDetailsEventContentFragment();
        final DetailsInformationFragment infoFragment = new DetailsInformationFragment();
        eventFragment.setArguments(mExtra);
        infoFragment.setArguments(mExtra);

        //Translate
        if (mDetails.isTranslatable()) {
            mAdapter.addTab(eventFragment, sLocaleStrings.get(R.string.tab_detail));
            mAdapter.addTab(infoFragment, sLocaleStrings.get(R.string.tab_informations));
        } else {
            mAdapter.addTab(eventFragment, getString(R.string.tab_detail));
            mAdapter.addTab(infoFragment, getString(R.string.tab_informations));
        }
    }

    private DetailsEventContentFragment getDetailsEventContentFragment() {
        return new DetailsEventContentFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String engine;
        if (mDetails != null) {
            engine = mDetails.getEngineType();
        } else {
            engine = "PPG";
        }

        if(requestCode == 0){
            if (resultCode == Activity.RESULT_OK) {
                Statistics.getInstance().sendStatPoiDetail(engine, "CONDIVIDI", "OK");
            }else {
                Statistics.getInstance().sendStatPoiDetail(engine, "CONDIVIDI", "KO");
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                Statistics.getInstance().sendStatPoiDetail(engine, "CONTATTI", "OK");
            }else {
                Statistics.getInstance().sendStatPoiDetail(engine, "CONTATTI", "KO");
            }
        }
    }

    @Override
    public void setUserVisibleHint(final boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        checkAndLoadAdagio(isVisibleToUser);
    }

    private void checkAndLoadAdagio(final boolean isVisibleToUser) {
        if (isVisibleToUser && mAdView != null) {
            Utility.setupAdBanner(getActivity(), mAdView);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is kept so LangManager can update its language items later in
        // onOptionsItemSelected and onLoadError.
        mMenu = menu;
        inflater.inflate(R.menu.activity_expo, menu);
        menu.findItem(R.id.menu_sort_group).setVisible(false);
        sLangManager.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        // LangManager decides whether the item is one of its own. Only then are the English and
        // Italian choices counted and reloaded; any other item goes to the superclass.
        if (sLangManager.onOptionsItemSelected(this, mMenu, item)) {
            handled = true;
            switch (item.getItemId()) {
                case R.id.menu_lang_eng:
                case R.id.menu_lang_ita:
                    Statistics.getInstance().sendStatTranslate("DETAIL");
                    // Passes the language that LangManager reports after handling the item, and
                    // the listener stores it as mPrevLang on success.
                    reload(sLangManager.getLang());
                    break;
            }
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;

    }

    /**
     * Casts mDetails to IEvent and reads mTqItem's dates without checks, so it relies on an event
     * loaded from the event-content key together with a TrovaQui item.
     */
    private void reload(final String newLang) {
        if (mPendingSearchListener != null) {
            // Cancelling marks the old listener, so its result cannot overwrite the tabs after
            // this newer request. Its cancel also hides the progress indicator, which is started
            // again on the next line.
            mPendingSearchListener.cancel();
        }
        ((BaseFragmentActivity) getActivity()).startProgress("");
        mPendingSearchListener = new SearchListener(newLang);
        // The request is built from the event's city, province, an empty third field and its
        // coordinates, plus the event code, the TrovaQui date range and the current language.
        NetworkService.getInstance().addMDREvents(new RevGeoData(mDetails.getCity(), mDetails.getProvince(), "",
                        mDetails.getLat(), mDetails.getLon()), ((IEvent) mDetails).getCod(),
                mTqItem.getWhenFrom(),
                mTqItem.getWhenTo(),
                sLangManager.getLang(),
                mPendingSearchListener);
    }

    /**
     * Sets LangManager and the menu back to mPrevLang, the last language that loaded successfully,
     * then hides progress and shows an error toast.
     */
    private void onLoadError() {
        if (mPendingSearchListener != null) {
            sLangManager.setLang(mMenu, mPrevLang);
        }
        ((BaseFragmentActivity) getActivity()).dismissProgress();
        Toast.makeText(getActivity(), R.string.tq_search_error, Toast.LENGTH_SHORT).show();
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
            // A hint arriving before the view is recreated then finds no banner to load.
            mAdView = null;
        }
    }

    /**
     * Network callbacks are posted to the UI thread, and only while the fragment is attached and
     * the listener has not been cancelled.
     */
    private class SearchListener extends HTTPListener<TCSeekRoot> {

        String newLang;
        private boolean isCanceled;

        private SearchListener(final String newLang) {
            this.newLang = newLang;
        }

        @Override
        public void onHttpError(int statusCode) {
            super.onHttpError(statusCode);
            if (getActivity() != null && !isCanceled) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoadError();
                    }
                });
            }
        }

        @Override
        public void onException(Exception e) {
            super.onException(e);
            if (getActivity() != null && !isCanceled) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLoadError();
                    }
                });
            }
        }


        @Override
        public void onSuccess(final TCSeekRoot response) {
            super.onSuccess(response);
            if (getActivity() != null && !isCanceled) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty result counts as an error. Otherwise the first result
                        // becomes mDetails and is written back into mExtra under the event key, so
                        // the rebuilt tabs and any recreated view see the translated event. The
                        // tabs are then cleared, strings relocalized, tabs re-added and the
                        // adapter set again.
                        if (response != null && response.getResults() != null && response.getResults().size() > 0) {
                            // Updated only on success, so a later failure returns to the last
                            // language that actually loaded.
                            mPrevLang = newLang;
                            mDetails = response.getResults().get(0);
                            mExtra.putParcelable("extra_details_event_content", mDetails);
                            mAdapter.resetTab();
                            setupLocalizedStrings();
                            addLocalizableEventTabs();
                            setAdapter(mAdapter);
                            ((BaseFragmentActivity) getActivity()).dismissProgress();
                        } else {
                            onLoadError();
                        }
                    }
                });
            }
        }

        @Override
        public void cancel() {
            ((BaseFragmentActivity) getActivity()).dismissProgress();
            // Only sets the flag, so any callback that runs after this point does nothing.
            isCanceled = true;
        }
    }

}
