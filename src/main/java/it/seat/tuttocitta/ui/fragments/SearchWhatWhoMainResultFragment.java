/*
 * Hosts two result tabs in a pager, each a SearchWhatWhoResultFragment created by
 * SearchWhatWhoResultPagerAdapter with this fragment passed to it. It reads the query extras, and
 * each child calls back onFragmentActivityCreated to get its click listener and dataSetChanged to
 * put the result count in its tab title or to skip an empty first tab. On a tablet the first click
 * on a row highlights its marker through Watched and a second click on the same row opens the
 * detail; on a phone one click opens it. displayResult resolves the caller class from
 * mPopulateWho, derives a fragment class name for callers other than MainActivity, and starts that
 * activity with the selected point.
 */
package it.seat.tuttocitta.ui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.model.adapter.SearchWhatWhoAdapter;
import it.seat.model.adapter.SearchWhatWhoResultPagerAdapter;
import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.model.adapter.wrapper.TabItem;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.model.ppg.PPGRoot;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.MainActivity;
import it.seat.tuttocitta.ui.general.BaseFragment;
import it.seat.tuttocitta.ui.general.BasePagerFragment;
import it.seat.utils.Ln;
import it.seat.utils.Statistics;
import it.seat.utils.Utility;

public class SearchWhatWhoMainResultFragment extends BasePagerFragment {

    private SearchWhatWhoResultPagerAdapter mAdapter;
    private String mWhat, mWhere, mPopulateWho, mPopulateWhoWhere;
    private boolean mWhereCurrPos = false;
    /**
     * A single instance serves both tabs; each child's setListView call replaces the stored list.
     */
    private OnItemClickListenerRich listItemTabletClickListener;

    @Override
    public void onStart() {
        super.onStart();
        initNavigationActionBar(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle extra = getArguments();
        if (extra != null) {
            if (extra.getString("extra_query_what") != null) {
                mWhat = extra.getString("extra_query_what");
            }
            if (extra.getString("extra_query_where") != null) {
                mWhere = extra.getString("extra_query_where");
            }
            if (extra.getString("extra_autocomplete_who") != null) {
                mPopulateWho = extra.getString("extra_autocomplete_who");
            }
            if (extra.getString("extra_autocomplete_who_where") != null) {
                mPopulateWhoWhere = extra.getString("extra_autocomplete_who_where");
            }
            // getBoolean yields false when the key is absent.
            mWhereCurrPos = extra.getBoolean("extra_query_wherecurrpos");
        }

        listItemTabletClickListener = new OnItemClickListenerRich();
        // The same bundle goes to the pager adapter; the child reads "extra_query_first" as its
        // initial visible flag, so it pushes its points to the map once data arrives.
        extra.putBoolean("extra_query_first", true);
        mAdapter = new SearchWhatWhoResultPagerAdapter(getFragmentManager(), extra, this);
        // Tab order fixes the index used as type in dataSetChanged: 0 gets the
        // whatwho_privates_num title, 1 the whatwho_companies_num title.
        mAdapter.addTab(new TabItem(getString(R.string.whatwho_privates), 0, 0, 0, SearchWhatWhoResultFragment.class));
        mAdapter.addTab(new TabItem(getString(R.string.whatwho_companies), 0, 0, 0, SearchWhatWhoResultFragment.class));
        getPagerSlidingTabStrip().setShouldExpand(true);
        setAdapter(mAdapter);
        Utility.hideKeyboard(getViewPager());
        if (isTablet()) {
            // On a tablet the shared map is told to leave current-position and search-event
            // display while results are shown.
            Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OFF);
            Watched.getInstance().notifyChange(WatchedStatus.SEARCHEVENT_OFF);
        }
    }

    public void onFragmentActivityCreated(SearchWhatWhoResultFragment child) {
        child.getListView().setCacheColorHint(Color.TRANSPARENT);
        // Su tablet il primo click su un elemento evidenzia il marker in mappa, il secondo apre la scheda.
        listItemTabletClickListener.setListView(child.getListView());
        // The tablet listener needs the list set just before; phones use the one-click listener.
        child.getListView().setOnItemClickListener(isTablet() ? listItemTabletClickListener : listItemClickListener);
    }

