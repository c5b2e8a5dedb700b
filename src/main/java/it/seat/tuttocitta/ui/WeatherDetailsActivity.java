/*
 * Inflates the weather detail layout, puts a WeatherDetailFragment in its container with the
 * launch extras as arguments, and sets the fixed title "Meteo".
 */
package it.seat.tuttocitta.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.fragments.WeatherDetailFragment;
import it.seat.tuttocitta.ui.general.BaseFragmentActivity;

public class WeatherDetailsActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_weather_details);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        WeatherDetailFragment fragment = new WeatherDetailFragment();
        getSupportActionBar().setTitle("Meteo");
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);


        fragment.setArguments(getIntent().getExtras());
        // The replace runs on every creation, so after recreation the restored fragment is
        // replaced by a new one built from the intent extras.
        t.replace(R.id.fragment_weather_detail, fragment);
        t.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, but super is still called and its result returned.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
