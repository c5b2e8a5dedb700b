/*
 * Supplies the pages of a what/who search as fragments, each a SearchWhatWhoResultFragment that
 * reports to one shared target fragment, and gives the tab strip a colour for each tab.
 */
package it.seat.model.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.fragments.SearchWhatWhoMainResultFragment;
import it.seat.tuttocitta.ui.fragments.SearchWhatWhoResultFragment;
import it.seat.widget.PagerSlidingTabStrip;

public class SearchWhatWhoResultPagerAdapter extends BaseFragmentPagerAdapter implements PagerSlidingTabStrip.IndicatorTabProvider {

    private final Bundle baseArgs;

    /**
     * Given to every new page fragment; replacing it affects only fragments created afterwards.
     */
    private SearchWhatWhoMainResultFragment targetFragment;

    public SearchWhatWhoResultPagerAdapter(FragmentManager fm, Bundle args, SearchWhatWhoMainResultFragment targetFragment) {
        super(fm);
        this.baseArgs = args;
        this.targetFragment = targetFragment;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment ret = null;
        // A fresh bundle copies the shared arguments and adds the page index as the query type, so
        // the shared bundle is left unchanged; page 1 gets extra_query_type 1.
        Bundle bundle = new Bundle();
        bundle.putAll(baseArgs);
        bundle.putInt("extra_query_type", position);
        switch (position) {
            default:
                SearchWhatWhoResultFragment f = new SearchWhatWhoResultFragment();
                // The position also serves as the request code of the target link.
                f.setTargetFragment(this.targetFragment, position);
                f.setArguments(bundle);
                ret = f;
        }
        return ret;
    }

    @Override
    public int getIndicatorColorResId(int position) {
        // The first tab is yellow and every other tab is blue.
        return (position == 0) ? R.color.Yellow_Tc : R.color.Blue_Tc;
    }

    public void setTargetFragment(SearchWhatWhoMainResultFragment targetFragment){
        this.targetFragment = targetFragment;
    }
}
