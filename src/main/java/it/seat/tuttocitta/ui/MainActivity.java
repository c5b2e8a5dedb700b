/*
 * Hosts the main map screen: it builds the sliding navigation and map fragments, owns the
 * action-bar search view, and turns incoming intents, deep links, search text and picked contacts
 * into events that it posts through the shared Watched notifier. Every intent passes through
 * handleIntent, which parks it in mPendingIntent until the map state has been restored, the
 * options menu exists and the activity is visible. It is replayed from onResume,
 * onCreateOptionsMenu and onRestoreMapState. Route handling moves between three modes: default,
 * route overview and step-by-step play. The menu item visibility set by those modes is also what
 * isRoutingPlaying reads back.
 */
package it.seat.tuttocitta.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.seat.android.opengl.map.CameraUpdateFactory;
import it.seat.android.opengl.map.model.LatLng;
import it.seat.events.TrovaQuiEvent;
import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.map.search.LocationsReader;
import it.seat.model.adapter.AutoCompleteAdapter;
import it.seat.model.adapter.RoutePlayPagerAdapter;
import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.geo.GeoLocation;
import it.seat.model.geo.GeoUtils;
import it.seat.model.geo.IStreetAdress;
import it.seat.model.lbs.AddrCenter;
import it.seat.model.lbs.LBSResponseWrapper;
import it.seat.model.lbs.LBSRoot;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.model.reverse.RevGeoData;
import it.seat.model.reverse.ReverseRoot;
import it.seat.model.route.Coord;
import it.seat.model.route.RoutePlan;
import it.seat.model.route.RouteRoot;
import it.seat.model.route.RouteRootCoordConverter;
import it.seat.model.route.RouteStep;
import it.seat.model.tq.TrovaQuiSearch;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.HTTPListener;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.TuttoCittaApp;
import it.seat.tuttocitta.model.DeepLinkParser;
import it.seat.tuttocitta.model.RouteModelState;
import it.seat.tuttocitta.ui.fragments.DisambiguationDialogFragment;
import it.seat.tuttocitta.ui.fragments.MapFragment;
import it.seat.tuttocitta.ui.fragments.NavigationFragment;
import it.seat.tuttocitta.ui.fragments.SearchRouteFragment;
import it.seat.tuttocitta.ui.fragments.SearchRouteListFragment;
import it.seat.tuttocitta.ui.general.BaseSlidingActivity;
import it.seat.tuttocitta.ui.listener.FragmentListener;
import it.seat.tuttocitta.ui.listener.OnClickListenerWithObserver;
import it.seat.utils.Ln;
import it.seat.utils.SharedPreferenceManager;
import it.seat.utils.Statistics;
import it.seat.utils.Utility;
import it.seat.utils.ViewCreator;
import it.seat.widget.SearchView;
import it.seat.widget.listener.OnSearchViewStatus;
import it.seat.widget.listener.OnSearchViewTextSubmit;

import java.util.List;

