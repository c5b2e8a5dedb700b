/*
 * Uses the same layout and container as the weather details screen, but hosts
 * WeatherDetailsDayFragment with the launch extras as arguments under the fixed title "Dettaglio
 * giornata".
 */
package it.seat.tuttocitta.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.fragments.WeatherDetailsDayFragment;
import it.seat.tuttocitta.ui.general.BaseFragmentActivity;

public class WeatherDetailsDayActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_weather_details);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        WeatherDetailsDayFragment fragment = new WeatherDetailsDayFragment();
        getSupportActionBar().setTitle("Dettaglio giornata");
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        fragment.setArguments(getIntent().getExtras());
        // The replace runs on every creation, so after recreation the restored fragment is swapped
        // for a new one built from the intent extras.
        t.replace(R.id.fragment_weather_detail, fragment);
        t.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity, and the item still goes to super, whose result is returned.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
