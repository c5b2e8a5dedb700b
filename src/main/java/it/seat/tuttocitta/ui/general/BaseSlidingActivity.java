package it.seat.tuttocitta.ui.general;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import it.seat.events.Watched;
import it.seat.sensor.CompassManager;
import it.seat.sensor.GpsManager;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.receivers.ConnectivityChangedReceiver;
import it.seat.utils.Ln;
import it.seat.utils.SharedPreferenceManager;
import it.seat.utils.Statistics;
import it.seat.utils.Utility;

/**
 * Base sliding frame.
 */
public abstract class BaseSlidingActivity extends BaseFragmentActivity {

	private ProgressDialog mDialog;

	protected ActionBarDrawerToggle mDrawerToggle;

	private DrawerLayout mDrawerLayout;

	private View mLeftMenu;

	private static boolean mBackground = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window gets no background drawable of its own, so the content layout has to paint
		// the whole window.
		getWindow().setBackgroundDrawable(null);

		Statistics.getInstance().sendStatStart("1",
				getIntent());

		// Get the sensor singletons here, bound to this activity, before onPostResume and onPause
		// use them.
		GpsManager.getInstance(this);
		CompassManager.getInstance(this);

		// Each instance keeps its own dialog, bound to this activity.
		mDialog = new ProgressDialog(this);
	} // onCreate

	@Override
	public void setContentView(final int layoutResID) {

		// setupDrawer looks up views, so it must run after the layout is inflated. Every layout
		// passed here needs R.id.drawer_layout and R.id.slidingmenumain.
		super.setContentView(layoutResID);
		setupDrawer();
	} // setContentView

	/**
	 * Initialize view for sliding menu like.
	 */
	private void setupDrawer() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mLeftMenu = findViewById(R.id.slidingmenumain);
		mDrawerToggle = new ActionBarDrawerToggle(
				this, // Host Activity
				mDrawerLayout, // DrawerLayout object
				R.drawable.tc_ic_navigation_drawer, // ic_drawer image to replace 'Up' caret
				R.string.drawer_open, // "Open" description for accessibility
				R.string.drawer_closed // "Close" description for accessibility
		) {

			/**
			 * Called when navigation menu is open.
			 */
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Hide the soft keyboard whenever the drawer opens or closes.
				Utility.hideKeyboard(getCurrentFocus());
				getSupportActionBar().setTitle(getTitle());
			} // onDrawerOpened

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				Utility.hideKeyboard(getCurrentFocus());
			}

		};

		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.addDrawerListener(mDrawerToggle);

		mDrawerLayout.setFocusableInTouchMode(false);
	}

	protected DrawerLayout getSlidingMenu() {
		return mDrawerLayout;
	}

	/**
	 * If navigation menu is open.<br>
	 * 
	 * @return true if is open, false otherwise.
	 */
	public boolean isSlidingMenuOpen() {
		// mLeftMenu is only set by setContentView(int); calling this before it has no menu view to
		// check.
		return getSlidingMenu().isDrawerOpen(mLeftMenu);
	} // isSlidingMenuOpen

	@Override
	public void setupDefaultActionBar() {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setIcon(R.mipmap.ic_launcher);
			actionBar.setLogo(R.drawable.logo);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
		}
	} // setupDefaultActionBar

	/**
	 * Toggle between open or close navigation menu. Is a normal toggle for swipe.
	 */
	protected void toggle() {
		if (!mDrawerLayout.isDrawerOpen(mLeftMenu)) {
			mDrawerLayout.openDrawer(mLeftMenu);
		} else {
			// This closes every drawer in the layout, not only the left menu.
			mDrawerLayout.closeDrawers();
		}
	} // toggle

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	} // onConfigurationChanged

	/**
	 * mDrawerToggle is created only in setContentView(int), so subclasses must call it in onCreate
	 * or syncState below has no toggle.
	 */
	@Override
	public void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();

		// The back and exit buttons exist only in tablet layouts, and each may still be missing.
		if (Utility.isTablet(this)) {
			ImageButton btnBack = (ImageButton) findViewById(R.id.fragment_back);
			ImageButton btnExit = (ImageButton) findViewById(R.id.fragment_exit);

			if (btnBack != null) {
				btnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						FragmentManager fragManager = getSupportFragmentManager();
						// With an empty back stack this returns false and nothing changes.
						fragManager.popBackStackImmediate();
					}
				});
			}
			if (btnExit != null) {
				btnExit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						removeFragmentDetail();
					}
				});
			}

		}

	}

	@Override
	protected void onPostResume() {

		super.onPostResume();

		// mBackground is static and only ever set to true, in onPause. The first resume makes no
		// request; every resume after any pause requests again the updates removed in onPause.
		if (mBackground) {
			GpsManager.getInstance(this).requestUpdate();
		}

		CompassManager.getInstance(this).registerListener();

		// Counterpart of the manageManifest call that disables the receiver in onPause.
		Utility.manageManifest(this,
				ConnectivityChangedReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

	} // onPostResume

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// The key is reused to hold the detail panel's visibility and must match
		// onSaveInstanceState. If the panel was missing when saving, the key is absent and the
		// panel keeps its inflated visibility.
		if (savedInstanceState.containsKey("extra_fragment_class")) {
			RelativeLayout panel = ((RelativeLayout) findViewById(R.id.fragment_linear_panel));
			if (panel != null) {
				boolean containetPanel = savedInstanceState.getBoolean("extra_fragment_class");
				panel.setVisibility(containetPanel ? View.VISIBLE : View.GONE);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		RelativeLayout panel = ((RelativeLayout) findViewById(R.id.fragment_linear_panel));
		if (panel != null) {
			outState.putBoolean("extra_fragment_class", (panel.getVisibility() == View.VISIBLE));
		}

	}

	@Override
	protected void onPause() {

		super.onPause();

		Ln.d("GpsManager removeUpdate");
		mBackground = true;
		GpsManager.getInstance(this).removeUpdate();
		CompassManager.getInstance(this).unregisterListener();

		Utility.manageManifest(this,
				ConnectivityChangedReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	} // onPause

	@Override
	protected void onDestroy() {
		Ln.d("Quitting app...");

		// The non-persistent preferences are removed only on app exit, when the task's root screen
		// finishes, not when it is recreated or other screens remain. The static onDestroy of
		// Watched, GpsManager and CompassManager runs whenever any subclass instance is destroyed.
		if (isFinishing() && isTaskRoot()) {
			SharedPreferenceManager.removeAll(this);
		}

		Watched.onDestroy();
		GpsManager.onDestroy();
		CompassManager.onDestroy();

		System.runFinalization();
		super.onDestroy();
	} // onDestroy
} // BaseSlidingActivity