@SuppressLint("SetJavaScriptEnabled")
public class MainActivity extends BaseSlidingActivity implements DeepLinkParser.DeepLinkDelegate,
		DisambiguationDialogFragment.AmbiguitySolvedListener {

	private Menu mMenu;
	/**
	 * Becomes true only in onRestoreMapState; until then every intent is parked rather than
	 * handled.
	 */
	private boolean mIsMapLoaded = false;
	/**
	 * Holds at most one deferred intent, so a later intent that arrives before the gate opens
	 * replaces an earlier parked one.
	 */
	private Intent mPendingIntent;
	/**
	 * Exists only after setupRoutePlayMode has built the step-by-step pager; it keeps the last
	 * pager built even after that view is removed.
	 */
	private ViewPager mRoutePager;
	/**
	 * Current route; null in default mode. setupDefaultMode clears it, and it is saved and
	 * restored through onSaveMapState and restoreRoutePlan.
	 */
	private RouteModelState mRouteState;
	private ViewGroup mMainContentRoot;
	private SearchView mSearchView;
	private AutoCompleteAdapter autoCompleteAdapter;
	private OnClickListenerWithObserver mNavFragmentlistener;
	
	private MapFragment mapFragment;
	private NavigationFragment navigationFragment;

	/**
	 * Default search view status listener. handleIntentWhoWhere swaps it out while a POI is shown
	 * and puts it back when the search view collapses.
	 */
	private OnSearchViewStatus initListener = new OnSearchViewStatus() {

		@Override
		public void onCollapseSearchView() {
			Watched.getInstance().notifyChange(WatchedStatus.SEARCH_WHAT_WHO_REMOVE_POI);
			Statistics.getInstance().setWhere("");
			hideMenuMapLevels();
			Utility.hideKeyboard(mSearchView);
		}

		@Override
		public void onExpandSearchView() {
			showMenuMapLevels();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Ln.d("onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		mMainContentRoot = (ViewGroup) findViewById(R.id.main_content_root);

		// Config actionbar
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeAsUpIndicator(R.drawable.tc_ic_navigation_drawer);
		}		

		autoCompleteAdapter = new AutoCompleteAdapter(this, false);

		// Config Slide Menu
		setupFragments(savedInstanceState);

		// The first delivery is normally parked, because mMenu is still null here;
		// onCreateOptionsMenu or onRestoreMapState replays it.
		handleIntent(getIntent());
	}
	
	@Override
	public void setupDefaultActionBar() {
		setSupportActionBar((Toolbar) findViewById(R.id.main_toolbar));
		super.setupDefaultActionBar();
	}
	
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		// Views added through addContentView go under main_content_root instead of the window
		// root.
		mMainContentRoot.addView(view, params);
	}
	
	private void setupFragments(Bundle savedState) {

		navigationFragment = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.slidingmenumain);
		mapFragment = (MapFragment) getSupportFragmentManager().findFragmentById(it.seat.tuttocitta.R.id.fragment_map);
		// Fragments found by id, for example after recreation, are reused; a transaction is
		// committed only when at least one is missing.
		if ((navigationFragment == null) || (mapFragment == null)) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			if(navigationFragment == null) {
				navigationFragment = new NavigationFragment();
				t.replace(R.id.slidingmenumain, navigationFragment);
			}
			if(mapFragment == null) {
				mapFragment = new MapFragment();
				t.replace(it.seat.tuttocitta.R.id.fragment_map, mapFragment);
			}
			t.commit();
		}
		
		// The child-click listener can only be wired once the navigation fragment's expandable
		// list exists, so setup waits for that fragment's onActivityCreated callback.
		navigationFragment.setFragmentListener(new FragmentListener() {
			@Override
			public void onActivityCreated() {
				setClickEvent();
			}
		});		
	}

	/**
	 * activity already started, and this is new intent
	 */
	@Override protected void onNewIntent(Intent intent) {
		Ln.d("onNewIntent: ", intent);
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent consistent with the one just handled.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// A null argument means "retry the parked intent", and nothing happens if none is parked.
		if (intent == null) {
			if (mPendingIntent == null) {
				return;
			}
			intent = mPendingIntent;
			mPendingIntent = null;
		}

		Ln.d("handleIntent: %s", intent);
		Bundle extras = intent.getExtras();

		// All three conditions are needed because the branches below use mMenu, the search view
		// and map events; if any is missing, the intent is parked for a later call.
		if (mIsMapLoaded && mMenu != null && isVisible()) {
			// handle news activity
			if (extras != null) {
				// Only the first matching extra key is acted on, in this order. An intent without
				// any of these keys, or with no extras, falls back to deep-link detection.
				if (extras.containsKey("extra_trovaqui_catselected")) {
					Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.SEARCHEVENT_ON,
							new TrovaQuiSearch((TrovaQuiItem) extras.getSerializable("extra_trovaqui_catselected"))));
				} else if (extras.containsKey("extra_autocomplete_who_where")) {
					handleIntentWhoWhere(extras);
				} else if (extras.containsKey("extra_route_point")) {
					handleIntentRoutePoint(extras);
				} else if (extras.containsKey("extra_route_plan")) {
					handleIntentRoutePlan(extras);
					// avvio il routing!
					if (mRouteState != null && mRouteState.getRoutePlan() != null) { 
						// ROUTE_SHOW fires only if handleIntentRoutePlan accepted a valid plan, or
						// if an earlier route state with a plan is still set.
						Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.ROUTE_SHOW, mRouteState.getRoutePlan()));
					}
					dismissProgress();
				} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
					String query = intent.getStringExtra(SearchManager.QUERY);
					mSearchView.setText(query, false, true);
				} else {
					deepLinkDetection(intent);
				}
			} else {
				deepLinkDetection(intent);
			}
			// Clears the parked copy once it has been handled, so onResume does not replay it.
			mPendingIntent = null;
		} else {
			mPendingIntent = intent;
		}
	}

	private void deepLinkDetection(Intent intent){
		// Only VIEW intents, or intents whose action matches the app-referrer string, count as
		// deep links, and only when they carry a data URI. The action null check also protects
		// isFacebookRefererrer.
		if((intent.getAction()!=null && (isActionView(intent) || isFacebookRefererrer(intent))) && intent.getData() != null){
			// The parser is given this activity, which implements DeepLinkDelegate, and the onDl
			// methods below are the implementations of that interface. After handling, the
			// delegate is reset to null.
			DeepLinkParser deepLinkParser = new DeepLinkParser(this, getApplicationContext());		
			deepLinkParser.deepLinkHandling(intent.getData());
			deepLinkParser.setDelegate(null, null);
		}
	}

	private boolean isFacebookRefererrer(Intent intent) {
		// The expected action is the formatted referrer string resource with the app id filled in;
		// an exact string match is required.
		return intent.getAction().equals(getString(R.string.facebook_app_referrer,getString(R.string.facebook_app_id)));
	}

	private boolean isActionView(Intent intent) {
		return Intent.ACTION_VIEW.equals(intent.getAction());
	}

	@Override
	public void onDlTqSearch(TrovaQuiSearch tqSearch) {
		if (!isRoutingPlaying()) {
			// An address of "italia" is treated like a missing one: the search field is collapsed
			// rather than filled with it.
			if ((tqSearch.getAddress() != null) && (!"italia".equals(tqSearch.getAddress()))) {
				checkExpandSearchView(tqSearch.getAddress());
				mSearchView.clearFocus();
				Utility.hideKeyboard(mSearchView);
			} else {
				// riduco il searchitem
				MenuItemCompat.collapseActionView(mMenu.findItem(R.id.menu_search));
			}
		}
		// OFF is posted before ON so that any earlier TrovaQui search is cleared before the new
		// one starts.
		Watched.getInstance().notifyChange(WatchedStatus.SEARCHEVENT_OFF);
		Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.SEARCHEVENT_ON, tqSearch));
	}

	@Override
	public void onDlNavigation(RouteModelState newRoute, boolean autoSearch) {
		checkStopRunNewNavigation(newRoute, autoSearch);
	}

	@Override
	public void onDlSinglePoint(String address) {
		searchAddress(address);
	}

	@Override
	public void onDlMapLayerChange(List<Integer> mapLayers) {
		// Each value is used as a menu item id. Only unchecked items are triggered, so a layer
		// that is already on is not toggled off, and a duplicate id in the list is harmless after
		// the first one. This dereferences mMenu, so the menu must already exist.
		if (mapLayers != null) {
			for (Integer layerId : mapLayers) {
				MenuItem item = mMenu.findItem(layerId);
				// deep-linking
				if ((item != null) && !item.isChecked()) {
					// performIdentifierAction goes through onOptionsItemSelected, which hands the
					// three layer items to mNavFragmentlistener.
					mMenu.performIdentifierAction(layerId, 0);
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Retries any intent parked while the activity was not visible.
		handleIntent(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Ln.d("onSaveInstanceState");
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	public void onSaveMapState(Bundle outState) {
		Ln.d("onSaveMapState");

		// Requires setClickEvent to have run, since mNavFragmentlistener is dereferenced directly.
		outState.putParcelable("extra_layer_type", mNavFragmentlistener.onSaveInstanceState());
		outState.putParcelable("extra_route_plan", mRouteState);
	}

	public void onRestoreMapState(Bundle savedInstanceState) {
		Ln.d("onRestoreMapState");
		// Opens the handleIntent gate. The layer and route state are restored first so that the
		// parked intent is applied on top of them.
		mIsMapLoaded = true;

		// restore layer type
		mNavFragmentlistener.onRestoreInstanceState(savedInstanceState == null ? null : (Bundle) savedInstanceState
				.getParcelable("extra_layer_type"));
		restoreRoutePlan(savedInstanceState);
		// handle pending intent
		handleIntent(null);
	}

	private void restoreRoutePlan(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// check if restore from the extra intent!
			if (mPendingIntent == null || mPendingIntent.getExtras() == null
					|| !mPendingIntent.getExtras().containsKey("extra_route_plan")) {
				mRouteState = savedInstanceState.getParcelable("extra_route_plan");
				if (mRouteState != null) {
					Gson gson = new GsonBuilder().create();
					// The parcel holds only the route state; the full route JSON is read from
					// shared preferences under the same key. Without that JSON the restored state
					// is dropped.
					String jsonPlan = SharedPreferenceManager.get(this, "extra_route_plan", true);
					if (jsonPlan == null) {
						mRouteState = null;
					} else {
						((TuttoCittaApp) getApplicationContext()).setRouteRoot(RouteRootCoordConverter.llToUtm(gson.fromJson(jsonPlan, RouteRoot.class)));
						Intent intent = mRouteState.toIntent();
						// The state is sent back through the normal intent path, so it is either
						// applied now or parked, exactly like a fresh route-plan intent.
						handleIntent(intent);

						// A current step of 0 means the overview; any later step reopens
						// step-by-step play on that page.
						// A parked intent (no menu yet) leaves the play view to a later delivery.
						if (mRouteState != null && mRouteState.getCurrStep() > 0 && mMenu != null) {
							setupRoutePlayMode();
							mRoutePager.setCurrentItem(mRouteState.getCurrStep());
						}
					}
				}
			}
		}
	}

	private void setClickEvent() {		
		// mNavFragmentlistener exists only after this runs. onCreateOptionsMenu, onSaveMapState
		// and onRestoreMapState all rely on that.
		// A repeated callback replaces the listener that an earlier one registered.
		Watched.getInstance().deleteObserver(mNavFragmentlistener);
		mNavFragmentlistener = new OnClickListenerWithObserver(this, getSlidingMenu(), navigationFragment );
		navigationFragment.getExpandableListView().setOnChildClickListener(mNavFragmentlistener);
		Watched.getInstance().addObserver(mNavFragmentlistener);
	}

	public void searchAddress(final String searchedText) {
		// A null text is ignored, and an empty string is still searched.
		if (searchedText != null) {

			// While a route is shown the search item is hidden, so the search field is only
			// expanded and filled outside route mode.
			if (!isRoutingPlaying()) {
				checkExpandSearchView(searchedText);
				Utility.hideKeyboard(mSearchView);
				mSearchView.clearFocus();
			}

			Watched.getInstance().notifyChange(WatchedStatus.SEARCH_WHAT_WHO_REMOVE_POI);
			Statistics.getInstance().sendStatSearchAddress(null, "MANUALE", null, searchedText, "TC", false);
			Statistics.getInstance().setWhere(searchedText);

			// Free text is geocoded through the LBS service, while text that parses as coordinates
			// is reverse-geocoded instead.
			if (!GeoUtils.isLatLon(searchedText)) {
				NetworkService.getInstance().addLBSKey(searchedText, new HTTPListener<LBSRoot>() {

					@Override
					public void onSuccess(LBSRoot lbs) {
						Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OFF);
						// getPoint returning false means no usable point was found; the error
						// toast is shown only if the activity is still visible when the response
						// arrives.
						if (!LBSResponseWrapper.getPoint(MainActivity.this, lbs, searchedText) && isVisible()) {
							Toast.makeText(MainActivity.this, getString(R.string.common_error_unknwown_address, searchedText),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				final Coord coord = new Coord(searchedText);
				// The reverse service takes longitude first, then latitude.
				NetworkService.getInstance().addReverse(coord.getLon(), coord.getLat(), new HTTPListener<ReverseRoot>() {

					@Override
					public void onSuccess(ReverseRoot reverse) {
						if (isVisible() && reverse != null && reverse.getMainRevGeoData() != null) {
							RevGeoData geo = reverse.getMainRevGeoData();
							showSinglePoint(null, geo, coord);
						}
					}
				});
			}
		}
	}

	@Override
	public void onAmbiguitySolved(LBSRoot lbs, GeoLocation coord, int field) {
		// A null result means the disambiguation dialog ended without a choice, so focus goes back
		// to the search field for another try.
		if (lbs == null) {
			mSearchView.requestFocus(true);
		} else {
			if (!isRoutingPlaying()) {
				checkExpandSearchView(GeoUtils.getFullAddress(MainActivity.this, lbs, coord));
			}
			// The chosen location supplies both the street data and the marker coordinates.
			showSinglePoint(lbs.getAddressCenter(), coord, new Coord(coord.getLon(), coord.getLat()));
		}
	}

	private void showSinglePoint(AddrCenter geo, IStreetAdress topo, Coord coord) {
		String title = GeoUtils.getProvAddress(this, geo, topo);
		String reverseStr = GeoUtils.getTopoAddress(this, geo, topo);
		String address = GeoUtils.getFullAddress(this, title, reverseStr);
		LatLng center = new LatLng(coord.getLat(), coord.getLon());

		Statistics.getInstance().setWhere(address);

		Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OFF);

		float zoom;
		// With no bounding area the zoom falls back to 16. Otherwise it is the zoom that fits the
		// UTM bounds with zero padding, and the (int) cast below truncates it, so 14.7 becomes 14.
		if (geo == null || geo.getBound() == null) {
			zoom = 16.0F;
		} else {
			zoom = CameraUpdateFactory.newUtmBounds(GeoUtils.toUtmBounds(geo.getBound()), 0).zoom;
		}

		LBSResponseWrapper.addMarker(center, (int) zoom, title, reverseStr);
	}

	public void checkStopRunNewNavigation(final RouteModelState newRouteModel, final boolean autoSearch) {
		if (isRoutingPlaying()) {
			// Starting a new route while one is shown needs confirmation; cancel keeps the current
			// route untouched.
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.search_route_reset_navigation_title))
					.setMessage(getString(R.string.search_route_reset_navigation_message))
					.setIcon(R.drawable.percorso)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// setupDefaultMode clears mRouteState, so the new model has to be
							// assigned after it, never before.
							setupDefaultMode();
							mRouteState = newRouteModel;
							onMenuRouteClick(null, autoSearch);
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							dialogInterface.dismiss();
						}
					}).create().show();
		} else {
			mRouteState = newRouteModel;
			onMenuRouteClick(null, autoSearch);
		}
	}

	private boolean isRoutingPlaying() {
		// Route mode is detected through the route-list item, which setupRouteMode shows and
		// setupDefaultMode hides. The result is false before the menu exists.
		return mMenu != null && mMenu.findItem(R.id.menu_route_list) != null && mMenu.findItem(R.id.menu_route_list).isVisible();
	}

	private void handleIntentRoutePlan(Bundle extras) {
		MenuItemCompat.collapseActionView(mMenu.findItem(R.id.menu_search));

		// check routeModel
		RouteModelState routeState = new RouteModelState(extras, this);
		// An invalid routing leaves the previous route state and mode unchanged.
		if (routeState.isValidRouting()) {
			mRouteState = routeState;
			Ln.d("handleIntentRoutePlan: %s", mRouteState);

			View routePlay = findViewById(R.id.search_route_play_pager);
			// An open play view is closed first, so that the activity returns to the route
			// overview for the new plan.
			if (routePlay != null && routePlay.getVisibility() == View.VISIBLE) {
				// remove the route play view if it is open
				ViewCreator.removeViewOnContent(this, R.id.search_route_play_linear);
				Watched.getInstance().notifyChange(WatchedStatus.ROUTE_HIDE_STEP_POINTS);
			}
			setupRouteMode();
		}
	}

	private void handleIntentRoutePoint(Bundle extras) {
		RouteStep step = (RouteStep) extras.getSerializable("extra_route_point");
		MenuItemCompat.collapseActionView(mMenu.findItem(R.id.menu_search));
		// set current step
		mRouteState.setCurrStep(step.getId() - 1);
		// A visible play item means no play view is open, so one is built at the chosen step.
		// Otherwise the existing pager is moved to that step.
		if (mMenu.findItem(R.id.menu_route_play).isVisible()) {
			setupRoutePlayMode();
		} else {
			mRoutePager.setCurrentItem(mRouteState.getCurrStep());
		}
	}

	private void handleIntentWhoWhere(Bundle extras) {
		if (extras.containsKey("extra_point")) {
			final PPGPOIResult res = extras.getParcelable("extra_point");

			if (res != null) {
				// Any previous POI is removed before the new one is added, so only one is shown at
				// a time.
				Watched.getInstance().notifyChange(WatchedStatus.SEARCH_WHAT_WHO_REMOVE_POI);
				Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.SEARCH_WHAT_WHO_ADD_POI, res));

				/* inizio gestione statistiche */
				mSearchView.setOnSearchViewStatus(new OnSearchViewStatus(){

					@Override
					public void onExpandSearchView() {
						String address = GeoUtils.getFullAddress(MainActivity.this, res);
						mSearchView.setText(address, true, true);
						Statistics.getInstance().setWhere(address);
						showMenuMapLevels();
					}

					@Override
					public void onCollapseSearchView() {
						mSearchView.setOnSearchViewStatus(initListener);
						Watched.getInstance().notifyChange(WatchedStatus.SEARCH_WHAT_WHO_REMOVE_POI);
						Statistics.getInstance().setWhere("");
						hideMenuMapLevels();
						Utility.hideKeyboard(mSearchView);
					}
				});
				String address = GeoUtils.getFullAddress(this, res);
				checkExpandSearchView(address);
			}
		} else {
			// Without a point, the search field switches to current-position mode and the map is
			// recentred.
			Utility.hideKeyboard(mSearchView);
			mSearchView.setCurrPositionMode();
			Watched.getInstance().notifyChange(WatchedStatus.MAP_SET_CENTER);
		}
	}

	private void checkExpandSearchView(String address) {
		// The search item is expanded only when it is collapsed; the text and statistics location
		// are set in either case.
		if (!MenuItemCompat.isActionViewExpanded(mMenu.findItem(R.id.menu_search))) {
			MenuItemCompat.expandActionView(mMenu.findItem(R.id.menu_search));
		}
		Statistics.getInstance().setWhere(address);
		mSearchView.setText(address, true, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Ln.d("onCreateOptionsMenu");
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);

		// The search view is wired before mMenu is assigned, so handleIntent below, which needs
		// both, can run immediately.
		setupSearchMenuItem(menu);

		mMenu = menu;
		mNavFragmentlistener.setmMenu(menu);
		// Now that the menu exists, a parked intent can be applied if the map is loaded and the
		// activity is visible.
		handleIntent(null);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		switch (item.getItemId()) {			
		case android.R.id.home:
			toggle();
			break;
		case R.id.menu_search:
			removeFragmentDetail();
			break;
		case R.id.menu_route_play:
			setupRoutePlayMode();
			break;
		case R.id.menu_route_list:
			// The list screen receives the current route as intent extras, so this item is usable
			// only while a route state is set.
			Intent intent = mRouteState.toIntent();
			intent.setClass(this, SearchRouteListActivity.class);
			intent.putExtra("extra_fragment_class", new FragmentIntent(SearchRouteListFragment.class));
			startActivity(intent);
			break;
		case R.id.menu_cancel_route:
			setupDefaultMode();
			break;
		case R.id.menu_route:
			// The current search text becomes the route destination, and the search field is
			// collapsed afterwards.
			onMenuRouteClick(mSearchView.getText(), false);
			MenuItemCompat.collapseActionView(mMenu.findItem(R.id.menu_search));
			break;
		case R.id.menu_livelli_meteo:
		case R.id.menu_livelli_satellite:
		case R.id.menu_livelli_traffico:
			mNavFragmentlistener.onMenuItemClick(item);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void onMenuRouteClick(final String searchViewText, boolean autoSearch) {
		Intent intent = new Intent();
		intent.setClass(this, SearchRouteActivity.class);

		// Non-empty search text takes precedence, and any current route state is then not passed.
		// With neither, only the fragment class extra is sent.
		if (searchViewText != null && !searchViewText.equals("")) {
			intent.putExtra("extra_autocomplete_who", searchViewText);
			intent.putExtra("extra_autocomplete_who_where", "extra_autocomplete_route_to");
		} else if (mRouteState != null) {
			intent.putExtra("extra_route_plan", mRouteState);
			intent.putExtra("extra_route_plan_autosearch", autoSearch);
		}
		intent.putExtra("extra_fragment_class", new FragmentIntent(SearchRouteFragment.class));
		startActivity(intent);
	}

	private void checkRoute() {
		View routePlay = findViewById(R.id.search_route_play_pager);
		// Back from the play view returns to the route overview at step 0; back from the overview
		// leaves route mode entirely.
		if (routePlay != null && routePlay.getVisibility() == View.VISIBLE) {
			ViewCreator.removeViewOnContent(this, R.id.search_route_play_linear);
			mRouteState.setCurrStep(0);
			Watched.getInstance().notifyChange(WatchedStatus.ROUTE_HIDE_STEP_POINTS);
			setupRouteMode();
		} else {
			setupDefaultMode();
		}
	}

	private void setupRoutePlayMode() {
		if (mRouteState != null) {
			Ln.d("setupRoutePlayMode");

			RoutePlayPagerAdapter adapter = new RoutePlayPagerAdapter(this);
			adapter.setData(mRouteState.getRoutePlan());
			// Hiding the play item is what handleIntentRoutePoint reads to tell that a pager now
			// exists. Only the first route alternative supplies the time and distance shown.
			mMenu.findItem(R.id.menu_route_play).setVisible(false);
			RoutePlan plan = mRouteState.getRoutePlan().getAlternatives().get(0);

			mRoutePager = ViewCreator.routePlayView(this, adapter, mRouteState.getCurrStep(),
					mRouteState.getRoutePtZone(), plan.getTime(), plan.getDistance(), new PrevNextPageListener(adapter));
			// At step 0 the overview highlight runs from adapter item 1 to item 0, matching
			// PrevNextPageListener for page 0, and a play statistic is sent.
			if (mRouteState.getCurrStep() == 0) {
				RouteStep from = (RouteStep) adapter.getItem(1);
				RouteStep to = (RouteStep) adapter.getItem(0);
				addStepByStep(from, to);
				Statistics.getInstance().sendStatRoutingPlay();
			}
		}
	}

	private void addStepByStep(RouteStep... steps) {
		// The current-position tracking is switched off before the step points are shown; the
		// varargs array is passed as the event payload.
		Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OFF);
		Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.ROUTE_SHOW_STEP_POINTS, steps));
	}

	private void setupRouteMode() {
		if (mRouteState != null) {
			Ln.d("setupRouteMode");
			mMenu.findItem(R.id.menu_search).setVisible(false);
			mMenu.findItem(R.id.menu_route).setVisible(false);
			mMenu.findItem(R.id.menu_route_play).setVisible(true);
			mMenu.findItem(R.id.menu_route_list).setVisible(true);
			mMenu.findItem(R.id.menu_cancel_route).setVisible(true);

			View routeTitle = ViewCreator.fromToActionBarView(this, mRouteState.getRouteFrom(), mRouteState.getRouteTo());
			// Tapping the from/to title reopens the route search with the current state and
			// without auto-search.
			routeTitle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onMenuRouteClick(null, false);
				}
			});

			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				Ln.d("setupRouteMode.actionBar");
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayShowCustomEnabled(true);
				actionBar.setCustomView(routeTitle);
			}

			RoutePlan plan = mRouteState.getRoutePlan().getAlternatives().get(0);
			ViewCreator.addThanksToPt(this, mRouteState.getRoutePtZone(), plan.getTime(), plan.getDistance());
		}
	}

	private void setupDefaultMode() {
		Ln.d("setupDefaultMode");
		mMenu.findItem(R.id.menu_search).setVisible(true);
		mMenu.findItem(R.id.menu_route).setVisible(true);
		mMenu.findItem(R.id.menu_cancel_route).setVisible(false);
		mMenu.findItem(R.id.menu_route_play).setVisible(false);
		mMenu.findItem(R.id.menu_route_list).setVisible(false);
		// Leaving route mode discards the route state; isRoutingPlaying becomes false because the
		// route-list item is hidden.
		mRouteState = null;
		if (getSupportActionBar() != null && getSupportActionBar().getCustomView() != null) {			
			getSupportActionBar().getCustomView().setVisibility(View.GONE);
		}
		// The custom from/to view is hidden first, and the default toolbar setup then reapplies
		// the standard action bar.
		setupDefaultActionBar();
		Watched.getInstance().notifyChange(WatchedStatus.ROUTE_HIDE);
		ViewCreator.removeViewOnContent(this, R.id.search_route_play_linear);
	}

	private void setupSearchMenuItem(Menu menu) {
		final MenuItem searchItem = menu.findItem(R.id.menu_search);
		if (searchItem != null) {
			mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
			if (mSearchView != null) {
				mSearchView.setSearchableComponent(getComponentName());

				mSearchView.setSuggestionAdapter(autoCompleteAdapter);
				mSearchView.setOnSuggestionItemClick(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						LocationsReader.LocationStruct loc = autoCompleteAdapter.getResult(position);
						// A weight of -1 marks a TrovaQui entry whose format field holds its id;
						// any other weight is treated as an address to search.
						if (loc.weight != -1) {
							searchAddress(loc.format);
						} else {
							Utility.hideKeyboard(mSearchView);
							Watched.getInstance().notifyChange(WatchedStatus.SEARCHEVENT_OFF);
							WatchedWrapper wrap = new WatchedWrapper(WatchedStatus.SEARCHEVENT_ON, new TrovaQuiSearch(TrovaQuiEvent.searchTQForID(loc.format))); 
							Watched.getInstance().notifyChange(wrap);
						}
					}
				});

				mSearchView.setOnSearchViewTextSubmit(new OnSearchViewTextSubmit() {

					@Override
					public void onSearchSubmit(String text) {
						searchAddress(text);
					}
				});

				mSearchView.setOnSearchViewStatus(initListener);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		// Request 1 only records whether the result was OK. Request 2 loads the address from the
		// returned contact URI, and only on OK.
		case 1:
			if (resultCode == RESULT_OK) {
				Statistics.getInstance().sendStatCommento("OK");
			} else
				Statistics.getInstance().sendStatCommento("KO");
			break;
		case 2:
			if (RESULT_OK == resultCode) {
				loadContactAddresses(intent.getData());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * recupero l'indirizzo da caricare nella mappa.
	 * 
	 * @param contactUri
	 *            uri della rubrica dal quale prendere l'indirizzo.
	 */
	public void loadContactAddresses(Uri contactUri) {
		Cursor cursor = getContentResolver().query(contactUri, null, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			try {
				// Reads the "data1" column of the first row only. An IllegalArgumentException from
				// reading the column is reported with the same generic toast as an empty address.
				int addressIndex = cursor.getColumnIndex("data1");
				String address = cursor.getString(addressIndex);

				// A null or blank address shows an error toast instead of starting a search.
				if (address == null || address.trim().isEmpty()) {
					Toast.makeText(this, getString(R.string.common_contact_load_error), Toast.LENGTH_SHORT).show();
				} else {
					if (mSearchView != null) {
						mSearchView.setText(address);
						mSearchView.clearFocus();
					}
					searchAddress(address);
				}
			} catch (IllegalArgumentException e) {
				Ln.e(getString(R.string.common_contact_load_error), e);
				// rendiamo l'errore più generico e leggero
				Toast.makeText(this, getString(R.string.common_contact_load_error), Toast.LENGTH_SHORT).show();
			} finally {
				// The cursor is closed on every path, including when it has no rows.
				cursor.close();
			}
		} else if (cursor != null) {
			cursor.close();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the drawer, then leaves the route or play view, then collapses the
		// search field, and only after that reaches the fragment back stack or the superclass.
		if (isSlidingMenuOpen()) {
			getSlidingMenu().closeDrawers();
		} else if (isRoutingPlaying()) {
			checkRoute();
		} else if (mMenu != null && MenuItemCompat.isActionViewExpanded(mMenu.findItem(R.id.menu_search))) {
			MenuItemCompat.collapseActionView(mMenu.findItem(R.id.menu_search));
		} else if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			// Voglio tornare alla schermata iniziale, quindi faccio tornare indietro il fragment interno se ne presente uno
			if (!removeFragmentDetail()) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * nasconde i menu di livelli cartografici all'interno del menuitem cerca del searchview
	 * 
	 */
	private void hideMenuMapLevels() {
		if (mMenu != null) {
			mMenu.setGroupVisible(R.id.menu_group_livelli_mappa, false);
		}
	}

	/**
	 * mostro i menu di livelli cartografici all'interno del menuitem cerca del searchview
	 * 
	 */
	private void showMenuMapLevels() {
		if (mMenu != null) {
			mMenu.setGroupVisible(R.id.menu_group_livelli_mappa, true);
		}
	}

	/**
	 * Classe facilitante lo switch tra i comandi (prev, next) della viewpager
	 * 
	 */
	public class PrevNextPageListener implements ViewPager.OnPageChangeListener {
		/**
		 * Maps each pager page to a pair of adapter items that mark the current step on the map,
		 * keeps the prev and next arrows in sync, and stores the page as the route's current step.
		 */
		private final RoutePlayPagerAdapter adapter;
		private ImageView prev;
		private ImageView next;

		public PrevNextPageListener(RoutePlayPagerAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onPageSelected(int position) {
			// Both positions stay 0 for any position outside the handled ranges.
			int fromPos = 0;
			int toPos = 0;
			if (position == 0) {
				fromPos = 1;
				toPos = 0;
				// setPrevNext must have been called before the first page change, since prev and
				// next are dereferenced here.
				prev.setVisibility(View.INVISIBLE);
				next.setVisibility(View.VISIBLE);
			} else if (position > 0 && position < adapter.getCount()) {
				fromPos = position;
				// For an inner page the segment runs from item position to item position-1; page 3
				// gives from 3, to 2. The next arrow is hidden on the last page, count-1.
				toPos = position - 1;
				prev.setVisibility(View.VISIBLE);
				if (position == adapter.getCount() - 1) {
					next.setVisibility(View.INVISIBLE);
				} else {
					next.setVisibility(View.VISIBLE);
				}
			} else if (position == adapter.getCount()) {
				fromPos = position - 1;
				toPos = position;
			}
			RouteStep from = (RouteStep) adapter.getItem(fromPos);
			RouteStep to = (RouteStep) adapter.getItem(toPos);
			addStepByStep(from, to);
			// Saving the page keeps the current step for onSaveMapState, restoreRoutePlan and
			// checkRoute.
			mRouteState.setCurrStep(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		/**
		 * Supplies the arrow views that onPageSelected shows and hides.
		 */
		public void setPrevNext(ImageView prev, ImageView next) {
			this.prev = prev;
			this.next = next;
		}
	}
}
