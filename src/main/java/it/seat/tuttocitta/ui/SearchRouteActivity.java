package it.seat.tuttocitta.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.fragments.SearchRouteFragment;
import it.seat.tuttocitta.ui.general.BaseFragmentActivity;

public class SearchRouteActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_route);

        getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.search_route_title);
        // Without extras no fragment is shown.
        if (getIntent() != null && getIntent().getExtras() != null) {
            initFragment(getIntent().getExtras(), savedInstanceState);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extra = intent.getExtras();
        // Saved state is passed as null, so every new intent replaces the fragment in the
        // container with one for its extras.
        initFragment(extra, null);
    }

    private void initFragment(Bundle extra, Bundle savedInstanceState) {
        // After recreation the fragment manager restores the existing fragment. Replacing it
        // again would drop its restored state.
        if (savedInstanceState == null) {
            SearchRouteFragment newFragment = new SearchRouteFragment();
            newFragment.setArguments(extra);
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_searchroute,
                    newFragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            this.finish();
        return super.onOptionsItemSelected(item);
    }
}
