/*
 * Hosts TrovaQuiMainFragment in the search container with a logo-only action bar and an options
 * menu. Home or the exit item closes the activity. The fragment is added only on first creation;
 * after recreation the fragment manager restores it.
 */
package it.seat.tuttocitta.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;

import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.fragments.TrovaQuiMainFragment;
import it.seat.tuttocitta.ui.general.BaseFragmentActivity;

public class TrovaQuiActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_search);
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar may return null, so styling is skipped then instead of throwing.
        if (ab != null) {
            ab.setDisplayUseLogoEnabled(true);
            ab.setLogo(R.drawable.tq_logo_header);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(false);
            ab.setDisplayShowTitleEnabled(false);
        }
        // A non-null saved state means recreation; adding again would stack a second fragment in
        // the container.
        if (savedInstance == null) {
            // Inside this branch savedInstance is always null, so an intent without extras gives
            // the fragment null arguments.
            Bundle bundle = (getIntent().getExtras() != null) ? getIntent().getExtras() : savedInstance;
            TrovaQuiMainFragment fragment = new TrovaQuiMainFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.search_fragment, fragment).commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_trovaqui, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // These two items are consumed here and return true; every other item is delegated to
        // super.
        if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.menu_exit) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
