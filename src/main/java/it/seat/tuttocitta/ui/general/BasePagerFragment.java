/*
 * Hosts a ViewPager with a sliding tab strip. setAdapter wires the pager and tabs only once
 * onCreateView has created both views; called earlier, it just stores the adapter. When a page is
 * selected, that page is notified if it implements PagerFragmentChangeListener, and any change in
 * scroll state hides the keyboard.
 */
package it.seat.tuttocitta.ui.general;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.seat.model.adapter.BaseFragmentPagerAdapter;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.fragments.AMainActivityFragment;
import it.seat.utils.Utility;
import it.seat.widget.PagerSlidingTabStrip;

public class BasePagerFragment extends AMainActivityFragment {
    private BaseFragmentPagerAdapter mAdapter;
    private ViewPager mPager;
    private PagerSlidingTabStrip mPagerSlidingTabStrip;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(it.seat.tuttocitta.R.layout.fragment_basepager, container, false);
        mPager = (ViewPager) view.findViewById(it.seat.tuttocitta.R.id.fragment_pagers);
        mPagerSlidingTabStrip = (PagerSlidingTabStrip) view.findViewById(it.seat.tuttocitta.R.id.fragment_pagersliding);

        return view;
    }

    public void setAdapter(BaseFragmentPagerAdapter adapter) {
        mAdapter = adapter;
        if (mAdapter != null) {
            if (mPager != null && mPagerSlidingTabStrip != null) {
                mPager.setAdapter(mAdapter);
                mPagerSlidingTabStrip.setViewPager(mPager);
               // A single page hides the tab strip. Nothing here makes it visible again if a later
               // adapter has more pages.
               if (mAdapter.getCount() == 1) {
                    mPagerSlidingTabStrip.setVisibility(View.GONE);
                }
                mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // instantiateItem supplies the page object for this position so it can be
                        // checked for the listener.
                        Object page = mAdapter.instantiateItem(mPager, position);
                        if (page instanceof PagerFragmentChangeListener) {
                            ((PagerFragmentChangeListener) page).onFragmentSelected(mAdapter, position);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Every scroll state change, including the start of a drag, hides the soft
                        // keyboard.
                        Utility.hideKeyboard(mPager);
                    }
                });

            }
        }
    }
    public ViewPager getViewPager() {
        return mPager;
    }
    public PagerSlidingTabStrip getPagerSlidingTabStrip() {
        return mPagerSlidingTabStrip;
    }


    /**
     * Implemented by pages that need to react when they become the selected page.
     */
    public static interface PagerFragmentChangeListener {
        void onFragmentSelected(BaseFragmentPagerAdapter adapter, int position);
    }
}
