package it.seat.tuttocitta.ui;

import android.content.Intent;
import android.support.v4.app.Fragment;

import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.fragments.DetailsMainFragment;
import it.seat.tuttocitta.ui.general.BaseFragment;
import it.seat.tuttocitta.ui.general.SingleFragmentActivity;

public class DetailsActivity extends SingleFragmentActivity {
    @Override
    protected BaseFragment newFragment() {
        return new DetailsMainFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FragmentActivity passes on only the results of requests a fragment started (fragment
        // index in the upper 16 bits). Requests started with this activity, such as the
        // add-contact intent (code 2), are passed to the detail fragment here.
        if ((requestCode >> 16) == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_weather_detail);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
