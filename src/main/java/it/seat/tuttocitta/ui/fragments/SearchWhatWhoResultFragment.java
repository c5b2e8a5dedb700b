/*
 * Shows one results tab, running a paged network search of 20 items for its type and feeding the
 * results to SearchWhatWhoAdapter. onActivityCreated reads the query, type and first-visible flag,
 * then sets up paging: on a tablet a footer with previous and next buttons, on a phone an
 * endless-scroll listener that requests further pages. When a target fragment is set it registers
 * with that parent and forwards every adapter change to dataSetChanged, using the request code as
 * tab index. The network callbacks call setData, which stores the root in mPPG, updates the list
 * and footer, and on a tablet sends the page's points to the map once this tab is visible.
 */
package it.seat.tuttocitta.ui.fragments;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.model.adapter.BaseFragmentPagerAdapter;
import it.seat.model.adapter.SearchWhatWhoAdapter;
import it.seat.model.ppg.PPGRoot;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.HTTPListener;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.general.BaseListFragment;
import it.seat.tuttocitta.ui.general.BasePagerFragment;
import it.seat.tuttocitta.ui.listener.EndlessScrollListener;
import it.seat.utils.Ln;
import it.seat.utils.Utility;

public class SearchWhatWhoResultFragment extends BaseListFragment implements BasePagerFragment.PagerFragmentChangeListener {

    private String mWhat, mWhere;
    private SearchWhatWhoAdapter mSearchAdapter;
    private LayoutInflater mInflater;
    private ViewGroup mFooterPaginator;
    private TypeScrollListener mEndlessScroll;
    private ImageButton btnNext, btnPrev;
    private TextView txtIndex;
    /**
     * True once the tab has been selected or when it was created as the first page; setData uses
     * it to decide whether to update the map.
     */
    private boolean isVisible = false;
    private int mType = 0;
    private PPGRoot mPPG;
    /**
     * Current 1-based page, changed by the tablet buttons; the phone scroll listener starts from
     * this value and tracks its own pages.
     */
    private int page = 1;

    @Override
    public void onStart() {
        super.onStart();
        initNavigationActionBar(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the target stops the data observer from calling the parent after detach.
        setTargetFragment(null, -1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The list stays hidden until setData or the error path shows it.
        setListShown(false, false);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Ln.d("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        Bundle extra = getArguments();
        if (extra != null) {
            if (extra.getString("extra_query_what") != null) {
                mWhat = extra.getString("extra_query_what");
            }
            if (extra.getString("extra_query_where") != null) {
                mWhere = extra.getString("extra_query_where");
            }
            mType = extra.getInt("extra_query_type");
            isVisible = extra.getBoolean("extra_query_first");
        }

        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSearchAdapter = new SearchWhatWhoAdapter(getActivity().getApplicationContext());

        if (isTablet()) {
            initPaginator();
        } else {
            // Phone branch: pages load as the user scrolls instead of through buttons.
            mEndlessScroll = new TypeScrollListener(page, mType);
            getListView().setOnScrollListener(mEndlessScroll);
        }
        getListView().setAdapter(mSearchAdapter);

        if (getTargetFragment() != null) {
            ((SearchWhatWhoMainResultFragment) getTargetFragment()).onFragmentActivityCreated(this);
            // The request code of the target relation serves as the tab index passed to
            // dataSetChanged.
            mSearchAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (getTargetFragment() != null && mSearchAdapter.getData() != null) {
                        ((SearchWhatWhoMainResultFragment) getTargetFragment()).dataSetChanged(mSearchAdapter.getData(), getTargetRequestCode());
                    }
                }
            });
        }
        // The first load uses page 1.
        performSearch(page, mType);
    }

