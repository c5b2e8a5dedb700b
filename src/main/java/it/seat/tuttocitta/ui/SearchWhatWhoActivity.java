/*
 * Screen whose default fragment is SearchWhatWhoFragment; a fragment class named in the intent
 * replaces it, with the extras as arguments.
 */
package it.seat.tuttocitta.ui;

import it.seat.tuttocitta.ui.fragments.SearchWhatWhoFragment;
import it.seat.tuttocitta.ui.general.BaseFragment;
import it.seat.tuttocitta.ui.general.SingleFragmentActivity;

public class SearchWhatWhoActivity extends SingleFragmentActivity {
    @Override
    protected BaseFragment newFragment() {
        return new SearchWhatWhoFragment();
    }
}
