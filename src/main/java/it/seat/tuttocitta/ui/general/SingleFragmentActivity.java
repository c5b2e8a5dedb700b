package it.seat.tuttocitta.ui.general;

import android.os.Bundle;
import android.view.MenuItem;

import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.tuttocitta.R;
import it.seat.utils.Ln;

/**
 * A screen that shows one fragment, with the intent's extras as its arguments: the class given
 * under extra_fragment_class, otherwise the screen's own. Home finishes it.
 */
public abstract class SingleFragmentActivity extends BaseFragmentActivity {

    /** The fragment shown when the intent names none. */
    protected abstract BaseFragment newFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same layout and container as the weather screens.
        setContentView(R.layout.activity_weather_details);
        // Only on first creation; on recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            Bundle extra = getIntent().getExtras();
            FragmentIntent fragIntent = (extra != null) ? (FragmentIntent) extra.getSerializable("extra_fragment_class") : null;
            BaseFragment fragment = newFragment();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