    public void initPaginator() {
        mFooterPaginator = (ViewGroup) mInflater.inflate(R.layout.listview_pagination, null);
        btnNext = (ImageButton) mFooterPaginator.findViewById(R.id.listview_pagination_next);
        btnPrev = (ImageButton) mFooterPaginator.findViewById(R.id.listview_pagination_prev);
        txtIndex = (TextView) mFooterPaginator.findViewById(R.id.listview_pagination_index);
        // Hidden until setData knows whether there is more than one page.
        mFooterPaginator.setVisibility(View.GONE);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page field changes before the search because setData reads it for the footer
                // label.
                page++;
                performSearch(page, mType);
            }
        });
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page--;
                performSearch(page, mType);
            }
        });

        // Added before setAdapter in onActivityCreated; the footer makes the list wrap its adapter
        // in HeaderViewListAdapter.
        getListView().addFooterView(mFooterPaginator);
    }

    public void refreshArrowVisibility() {
        // Next stays visible while the items shown so far are fewer than the total: page 2 with 45
        // results gives 40 < 45, visible; page 3 gives 60, hidden. mPPG must already be set, which
        // setData does first.
        btnNext.setVisibility((20 * page) < mPPG.getMaxResult() ? View.VISIBLE : View.INVISIBLE);
        btnPrev.setVisibility((page <= 1) ? View.INVISIBLE : View.VISIBLE);
    }

    protected void performSearch(final int page, final int type) {
        // A null or empty query sends no request, so the list stays hidden.
        final String query = mWhat;
        String where = mWhere;
        if (query != null && !query.equals("")) {
            startProgress(true);
            final int PAGE_SIZE = 20;

            // Type 0 calls addPGSearchCompany; any other type calls addPBSearchPerson.
            if (type == 0) {
                NetworkService.getInstance().addPGSearchCompany(query, where, PAGE_SIZE, page, new HTTPListener<PPGRoot>() {
                    @Override
                    public void onSuccess(PPGRoot ppg) {
                        // As in onException, a result after the fragment has detached is dropped.
                        if (getActivity() != null) {
                            setData(ppg, type);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        // On failure the progress stops and the list is shown with whatever it
                        // held.
                        super.onException(e);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startProgress(false);
                                    setListShown(true, getActivity() != null);
                                }
                            });
                        }
                    }
                });
            } else {
                NetworkService.getInstance().addPBSearchPerson(query, where, PAGE_SIZE, page, new HTTPListener<PPGRoot>() {
                    @Override
                    public void onSuccess(PPGRoot ppg) {
                        if (getActivity() != null) {
                            setData(ppg, type);
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        super.onException(e);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startProgress(false);
                                    setListShown(true, getActivity() != null);
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    private void setData(PPGRoot ppg, int type) {
        if (null != ppg) {
            mPPG = ppg;
            // Phone path: the scroll listener gets the total so it knows how many items exist.
            if (mEndlessScroll != null) {
                mEndlessScroll.setTotalItem(ppg.getMaxResult());
                mSearchAdapter.setData(ppg);
            } else {
                // The footer shows only when results exceed one page of 20.
                boolean FOOTER_VISIBLE = (ppg != null && (ppg.getMaxResult() > 20));
                // Clears the tablet selection so the first click on the new page highlights
                // instead of opening.
                mSearchAdapter.setItemSelected(-1);
                mSearchAdapter.setPPG(ppg);
                mSearchAdapter.notifyDataSetChanged();

                // Gestisco la visibilità del footer
                refreshArrowVisibility();
                mFooterPaginator.setVisibility((FOOTER_VISIBLE) ? View.VISIBLE : View.INVISIBLE);
                if (FOOTER_VISIBLE) {
                    // Page count by ceiling division: 45 results give (45 + 19) / 20 = 3, so page
                    // 2 reads "pag 2 di 3".
                    txtIndex.setText(String.format("pag %d di %d", page, (ppg.getMaxResult() + 20 - 1) / 20));
                }

                // Ogni caricamento riporta la lista in cima
                getListView().smoothScrollToPosition(0);
            }
            // Only the visible tab redraws the map, passing a null adapter.
            if (isVisible) {
                onFragmentSelected(null, 0);
            }
        }
        // Runs also for null data, so the progress always stops and the list is shown.
        startProgress(false);
        setListShown(true, getActivity() != null);
    }

    @Override
    public void onFragmentSelected(BaseFragmentPagerAdapter adapter, int position) {
        isVisible = true;
        if (mSearchAdapter != null) {
            mSearchAdapter.setItemSelected(-1);
        }
        // The map is cleared on every selection, then redrawn from mPPG on a tablet.
        Watched.getInstance().notifyChange(WatchedStatus.REMOVE_ALL_POINTS);
        if (mSearchAdapter != null && Utility.isTablet(mSearchAdapter.getContext())) {
            setPointOnMap(mPPG, adapter, position);
        }
    }

    private void setPointOnMap(PPGRoot ppg, BaseFragmentPagerAdapter adapter, int position) {
        // With no stored results the map stays cleared.
        if (ppg != null && ppg.getResults() != null && ppg.getResults().size() > 0) {
            // Mostro in mappa i punti relativi alla pagina corrente
            Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.SEARCH_WHAT_WHO_SHOW_ALL, ppg));
        }
    }

    /**
     * Carica la pagina successiva quando lo scroll si avvicina alla fine della lista.
     */
    private class TypeScrollListener extends EndlessScrollListener {
        private int type = 0;

        /**
         * The starting page goes to EndlessScrollListener; the type picks the search call.
         */
        public TypeScrollListener(int page, int type) {
            super(page);
            this.type = type;
        }

        @Override
        public void onNearScrollEnd(int page) {
            // Uses the page computed by the listener, not the fragment's page field.
            performSearch(page, type);
        }
    }
}