    /**
     * Questa funzione viene chiamata ogni qualvolta cambiano i dati di un SearchWhatWhoResultFragment.
     *
     * @param ppg  L’oggetto che rappresenta i risultati di quella pagina
     * @param type indice della tab
     */
    public void dataSetChanged(PPGRoot ppg, int type) {
        // Null data or a count of zero or less never changes a title. Example: maxResult 0 on tab
        // 0 moves the pager to tab 1; an empty tab 1 leaves the pager where it is.
        if (ppg == null || ppg.getMaxResult() <= 0) {
            // Se la prima tab non ha risultati passo alla successiva
            if (type == 0) {
                getViewPager().setCurrentItem(type + 1);
            }
        } else {
            switch (type) {
                case 0:
                    // With 57 results the title becomes whatwho_privates_num formatted with 57.
                    mAdapter.setPageTitle(getString(R.string.whatwho_privates_num, ppg.getMaxResult()), type);
                    break;
                case 1:
                    mAdapter.setPageTitle(getString(R.string.whatwho_companies_num, ppg.getMaxResult()), type);
                    break;
            }
            // The strip re-reads the titles only after this call.
            getPagerSlidingTabStrip().notifyDataSetChanged();
        }
    }

    public class OnItemClickListenerRich implements AdapterView.OnItemClickListener {

        private ListView mListView;

        public void setListView(ListView listView) {
            mListView = listView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SearchWhatWhoAdapter adapter;
            // Lists with header or footer views, such as the tablet paginator footer, wrap their
            // adapter in HeaderViewListAdapter, so the real adapter is unwrapped.
            if (parent.getAdapter() instanceof HeaderViewListAdapter) {
                adapter = (SearchWhatWhoAdapter) ((HeaderViewListAdapter) parent.getAdapter()).getWrappedAdapter();
            } else {
                adapter = (SearchWhatWhoAdapter) parent.getAdapter();
            }
            // A click on the row already selected opens it; mListView is non-null only after
            // onFragmentActivityCreated has run.
            if (mListView != null && adapter.getItemSelected() == position) {
                displayResult(adapter, position);
            } else {
                PPGPOIResult item = (PPGPOIResult) adapter.getItem(position);

                // Evidenzio il marker dell'elemento selezionato.
                Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.SEARCH_WHAT_WHO_HIGHLIGHT_POINT, item));
                // Remembers the row so that the next click on it opens the detail instead of
                // highlighting again.
                adapter.setItemSelected(position);
            }
        }
    }

    AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Cast directly because phone lists have no paginator footer, so their adapter is not
            // wrapped.
            SearchWhatWhoAdapter adapter = (SearchWhatWhoAdapter) parent.getAdapter();
            displayResult(adapter, position);
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
        if (isTablet()) {
            // On a tablet the map markers of these results are cleared, and the pager adapter
            // drops its reference to this fragment.
            Watched.getInstance().notifyChange(WatchedStatus.REMOVE_ALL_POINTS);
        }
        if (mAdapter != null) {
            mAdapter.setTargetFragment(null);
        }
    }

    /**
     * Apro la scheda informativa di una azienda o di un privato. La destinazione dipende dal
     * chiamante: se è la MainActivity chiudo questa activity, altrimenti apro il fragment
     * corrispondente all'activity chiamante.
     *
     * @param adapter  adapter della lista dei risultati
     * @param position posizione dell'elemento selezionato
     */
    private void displayResult(SearchWhatWhoAdapter adapter, int position) {
        // Clears map state before leaving the result list.
        Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OFF);
        Watched.getInstance().notifyChange(WatchedStatus.REMOVE_ALL_POINTS);

        PPGPOIResult item = (PPGPOIResult) adapter.getItem(position);
        try {
            // Mi creo l'elemento da chiamare
            Class<?> whoCall = Class.forName(mPopulateWho);
            Class<? extends BaseFragment> whoFragmentCall = null;
            if (!mPopulateWho.equals(MainActivity.class.getName())) {
                // Name mapping by text: "x.ui.FooActivity" becomes "x.ui.fragments.FooFragment";
                // replace changes every occurrence of each token.
                String tmp = mPopulateWho.replace("Activity", "Fragment").replace("ui.", "ui.fragments.");
                whoFragmentCall = (Class<? extends BaseFragment>) Class.forName(tmp);
            } else {
                // Faccio collassare la activity-fragment, mantengo solo la mainActivity
                finish();
            }

            Intent intent = new Intent(getActivity(), whoCall);
            // CLEAR_TOP brings an existing instance of the caller forward and removes activities
            // above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (whoFragmentCall != null) {
                intent.putExtra("extra_fragment_class", new FragmentIntent(whoFragmentCall));
            }
            intent.putExtra("extra_point", item);
            intent.putExtra("extra_autocomplete_who_where", mPopulateWhoWhere);
            getActivity().startActivity(intent);
            // Engine type "PG" is reported as AZIENDE and any other value as PRIVATI.
            Statistics.getInstance().sendStatSearchAddress(null, (item.getEngineType().equals("PG") ? "AZIENDE" : "PRIVATI"), mWhat, mWhere, item.getEngineType(), mWhereCurrPos);
        } catch (ClassNotFoundException e) {
            Ln.e(e);
        }
    }
}
