package it.seat.tuttocitta.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.fragments.DetailsMainFragment;
import it.seat.tuttocitta.ui.general.BaseFragment;
import it.seat.tuttocitta.ui.general.BaseFragmentActivity;
import it.seat.utils.Ln;

public class DetailsActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same layout and container as the weather screens.
        setContentView(R.layout.activity_weather_details);
        // Only on first creation; on recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            Bundle extra = getIntent().getExtras();
            FragmentIntent fragIntent = (extra != null) ? (FragmentIntent) extra.getSerializable("extra_fragment_class") : null;
            BaseFragment fragment = new DetailsMainFragment();
            // The fragment class given by the caller wins over the default one.
            if (fragIntent != null) {
                try {
                    fragment = fragIntent.getFragment().newInstance();
                } catch (InstantiationException e) {
                    Ln.e(e);
                } catch (IllegalAccessException e) {
                    Ln.e(e);
                }
            }
            fragment.setArguments(extra);
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_weather_detail, fragment).commit();
        }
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
