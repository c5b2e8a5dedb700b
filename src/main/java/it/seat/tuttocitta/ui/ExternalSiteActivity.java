/*
 * Shows an ExternalSiteFragment over the whole content root and passes the launch intent's extras
 * as its arguments. The action bar shows the app icon and logo, and home closes the activity.
 */
package it.seat.tuttocitta.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.fragments.ExternalSiteFragment;
import it.seat.tuttocitta.ui.general.BaseFragmentActivity;

public class ExternalSiteActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setLogo(R.drawable.logo);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        ExternalSiteFragment extFragment = new ExternalSiteFragment();
        extFragment.setArguments(getIntent().getExtras());
        // The replace runs on every onCreate, including after recreation, so any restored fragment
        // is swapped for a new one built from the intent extras.
        t.replace(android.R.id.content, extFragment);
        t.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After finish the item still goes to super, and its result is returned.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
