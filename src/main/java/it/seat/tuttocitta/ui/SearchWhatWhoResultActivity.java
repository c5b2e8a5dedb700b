/*
 * Screen whose default fragment is SearchWhatWhoMainResultFragment; a fragment class named in the
 * intent replaces it, with the extras as arguments.
 */
package it.seat.tuttocitta.ui;

import it.seat.tuttocitta.ui.fragments.SearchWhatWhoMainResultFragment;
import it.seat.tuttocitta.ui.general.BaseFragment;
import it.seat.tuttocitta.ui.general.SingleFragmentActivity;

public class SearchWhatWhoResultActivity extends SingleFragmentActivity {
    @Override
    protected BaseFragment newFragment() {
        return new SearchWhatWhoMainResultFragment();
    }
}
