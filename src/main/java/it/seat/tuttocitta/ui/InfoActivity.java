/*
 * Screen showing InfoFragment unless the intent names another fragment class; its extras become
 * the fragment's arguments.
 */
package it.seat.tuttocitta.ui;

import it.seat.tuttocitta.ui.fragments.InfoFragment;
import it.seat.tuttocitta.ui.general.BaseFragment;
import it.seat.tuttocitta.ui.general.SingleFragmentActivity;

public class InfoActivity extends SingleFragmentActivity {
    @Override
    protected BaseFragment newFragment() {
        return new InfoFragment();
    }
}
