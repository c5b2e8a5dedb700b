/*
 * Hosts the map view, turns its touches and button presses into statuses published on the shared
 * Watched observable, and reacts to statuses that come back through update. onCreateView inflates
 * the layout and gets the map. onViewCreated clears the observers, wires the listeners and waits
 * for the map's loaded callback. Only after that callback are the event handlers and the fragment
 * registered, the map size set and saved state restored. onDestroyView deregisters them again.
 * update moves each notification onto the UI thread, switches the TrovaQui banner between default,
 * loading and loaded modes, and shows GPS dialogs or toasts.
 */
package it.seat.tuttocitta.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.seat.android.opengl.map.MapView;
import it.seat.android.opengl.map.SeatMap;
import it.seat.android.opengl.map.model.CameraPosition;
import it.seat.android.opengl.map.model.Marker;
import it.seat.android.opengl.map.model.Utm;
import it.seat.events.LayerEvent;
import it.seat.events.LocationEvent;
import it.seat.events.RouteEvent;
import it.seat.events.SearchWhatWhoEvent;
import it.seat.events.TrovaQuiEvent;
import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.map.search.LocationsReader;
import it.seat.model.adapter.PopupInfoWindowAdapter;
import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.adapter.wrapper.TrovaQuiResultEvent;
import it.seat.model.tq.TrovaQuiSearch;
import it.seat.network.NetworkService;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.MainActivity;
import it.seat.tuttocitta.ui.TrovaQuiActivity;
import it.seat.tuttocitta.ui.general.BaseFragment;
import it.seat.utils.DateUtils;
import it.seat.utils.Ln;
import it.seat.utils.PointsOnMap;
import it.seat.utils.Statistics;
import it.seat.utils.Utility;

import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * 
 * Il fragment che rappresenta la MAPPA.
 */
public class MapFragment extends BaseFragment implements Observer {

	private static final String TAG = MapFragment.class.getName();

	private ViewGroup mRootView;
	private MapView webMap;
	private ImageButton imgMapCurrPos;

	// zoom
	private Button btnMapZoomIn;
	private Button btnMapZoomOut;
	private ViewGroup viewZoomContainer;

	// trovaqui
	private RelativeLayout relTrovaQui;
	private ImageView tqLogo;
	private ImageView tqUp;
	private ImageView tqCancel;
	private ProgressBar tqProgress;
	private TextView tqText;
	private TextView tqTextPeriod;
	private View tqSeparator;
	private View tqUpSeparator;

	private LayoutInflater inflater;

	// variabili per le info window
	private PopupInfoWindowAdapter mPopupInfoWindowAdapter;

	/**
	 * Map controller taken from webMap in onCreateView; listeners are attached to it and it is
	 * handed to every event handler.
	 */
	private SeatMap seatMap;

	// gestori di eventi
	private LocationEvent mLocEvent;
	/**
	 * These handlers are created only in initObservers, after the map has loaded, so they are null
	 * before that. Callers that can run earlier check for null; onRestoreMapState does not,
	 * because it runs only after initObservers.
	 */
	private TrovaQuiEvent mPoiEvent;
	private LayerEvent mLayerEvent;
	private RouteEvent mRouteEvent;
	private SearchWhatWhoEvent mSearchWhatWhoEvent;

