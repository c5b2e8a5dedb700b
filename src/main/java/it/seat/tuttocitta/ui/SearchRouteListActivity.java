/*
 * Screen whose default fragment is SearchRouteListFragment; an extra_fragment_class in the intent
 * replaces it, and the intent extras become its arguments.
 */
package it.seat.tuttocitta.ui;

import it.seat.tuttocitta.ui.fragments.SearchRouteListFragment;
import it.seat.tuttocitta.ui.general.BaseFragment;
import it.seat.tuttocitta.ui.general.SingleFragmentActivity;

public class SearchRouteListActivity extends SingleFragmentActivity {
    @Override
    protected BaseFragment newFragment() {
        return new SearchRouteListFragment();
    }
}