	// category selected
	private TrovaQuiItem mCategoryItem;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// attachToRoot is false because the returned view is attached by the fragment framework,
		// not here.
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_webview, container, false);
		webMap = (MapView) mRootView.findViewById(R.id.webview);

		imgMapCurrPos = (ImageButton) mRootView.findViewById(R.id.gps);

		btnMapZoomIn = (Button) mRootView.findViewById(R.id.zoomin);
		btnMapZoomOut = (Button) mRootView.findViewById(R.id.zoomout);
		viewZoomContainer = (ViewGroup) mRootView.findViewById(R.id.zoom_container);

		relTrovaQui = (RelativeLayout) mRootView.findViewById(R.id.trovaqui);
		tqLogo = (ImageView) mRootView.findViewById(R.id.trovaqui_logo);
		tqUp = (ImageView) mRootView.findViewById(R.id.trovaqui_up);
		tqCancel = (ImageView) mRootView.findViewById(R.id.trovaqui_cancel);
		tqProgress = (ProgressBar) mRootView.findViewById(R.id.trovaqui_progress);
		tqText = (TextView) mRootView.findViewById(R.id.trovaqui_text);
		tqTextPeriod = (TextView) mRootView.findViewById(R.id.trovaqui_period_text);
		tqSeparator = mRootView.findViewById(R.id.trovaqui_separator);
		tqUpSeparator = mRootView.findViewById(R.id.trovaqui_separator_up);

		// Kept for the PopupInfoWindowAdapter built in onViewCreated, which needs an inflater for
		// its popups.
		this.inflater = inflater;

		seatMap = webMap.getMap();

		return mRootView;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		Ln.d("onViewCreated");

		// Empties the shared Watched instance's observer list before anything is published from
		// this view. The only observers are then the ones added in initObservers once the map has
		// loaded.
		Watched.getInstance().deleteObservers();

		// set assets per la ricerca in autocomplete
		LocationsReader.setAssets(getActivity().getAssets());
		LocationsReader.initFile();

		// Needs the banner views found in onCreateView, so it cannot run before them.
		setTQDefaultMode();

		// The adapter gets the map view, its projection and the saved inflater, then is installed
		// as the map's info window adapter.
		mPopupInfoWindowAdapter = new PopupInfoWindowAdapter(webMap, seatMap.getProjection(), inflater);
		seatMap.setInfoWindowAdapter(mPopupInfoWindowAdapter);

		// btn +/-
		btnMapZoomIn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// The zoom buttons do not move the map themselves; they only publish ZOOM_IN or
				// ZOOM_OUT for whichever observer handles them.
				Watched.getInstance().notifyChange(WatchedStatus.ZOOM_IN);
			}
		});

		btnMapZoomOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Watched.getInstance().notifyChange(WatchedStatus.ZOOM_OUT);
			}
		});

		// Each map callback wraps its payload (camera position, marker or UTM point) in a
		// WatchedWrapper with a status. update unwraps wrappers the same way.
		seatMap.setOnCameraChangeListener(new SeatMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.MAP_CHANGED, cameraPosition));
			}
		});

		seatMap.setOnInfoWindowClickListener(new SeatMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.INFO_WINDOW_CLICKED, marker));
			}
		});

		seatMap.setOnMapClickListener(new SeatMap.OnMapClickListener() {
			@Override
			public void onMapClick(Utm point) {
				Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.MAP_CLICKED, point));
			}
		});

		seatMap.setOnMarkerClickListener(new SeatMap.OnMarkerClickListener() {
			@Override
			public void onMarkerClick(Marker marker) {
				Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.MARKER_CLICKED, marker));
			}
		});

		// Observers and saved state are set up only once the map reports it has loaded; the
		// savedInstanceState captured here is passed through. onDestroyView clears this callback.
		seatMap.setOnMapLoadedCallback(new SeatMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {
				doMapLoaded(savedInstanceState);
			}
		});

		// Any exception raised while attaching the listener is logged and not rethrown.
		try {
			imgMapCurrPos.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {

					// Taps before the map has loaded do nothing because mLocEvent is still null.
					// posType 0 or 3 publishes LOCCURPOS_ON and 1 publishes LOCCURPOS_COMPASS_ON,
					// each with a statistic. Any other value does nothing.
					if (mLocEvent != null) {
						switch (mLocEvent.getPosType()) {
							case 0:
							case 3:

								Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_ON);

								Statistics.getInstance().sendStatGps("ACCESO");

								break;
							case 1:

								Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_COMPASS_ON);
								Statistics.getInstance().sendStatGps("BUSSOLA");
								break;
						}
					}
				}
			});
		} catch (Exception e) {
			Ln.e(e);
		}
	}

	/**
	 * Order matters: onRestoreMapState uses mPoiEvent and mLocEvent without null checks, so
	 * initObservers must create them first.
	 */
	private void doMapLoaded(Bundle savedInstanceState) {

		initObservers();
		initMap();
		onRestoreMapState(savedInstanceState);

	}

	/**
	 * Each handler gets the activity and the map, and the location handler also gets the position
	 * button. The fragment adds itself too, so its update receives the same statuses.
	 */
	private void initObservers() {
		Ln.d("OnMapLoadedCallback %s", Watched.getInstance().countObservers());
		// observers
		mLocEvent = new LocationEvent(getActivity(), seatMap, imgMapCurrPos);
		mPoiEvent = new TrovaQuiEvent(getActivity(), seatMap);
		mLayerEvent = new LayerEvent(getActivity(), seatMap);
		mRouteEvent = new RouteEvent(getActivity(), seatMap);
		mSearchWhatWhoEvent = new SearchWhatWhoEvent(getActivity(), seatMap);

		Watched.getInstance().addObserver(mLocEvent);
		Watched.getInstance().addObserver(mPoiEvent);
		Watched.getInstance().addObserver(mLayerEvent);
		Watched.getInstance().addObserver(mRouteEvent);
		Watched.getInstance().addObserver(mSearchWhatWhoEvent);

		Watched.getInstance().addObserver(this);
	}

	/**
	 * Forwarded only once the location handler exists, that is, after the map has loaded.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (mLocEvent != null) {
			mLocEvent.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * Runs after map load, so the view and banner have real sizes. The map size sent to
	 * NetworkService is derived from the fragment's view and the banner height. The zoom buttons
	 * are shown unless the device has multitouch and Utility.hasHoneycomb() is true. For example,
	 * a multitouch device where it returns false still shows them.
	 */
	protected void initMap() {
		final PackageManager packageManager = getActivity().getPackageManager();
		final int height = Utility.calculateWebViewHeight(getView(), relTrovaQui.getHeight());
		final int width = Utility.calculateWebViewWidth(getView());

		NetworkService.getInstance().setMapsize(width, height);

		final boolean displayZoomContainer = (!packageManager.hasSystemFeature("android.hardware.touchscreen.multitouch") || !Utility.hasHoneycomb());
		viewZoomContainer.setVisibility(displayZoomContainer ? View.VISIBLE : View.GONE);

	}

	/**
	 * Clearing the loaded callback stops doMapLoaded from registering observers for a view that is
	 * gone. The handlers are deregistered, and PointsOnMap, a shared singleton, is reset.
	 */
	@Override
	public void onDestroyView() {
		Ln.d("onDestroyView");

		super.onDestroyView();

		seatMap.setOnMapLoadedCallback(null);

		// deregistro gli observers
		Watched.getInstance().deleteObserver(mLocEvent);
		Watched.getInstance().deleteObserver(mPoiEvent);
		Watched.getInstance().deleteObserver(mLayerEvent);
		Watched.getInstance().deleteObserver(mRouteEvent);
		Watched.getInstance().deleteObserver(mSearchWhatWhoEvent);

		Watched.getInstance().deleteObserver(this);
		// Before the map has loaded there is no LocationEvent and no thread to stop.
		if (mLocEvent != null) {
			mLocEvent.onDestroy();
		}

		PointsOnMap.INSTANCE.reset();
	}

	@Override
	public void onDestroy() {
		Ln.d("onDestroy");

		// The map view is destroyed and detached here and then the field is nulled, so onPause,
		// onResume and onLowMemory must not run after this point.
		webMap.onDestroy();
		mRootView.removeAllViews();
		webMap = null;

		super.onDestroy();
	}

	/**
	 * The MapView lifecycle forwarding follows the fragment's: onPause, onResume and onLowMemory
	 * each call the matching webMap method after super.
	 */
	@Override
	public void onPause() {
		Ln.d("onPause");
		super.onPause();
		webMap.onPause();
	}

	@Override
	public void onResume() {
		Ln.d("onResume");
		super.onResume();
		webMap.onResume();
	}

	@Override
	public void onLowMemory() {
		Ln.d("onLowMemory");
		super.onLowMemory();
		webMap.onLowMemory();
	}

	/**
	 * The activity saves its map state, then each handler that exists saves a bundle under the
	 * keys onRestoreMapState reads. If the map never loaded, both handlers are null and only the
	 * activity's state is written.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		Ln.d("onSaveInstanceState");

		super.onSaveInstanceState(outState);

		if (getActivity() != null) {
			((MainActivity) getActivity()).onSaveMapState(outState);
		}

		if (mPoiEvent != null) {
			outState.putParcelable("extra_trovaqui_lastsearch_result", mPoiEvent.onSaveInstanceState());
		}
		if (mLocEvent != null) {
			outState.putParcelable("extra_point", mLocEvent.onSaveInstanceState());
		}
	}

	/**
	 * With no saved state, both handlers receive null. Otherwise each gets the bundle stored under
	 * its key in onSaveInstanceState.
	 */
	private void onRestoreMapState(final Bundle savedInstanceState) {

		mPoiEvent.onRestoreInstanceState(savedInstanceState == null ? null : (Bundle) savedInstanceState.getParcelable("extra_trovaqui_lastsearch_result"));
		mLocEvent.onRestoreInstanceState(savedInstanceState == null ? null : (Bundle) savedInstanceState.getParcelable("extra_point"));

		if (getActivity() != null) {
			((MainActivity) getActivity()).onRestoreMapState(savedInstanceState);
		}
	}

	/**
	 * onClick della relativelayout
	 */
	private View.OnClickListener relTrovaQuiClickListener = new View.OnClickListener() {

		// Opens TrovaQuiActivity and passes the fragment class it should show. A category is added
		// only in loaded mode, because default and loading modes set mCategoryItem to null.
		public void onClick(View v) {
			Intent i = new Intent(getActivity(), TrovaQuiActivity.class);
			i.putExtra("extra_fragment_class", new FragmentIntent(TrovaQuiMainFragment.class));
			if (mCategoryItem != null) {
				i.putExtra("extra_trovaqui_catselected", mCategoryItem);
			}
			getActivity().startActivity(i);
		}
	};
	/**
	 * The out-of-bounds toast appears at most once until LOCCURPOS_ON resets this flag.
	 * mGpsAlertShown is never reset here. Once either GPS alert has set it, GPS_PARTIAL shows
	 * nothing more, while GPS_NO_PROVIDER ignores it.
	 */
	private boolean mOufOfBoundMsgShown = false;
	private boolean mGpsAlertShown = false;

	/**
	 * The work is posted to the root view's queue, so it runs on the UI thread after the current
	 * notification returns. Nothing is posted if the view is gone or the fragment is detached.
	 */
	@Override
	public void update(final Observable observable, final Object data) {
		if ((mRootView != null) && !this.isDetached()) {
			mRootView.post(new Runnable() {

				@Override
				public void run() {

					WatchedWrapper obj = null;
					WatchedStatus status;
					// o starts as an empty string so o.getClass() in SEARCHEVENT_LOADED never
					// dereferences null. Only a TrovaQuiResultEvent payload replaces it. Example:
					// a MAP_CHANGED wrapper carrying a camera position leaves o as "", and its
					// status matches no case.
					Object o = "";
					// verifico se c'e' un watchedwrapper
					if (WatchedWrapper.class.isAssignableFrom(data.getClass())) {
						obj = (WatchedWrapper) data;
						status = obj.getStatus();
						if ((obj.getData() != null) && TrovaQuiResultEvent.class.isAssignableFrom(obj.getData().getClass())) {
							o = obj.getData();
						}
					} else {
						// Data that is not a wrapper is cast directly to a WatchedStatus.
						status = (WatchedStatus) data;
					}

					switch (status) {
					/*
					 * GPS NO PROVIDER
					 */
						case GPS_NO_PROVIDER:
							if ((getActivity() != null) && (!getActivity().isFinishing())) {
								alertNoGpsProvider();
								mGpsAlertShown = true;
							}
							break;
						/*
						 * GPS PARTIAL
						 */
						case GPS_PARTIAL:
							if ((getActivity() != null) && (!getActivity().isFinishing()) && (!mGpsAlertShown)) {
								alertGpsPartial();
								mGpsAlertShown = true;
							}
							break;
						/*
						 * LOCCURPOS
						 */
						case LOCCURPOS_ON:
							mOufOfBoundMsgShown = false;
							break;
						// waiting
						case LOCCURPOS_WAITING:
							// Toasts are shown only while the fragment is resumed, so statuses
							// arriving in the background are dropped silently.
							if (isResumed()) {
								Toast.makeText(getActivity(), R.string.common_gps_waiting, Toast.LENGTH_LONG).show();
							}
							break;
						case LOCCURPOS_OUTOFBOUNDS:
							if (isResumed() && !mOufOfBoundMsgShown) {
								mOufOfBoundMsgShown = true;
								Toast.makeText(getActivity(), R.string.common_location_outofbounds, Toast.LENGTH_LONG).show();
							}
							break;
						/*
						 * SEARCHEVENT
						 */
						case SEARCHEVENT_ON:
							// For SEARCHEVENT_ON, the payload is treated as a TrovaQuiSearch whose
							// searched item labels the info windows.
							if (obj != null) {
								if (obj.getData() != null) {
									// set della descrizione dell'elemento cercato
									if (mPopupInfoWindowAdapter != null) {
										mPopupInfoWindowAdapter.setSearchCategory(((TrovaQuiSearch) obj.getData()).getSearchedItem());
									}
								}
							}
							break;
						case SEARCHEVENT_LOADING:
							setTQLoadingMode();
							break;
						case SEARCHEVENT_LOADED:
							// Skipped unless the wrapper carried a TrovaQuiResultEvent.
							if (TrovaQuiResultEvent.class.isAssignableFrom(o.getClass())) {
								TrovaQuiResultEvent trovaQuiResultEvent = (TrovaQuiResultEvent) o;
								// set della descrizione dell'elemento cercato
								mPopupInfoWindowAdapter.setSearchCategory(trovaQuiResultEvent.getCategorySelected());
								// OK is silent. NO_DATA_FOUND and every other result type show a
								// short toast, and only while the fragment is visible.
								switch (trovaQuiResultEvent.getSearchResultType()) {
									case OK:
										break;
									case NO_DATA_FOUND:
										if (isVisible()) {
											Toast.makeText(getActivity(), R.string.tq_no_data_found, Toast.LENGTH_SHORT).show();
										}
										break;
									default:
										if (isVisible()) {
											Toast.makeText(getActivity(), R.string.tq_search_error, Toast.LENGTH_SHORT).show();
										}
										break;
								}
								// A result with a category switches the banner to loaded mode;
								// without one the banner goes back to default.
								if (trovaQuiResultEvent.getCategorySelected() != null) {
									setTQLoadedMode(trovaQuiResultEvent.getCategorySelected());
								} else {
									setTQDefaultMode();
								}
								// Auto-open takes the first marker of the FIND_HERE group, if any,
								// and republishes it as INFO_WINDOW_CLICKED, as if its info window
								// had been tapped.
								if ((trovaQuiResultEvent.isAutoOpenSearch())) {
									Iterator<Marker> iterator = PointsOnMap.INSTANCE.getPoints(PointsOnMap.PointGroupType.FIND_HERE).iterator();
									if (iterator.hasNext()) {
										Marker marker = iterator.next();
										Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.INFO_WINDOW_CLICKED, marker));
									}
								}
							}

							break;
						// Also reached from the cancel button set in setTQLoadingMode.
						case SEARCHEVENT_OFF:
							// reset della descrizione dell'elemento cercato
							mPopupInfoWindowAdapter.setSearchCategory(null);
							setTQDefaultMode();
							break;
					}

				}
			});
		}
	}

	/**
	 * The positive button opens the system location settings; the negative button only dismisses.
	 */
	private void alertGpsPartial() {
		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.common_location_title_onlygps)).setMessage(getString(R.string.common_location_message_onlygps))
				.setPositiveButton(getString(R.string.common_location_button_positive), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// redirigo nelle settings
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton(getString(R.string.common_location_button_negative), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();

					}
				}).create().show();
	}

	/**
	 * Unlike alertGpsPartial, dismissing this dialog leads to a second, reminder dialog.
	 */
	private void alertNoGpsProvider() {
		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.common_location_title_noprovider)).setMessage(getString(R.string.common_location_message_noprovider))
				.setPositiveButton(getString(R.string.common_location_button_positive), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// redirigo nelle settings
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				}).setNegativeButton(getString(R.string.common_location_button_negative), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
						nothingLocalizationActived();
					}

				}).create().show();
	}

	/**
	 * Informational only; its single OK button dismisses it.
	 */
	private void nothingLocalizationActived() {
		new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.common_location_title_noprovider)).setMessage(getString(R.string.common_location_message_remider))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}

				}).create().show();
	}

	/**
	 * Funzioni SET per la Trova Qui.
	 */

	private void setTQDefaultMode() {
		// Default mode hides the text, progress and cancel views. On tablets the up arrow, with
		// its separator, opens TrovaQui; on other devices the whole banner does. The arrow is also
		// given the listener at the end in either case.
		mCategoryItem = null;
		tqLogo.setVisibility(View.VISIBLE);
		tqUp.setVisibility(View.VISIBLE);
		tqCancel.setVisibility(View.GONE);
		if (isTablet()) {
			tqUpSeparator.setVisibility(View.VISIBLE);
			tqUp.setOnClickListener(relTrovaQuiClickListener);
		} else {
			relTrovaQui.setOnClickListener(relTrovaQuiClickListener);
		}
		tqProgress.setVisibility(View.GONE);
		tqSeparator.setVisibility(View.GONE);

		RelativeLayout.LayoutParams param;
		param = (RelativeLayout.LayoutParams) tqText.getLayoutParams();
		// A 0 dp margin converts to 0 px, so the text sits flush left and vertically centred.
		param.leftMargin = Utility.dpToPx(tqLogo, 0);
		param.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		tqText.setLayoutParams(param);

		tqText.setVisibility(View.GONE);
		tqTextPeriod.setVisibility(View.GONE);
		tqUp.setOnClickListener(relTrovaQuiClickListener);
	}

	private void setTQLoadingMode() {
		// Clicks are removed while loading so the banner cannot open TrovaQui mid-search. The
		// cancel button publishes SEARCHEVENT_OFF, which update turns back into default mode.
		mCategoryItem = null;
		if (isTablet()) {
			tqUp.setOnClickListener(null);
		}
		relTrovaQui.setOnClickListener(null);
		tqLogo.setVisibility(View.GONE);
		// If the layout has no up separator, the up arrow is hidden while loading.
		if (tqUpSeparator != null) {
			tqUp.setVisibility(View.VISIBLE);
			tqUpSeparator.setVisibility(View.VISIBLE);
		} else {
			tqUp.setVisibility(View.GONE);
		}
		tqProgress.setVisibility(View.VISIBLE);
		((RelativeLayout.LayoutParams) tqText.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		tqText.setText(getString(R.string.trovaqui_loading));
		tqText.setVisibility(View.VISIBLE);
		tqTextPeriod.setVisibility(View.GONE);
		tqCancel.setVisibility(View.VISIBLE);
		tqSeparator.setVisibility(View.VISIBLE);

		tqCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Watched.getInstance().notifyChange(WatchedStatus.SEARCHEVENT_OFF);
			}
		});
	}

	private void setTQLoadedMode(TrovaQuiItem category) {
		// category must be non-null; the only caller checks it. Storing it lets the click listener
		// pass it to TrovaQuiActivity.
		mCategoryItem = category;
		tqLogo.setVisibility(View.GONE);
		if (isTablet()) {
			tqUp.setVisibility(View.VISIBLE);
			tqUp.setOnClickListener(relTrovaQuiClickListener);
		} else {
			relTrovaQui.setOnClickListener(relTrovaQuiClickListener);
		}
		tqCancel.setVisibility(View.VISIBLE);
		if (tqUpSeparator != null) {
			tqUpSeparator.setVisibility(View.VISIBLE);
		}
		tqSeparator.setVisibility(View.VISIBLE);
		tqProgress.setVisibility(View.GONE);
		tqText.setVisibility(View.VISIBLE);

		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) tqText.getLayoutParams();
		// Leaves a 10 dp right margin beside the text.
		param.rightMargin = Utility.dpToPx(tqLogo, 10);

		String period = DateUtils.getFormattedPeriod(getActivity(), category.getWhenFrom(), category.getWhenTo());
		// A non-empty period is shown under the text. Clearing CENTER_VERTICAL with 0 stops the
		// text from centring vertically, which makes room for it.
		if (!period.equals("")) {
			tqTextPeriod.setText(period);
			tqTextPeriod.setVisibility(View.VISIBLE);
			param.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		}

		// metto l'html
		tqText.setText(Html.fromHtml(category.getText()));
		tqText.setLayoutParams(param);
	}
}
