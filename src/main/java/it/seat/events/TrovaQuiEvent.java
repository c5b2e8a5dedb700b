package it.seat.events;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;

import it.seat.Constants;
import it.seat.android.opengl.map.CameraUpdate;
import it.seat.android.opengl.map.CameraUpdateFactory;
import it.seat.android.opengl.map.SeatMap;
import it.seat.android.opengl.map.SeatMap.CancelableCallback;
import it.seat.android.opengl.map.model.BitmapDescriptor;
import it.seat.android.opengl.map.model.BitmapDescriptorFactory;
import it.seat.android.opengl.map.model.CameraPosition;
import it.seat.android.opengl.map.model.LatLng;
import it.seat.android.opengl.map.model.Marker;
import it.seat.android.opengl.map.model.MarkerOptions;
import it.seat.android.opengl.map.model.Utm;
import it.seat.android.opengl.map.model.UtmBounds;
import it.seat.android.opengl.map.utils.ProjectionConversion;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.map.MarkerSelected;
import it.seat.map.interfaces.enums.PointType;
import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.model.adapter.wrapper.SearchResultType;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.adapter.wrapper.TrovaQuiResultEvent;
import it.seat.model.geo.GeoUtils;
import it.seat.model.lbs.AddrCenter;
import it.seat.model.lbs.LBSRoot;
import it.seat.model.ppg.HasListOfPinnable;
import it.seat.model.ppg.POIResult;
import it.seat.model.ppg.PPGRoot;
import it.seat.model.ppg.TCSeekRoot;
import it.seat.model.reverse.RevGeoData;
import it.seat.model.tq.TrovaQuiSearch;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.HTTPListener;
import it.seat.sensor.GpsManager;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.DetailsActivity;
import it.seat.tuttocitta.ui.fragments.DetailsMainFragment;
import it.seat.utils.LangManager;
import it.seat.utils.Ln;
import it.seat.utils.PointsOnMap;
import it.seat.utils.PointsOnMap.PointGroupType;
import it.seat.utils.Statistics;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Searches points-of-interest and events for the selected 'trova qui' item and
 * shows them on the map.
 * <p>
 * When the search has an address, its location is first requested to LBS and
 * then the backend is queried for the points within the location boundary or
 * the visible map region. Moving the map repeats the search for the new
 * visible region.
 * <p>
 * Upon clicking on one of the found points the class navigates to the Details
 * page.
 */
public class TrovaQuiEvent implements Observer {

	private static final String TAG = TrovaQuiEvent.class.getName();

	private final Context mContext;
	private final SeatMap seatMap;
	private boolean mServiceOn;
	private CameraPosition mPrevSearchPosition;
	private TrovaQuiItem mLastSearchItem;
	private boolean mIsCentering;
	private boolean mIsFirstTime;
	private TrovaQuiSearch mPendingSearch;
	private HasListOfPinnable mLatestSearchResult;

	public TrovaQuiEvent(Context context, SeatMap seatMap) {
		this.seatMap = seatMap;
		this.mContext = context;
		mServiceOn = false;
		mLastSearchItem = null;
		mIsCentering = false;
		mIsFirstTime = false;
	}

	/**
	 * returns the TrovaQuiItem for the given PointType
	 * 
	 * @param searched
	 *            the point type to look for among the 'Eventi' items
	 * @return TrovaQuiItem, or null if none matches
	 */
	public static TrovaQuiItem searchTQEventForPointType(PointType searched) {
		// searched must not be null. The first match wins.
		for (TrovaQuiItem item: Constants.TQSECTION.get("Eventi")) {
			if (searched.equals(item.getPointType())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * returns the TrovaQuiItem for the given string id
	 * 
	 * @param id
	 *            the 'trova qui' cat item id
	 * @return TrovaQuiItem, or null if none matches
	 */
	public static TrovaQuiItem searchTQForID(String id){
		// All sections are scanned, and the first item with an equal id is returned. Every item's
		// id must not be null.
		for (String tqs : Constants.TQSECTION.keySet()) 
			for (TrovaQuiItem tqi : Constants.TQSECTION.get(tqs))
				if(tqi.getId().equals(id))
					return tqi;			

		return null;
		
	}
	
	@Override
	public void update(Observable observable, Object data) {
		// Only a WatchedWrapper is handled, and data must not be null.
		if (data.getClass().isAssignableFrom(WatchedWrapper.class)) {
			WatchedWrapper obj = (WatchedWrapper) data;
			WatchedStatus status = obj.getStatus();
			// switch change
			switch (status) {
				
				// search on
				case SEARCHEVENT_ON:
					// Notifying mutual exclusion
					Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OFF);
					// The current-position and weather features are switched off, since they
					// cannot run together with this search.
					Watched.getInstance().notifyChange(WatchedStatus.WEATHER_OFF);
					// stop pending search
					stopPendingSearch();
					// search on
					if (obj.getData() != null)
						handleSearchEventOn(obj);
					else {
						// Without data no request is made. The service is just marked on, so later
						// map moves search with the last item.
						Watched.getInstance().notifyChange(WatchedStatus.SEARCHEVENT_LOADING);
						mServiceOn = true;
						mIsFirstTime = false;
					}
					break;

				// search loaded
				case SEARCHEVENT_LOADED:
					// stop pending search
					stopPendingSearch();
					break;

				case REMOVE_ALL_POINTS:
					PointsOnMap.INSTANCE.closeInfoWindows(PointGroupType.FIND_HERE);
					break;

				// map changed
				case MAP_CHANGED:
					// A move triggers a new search only when no search is pending, the service is
					// on, an item is known, the camera is not being moved by this class, the first
					// response has arrived, and the camera really moved. The position is stored
					// before searching so the next change is compared with it.
					if ((mPendingSearch == null) && mServiceOn && (mLastSearchItem != null) && !mIsCentering
							&& !mIsFirstTime && isCameraPositionChanged()) {
						this.mPrevSearchPosition = this.seatMap.getCameraPosition();
						// notify loading
						Watched.getInstance().notifyChange(WatchedStatus.SEARCHEVENT_LOADING);
						searchForBounds(mLastSearchItem);
					}
					break;

				// map clicked
				case MAP_CLICKED:
					if ((mServiceOn) && (mLastSearchItem != null) && !mIsCentering) {
						PointsOnMap.INSTANCE.closeInfoWindows(PointGroupType.FIND_HERE);
					}
					break;
				
				// search off
				case SEARCHEVENT_OFF:
					// stop pending search
					stopPendingSearch();
					// remove sm points
					if (mLastSearchItem != null) {
						// Points are removed only when a search item was set.
						PointsOnMap.INSTANCE.removePoints(PointGroupType.FIND_HERE);
					}
					// null prev position
					this.mLatestSearchResult = null;
					mPrevSearchPosition = null;
					// set service off
					mServiceOn = false;
					// reset last search item
					mLastSearchItem = null;
					// reset first time boolean
					mIsFirstTime = false;
					break;

				// poi item clicked
				case POI_ITEM_CLICKED:
					// A list click has no marker, so null is passed.
					if ((obj.getData() != null) && (POIResult.class.isAssignableFrom(obj.getData().getClass())))
						handlePOIClick(null, (POIResult) obj.getData());
					break;

				// map pin clicked
				case INFO_WINDOW_CLICKED:
					if (obj.getData() != null) {
						handleInfoWindowClicked(obj);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * stops pending search. does not notify loaded
	 */
	private void stopPendingSearch() {
		// Only a search with a listener is cancelled and cleared. A pending search without a
		// listener stays set.
		if ((mPendingSearch != null) && (mPendingSearch.getHttpListener() != null)) {
			mPendingSearch.getHttpListener().cancel();
			mPendingSearch = null;
		}
	}

	/**
	 * handles search event on
	 * 
	 * @param obj
	 */
	private void handleSearchEventOn(WatchedWrapper obj) {
		if (TrovaQuiSearch.class.isAssignableFrom(obj.getData().getClass())) {

			// retrieves pending search
			mPendingSearch = (TrovaQuiSearch) obj.getData();

			// checks if address is filled
			if (!TextUtils.isEmpty(mPendingSearch.getAddress()) && (mPendingSearch.getCoords() == null)) {

				// set last search item
				mLastSearchItem = mPendingSearch.getSearchedItem();

				// creates a new http listener
				mPendingSearch.setHttpListener(new HTTPListener<LBSRoot>() {
					@Override
					public void onSuccess(LBSRoot response) {
						// checks if not canceled
						if (!isCanceled()) {
							// sets response as coords
							mPendingSearch.setLbs(response);
							// center map
							Watched.getInstance().notifyChange(
									new WatchedWrapper(WatchedStatus.MAP_SET_CENTER, response));
							// launch first search
							launchFirstSearch(mPendingSearch);
						}
					}

					@Override
					public void onException(Exception e) {
						super.onException(e);
						// Clearing the pending search lets MAP_CHANGED searches run again, because
						// they require mPendingSearch to be null.
						mPendingSearch = null;
					}

					@Override
					public void onHttpError(int index) {
						super.onHttpError(index);
						mPendingSearch = null;
					}
				});

				// requests coords
				NetworkService.getInstance().addLBSKey(mPendingSearch.getAddress(), mPendingSearch.getHttpListener());
			} else {
				// launch first search
				launchFirstSearch(mPendingSearch);
			}
		}
	}

	/**
	 * launch first search
	 * 
	 * @param search
	 */
	private void launchFirstSearch(TrovaQuiSearch search) {

		// A detail search runs only when the coordinates carry an address center. Either way the
		// pending search is cleared afterwards.
		if (search.isDetailSearch()){
			if(search.getCoords() != null && search.getCoords().getAddressCenter() != null)
				searchSingleEvent(search);
		}else{
			UtmBounds bound = null;
			LBSRoot cds = search.getCoords();
			// The box comes from the LBS address bound when there is one; otherwise the visible
			// map region is used.
			if (cds != null && cds.getAddressCenter()!= null && cds.getAddressCenter().getBound() != null)
				bound = GeoUtils.toUtmBounds(cds.getAddressCenter().getBound());
			else
				bound = this.seatMap.getProjection().getVisibleRegion().utmBounds;
			
			// launches search
			launchFirstSearch(search.getSearchedItem(), bound);
		}
		
		// reset pending search
		mPendingSearch = null;
	}

	/**
	 * launch first search
	 * 
	 * @param trovaQuiItem
	 * @param bounds
	 */
	private void launchFirstSearch(TrovaQuiItem trovaQuiItem, UtmBounds bounds) {
		// the item must have a point type
		trovaQuiItem.getPointType().ordinal();

		// notify loading
		Watched.getInstance().notifyChange(WatchedStatus.SEARCHEVENT_LOADING);
		// set flag
		mServiceOn = true;
		// mIsFirstTime stays true until the first bound response arrives. Meanwhile map changes do
		// not search, statistics are sent, and an empty result is retried around the center.
		mIsFirstTime = true;
		// set last search item
		mLastSearchItem = trovaQuiItem;
		// set cameraposition
		this.mPrevSearchPosition = this.seatMap.getCameraPosition();
		// searching points
		searchForBounds(bounds, trovaQuiItem);
	}
	
	private void searchSingleEvent(TrovaQuiSearch search) {
		// notify loading
		Watched.getInstance().notifyChange(WatchedStatus.SEARCHEVENT_LOADING);
		// set flag
		mServiceOn = true;
		mIsFirstTime = true;

		// set last search item
		mLastSearchItem = search.getSearchedItem();
		// set cameraposition
		this.mPrevSearchPosition = this.seatMap.getCameraPosition();

		// get the event position from the search.
		AddrCenter center = search.getCoords().getAddressCenter();
		// autoOpenPoi is true here, so the first result's name replaces the text of the last
		// search item.
		HTTPListener<TCSeekRoot> listener = this.getHttpListenerForCenter(false, TCSeekRoot.class, null , true);
		NetworkService.getInstance().addMDREvents(new RevGeoData(center.getCity(), center.getProvince(), "", center.getLat(), center.getLon()), mLastSearchItem.getText(), mLastSearchItem.getWhenFrom(), mLastSearchItem.getWhenTo(), LangManager.getInstance().getLang(), listener);
	}

	/**
	 * verifies if map has been changed
	 * 
	 * @return
	 */
	private boolean isCameraPositionChanged() {
		// gets actual camera position
		CameraPosition actualPos = this.seatMap.getCameraPosition();
		// return flag
		return ((mPrevSearchPosition == null)
				|| (Math.abs(actualPos.target.easting - mPrevSearchPosition.target.easting) > 1)
				|| (Math.abs(actualPos.target.northing - mPrevSearchPosition.target.northing) > 1)
				|| (actualPos.tilt != mPrevSearchPosition.tilt) 
				|| (actualPos.zoom != mPrevSearchPosition.zoom));
	}

	/**
	 * handles info window click
	 * 
	 * @param obj
	 */
	private void handleInfoWindowClicked(WatchedWrapper obj) {
		Marker marker = null;
		PointGroupType tc = null;
		Object poi = null;
		// checks object type
		if (obj.getData() instanceof Marker) {
			marker = (Marker) obj.getData();
			// gets
			tc = PointsOnMap.INSTANCE.getMarkerType(marker);
			// Only markers of the FIND_HERE group open the details.
			if ((tc != null) && (tc == PointGroupType.FIND_HERE)) {
				poi = PointsOnMap.INSTANCE.getMarkerData(marker);
			}
		} else if (obj.getData() instanceof MarkerSelected) {
			// Get the category for this marker
			MarkerSelected markerSel = (MarkerSelected) obj.getData();
			// gets
			tc = PointsOnMap.INSTANCE.getMarkerType(markerSel.getMarker());
			// set data
			marker = markerSel.getMarker();
			// checks if marker goes with current category
			if (markerSel.getSelection().getPointType() != null && (tc == PointGroupType.FIND_HERE)) {
				// The selection is used only when it has a point type and its marker belongs to
				// FIND_HERE.
				poi = markerSel.getSelection();
			}
		}

		// Only a POIResult opens the details page.
		if ((poi != null) && (POIResult.class.isAssignableFrom(poi.getClass()))) {
			handlePOIClick(marker, (POIResult) poi);
		}
	}

	/**
	 * handle POI item click
	 * 
	 * @param marker
	 * @param poi
	 */
	private void handlePOIClick(Marker marker, POIResult poi) {
		// Only the 'Eventi' items are searched. The matching item is a shared entry of Constants,
		// and it receives the date range of the last search. mLastSearchItem must not be null
		// here.
		TrovaQuiItem tq = poi.getPointType() == null ? null : TrovaQuiEvent.searchTQEventForPointType(poi.getPointType());
		// when no item matches the point type, or the POI has none, the last searched item is used
		if (tq != null) {
			tq.setWhenFrom(mLastSearchItem.getWhenFrom());
			tq.setWhenTo(mLastSearchItem.getWhenTo());
		} else {
			tq = mLastSearchItem;
		}

		// start activity
		startPoiActivity(mContext, marker, poi, tq);
	}

	/**
	 * launch activity when user click an item from list
	 * 
	 * @param marker
	 * @param poiHit
	 * @param categorySelected
	 */
	public static void startPoiActivity(Context context, Marker marker, POIResult poiHit, TrovaQuiItem categorySelected) {
		// hide window
		if (marker != null) {
			// The info window is hidden before leaving the map.
			marker.hideInfoWindow();
		}
		// Details item requested, open activity
		Intent i = new Intent(context, DetailsActivity.class);
		i.putExtra("extra_fragment_class", new FragmentIntent(DetailsMainFragment.class));
		i.putExtra("extra_trovaqui_catselected", categorySelected);
		i.putExtra("extra_fragment_addtobackstack", true);
		// Events and other points use different extras and statistics calls.
		if (poiHit.isEvent()) {
			Statistics.getInstance().sendStatEventDetail(categorySelected);
			i.putExtra("extra_details_event_content", poiHit);
		} else {
			Statistics.getInstance().sendStatPoiDetail(poiHit.getEngineType(), "SCHEDA_LISTATO", null); 
			i.putExtra("extra_details_content", poiHit);
		}
		// starts activity
		context.startActivity(i);
	}

	/**
	 * searching items for specified TQ item
	 * 
	 * @param item
	 */
	private void searchForBounds(TrovaQuiItem item) {
		searchForBounds(this.seatMap.getProjection().getVisibleRegion().utmBounds, item);
	}

	/**
	 * searching items for specified TQ item
	 * 
	 * @param item
	 */
	private void searchForBounds(UtmBounds bounds, TrovaQuiItem item) {
		Ln.d("%s searchForBounds %s", TAG, mIsFirstTime);
		
		// retrieves bounce from velocity
		int bounce = GpsManager.getInstance(mContext).getBounceFromVelocity();

		// get viewport coordinates
		LatLng mapCenter = ProjectionConversion.UTMtoLL(bounds.getCenter());

		// The south-west and north-east corners of the bounds are sent together as the search
		// box.
		LatLng southWest = ProjectionConversion.UTMtoLL(bounds.southwest);
		LatLng northEast = ProjectionConversion.UTMtoLL(bounds.northeast);

		boolean grouped = needsByGridResult();
		if(item.isEvent()) {
			HTTPListener<TCSeekRoot> listener = getHttpListenerForBound(item, TCSeekRoot.class, mapCenter);
			// Statistics are sent only for the first search of an item.
			if(mIsFirstTime) Statistics.getInstance().sendStatTrovaQui(item, GpsManager.getInstance(mContext).getReverseString(true), item.getWhenFrom(), item.getWhenTo(), "TNET", null);
			NetworkService.getInstance().addMDREvents(southWest, northEast, item.getId(), item.getWhenFrom(), item.getWhenTo(),
					bounce, listener, grouped, 0, "", Constants.SortByValues.distance);
		} else {
			HTTPListener<PPGRoot> listener = getHttpListenerForBound(item, PPGRoot.class, mapCenter);
			if(mIsFirstTime) Statistics.getInstance().sendStatTrovaQui(item, GpsManager.getInstance(mContext).getReverseString(true), null, null, "PG", null);
			NetworkService.getInstance().addPGBound(southWest, northEast, item, bounce, listener, grouped);
		}
	}
	
	

	/**
	 * gets backend callback for searches by bounds
	 * 
	 * @return
	 */
	private <T extends HasListOfPinnable> HTTPListener<T> getHttpListenerForBound(final TrovaQuiItem item, Class<T> clazz, final LatLng mapCenter) {
		return new HTTPListener<T>() {

			@Override
			public void onSuccess(T content) {
				// checks if currently running
				if (mServiceOn) {

					// mIsFirstTime is reset after every success or error, even when the service is
					// off.
					Ln.d("%s searchForBounds listener %s", TAG, mIsFirstTime);

					// On the first search, an empty result is retried around the center with
					// setCenter true, so the camera fits what is found. On later searches the
					// points are cleared and the result is still reported as OK.
					if ((content.getClusteredResults() != null) && (content.getClusteredResults().size() > 0)) {
						//update latest search
						mLatestSearchResult = content;
						// add points to map
						addPointsToMap(content.getClusteredResults(), false, mapCenter, false);
					} else {
						// on the first search, retry around the center
						if (mIsFirstTime) {
							searchCenter(item, true, mapCenter);
						} else {
							// notify no fixed point
							mLatestSearchResult = null;
							// removing points from list
							PointsOnMap.INSTANCE.removePoints(PointGroupType.FIND_HERE);
							// notify search loaded
							Watched.getInstance().notifyChange(
									new WatchedWrapper(WatchedStatus.SEARCHEVENT_LOADED, new TrovaQuiResultEvent(
											mLastSearchItem, SearchResultType.OK)));

						}
					}
				}
				// resetting flag
				mIsFirstTime = false;
			}

			@Override
			public void onHttpError(int errNo) {
				super.onHttpError(errNo);
				// checks if service is on
				if (mServiceOn) {
					// The error is posted to the main looper, so observers get the notification on
					// the main thread.
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// notify search loaded
							Watched.getInstance().notifyChange(
									new WatchedWrapper(WatchedStatus.SEARCHEVENT_LOADED, new TrovaQuiResultEvent(
											mLastSearchItem, SearchResultType.EXCEPTION)));
						}
					});
				}
				// resetting flag
				mIsFirstTime = false;
			}

			@Override
			public void onException(Exception e) {
				super.onException(e);
				// Exceptions are reported like an HTTP error with code 0.
				onHttpError(0);
			}
		};
	}

	private void searchCenter(TrovaQuiItem item, boolean setCenter, LatLng mapCenter) {
		boolean grouped = needsByGridResult();
		
		if(item.isEvent()){
			HTTPListener<TCSeekRoot> listener = getHttpListenerForCenter(setCenter, TCSeekRoot.class, mapCenter, false);
			NetworkService.getInstance().addMDREvents(
				mapCenter, item.getId(), item.getWhenFrom(), item.getWhenTo(), 10,
				listener, LangManager.getInstance().getLang(), grouped);
		}
		else{
			HTTPListener<PPGRoot> listener = getHttpListenerForCenter(setCenter, PPGRoot.class, mapCenter, false);
			NetworkService.getInstance().addPGGeo(
				mapCenter, item, 10, listener, grouped);
		}
	}
	

	/**
	 * Below zoom 16, for example at zoom 15, results are requested grouped by grid.
	 */
	private boolean needsByGridResult() {
		// below zoom 16 the results are requested grouped by grid
		return (this.seatMap.getCameraPosition().zoom < 16);
	}

	/**
	 * gets backend callback for searches around a center
	 * 
	 * @return
	 */
	private <T extends HasListOfPinnable> HTTPListener<T> getHttpListenerForCenter(final boolean setCenter, Class<T> clazz, final LatLng mapCenter, final boolean autoOpenPoi) {
		// Unlike the bound listener, this one reads getResults(), reports an empty list as
		// NO_DATA_FOUND, and leaves mIsFirstTime unchanged.
		return new HTTPListener<T>() {

			@Override
			public void onSuccess(T content) {
				// checks if currently running
				if (mServiceOn) {
					// checks if returned list is not empty
					if ((content.getResults() != null) && (content.getResults().size() > 0)) {
						//update latest search
						mLatestSearchResult = content;
						// This replaces the text of the shared last search item, which is also
						// used in later notifications and saved state.
						if(autoOpenPoi)
							// changing last search item if I've to open the POI from item search
							mLastSearchItem.setText(content.getResults().get(0).getName());
						// add points to map
						addPointsToMap(content.getResults(), setCenter, mapCenter, autoOpenPoi);
					} else {
						//update latest search
						mLatestSearchResult = null;
						// removing points from list
						PointsOnMap.INSTANCE.removePoints(PointGroupType.FIND_HERE);
						// notify search loaded
						Watched.getInstance().notifyChange(
								new WatchedWrapper(WatchedStatus.SEARCHEVENT_LOADED, new TrovaQuiResultEvent(
										mLastSearchItem, SearchResultType.NO_DATA_FOUND)));
					}
				}
			}

			@Override
			public void onHttpError(int errNo) {
				super.onHttpError(errNo);
				// checks if service is on
				if (mServiceOn) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							// notify search loaded
							Watched.getInstance().notifyChange(
									new WatchedWrapper(WatchedStatus.SEARCHEVENT_LOADED, new TrovaQuiResultEvent(
											mLastSearchItem, SearchResultType.EXCEPTION)));
						}
					});
				}
			}

			@Override
			public void onException(Exception e) {
				super.onException(e);
				onHttpError(0);
			}
		};
	}

	/**
	 * adds points to map parsing response
	 * 
	 * @param list
	 */
	private void addPointsToMap(final List<? extends POIResult> list, final boolean setCenter, final LatLng mapCenter, final boolean autoOpenPoi) {

		// Markers are updated mark-and-sweep: every FIND_HERE marker is marked for removal,
		// checkIfAlreadyPresent() retains those that match a new result, and the finally block
		// removes the rest. Unchanged markers stay on the map, and when the service is off all of
		// them are removed.
		PointsOnMap.INSTANCE.markForRemoval(PointGroupType.FIND_HERE);

		try {
			// checks if service is on
			if (mServiceOn) {
				// variables
				MarkerOptions opts;
				BitmapDescriptor icon;
				Marker m;
				Utm coords;
				// builder
				UtmBounds.Builder builder = UtmBounds.builder();

				// The search center is included so the fitted camera also covers it. Every point
				// here is projected in UTM zone 32.
				if (mapCenter != null) {
					coords = ProjectionConversion.LLtoUTM(mapCenter, 32);
					builder.include(coords);
				}
				Integer resource;
				// adds markers
				for (POIResult item : list) {

					// The marker color depends on the point type, and the blue marker is used when
					// no color is mapped.
					resource = Constants.pointType2Hue.get(item.getPointType());

					if (resource == null)
						resource = R.drawable.sm_marker_blue;

					icon = BitmapDescriptorFactory.fromResource(resource);

					// creates a new marker
					coords = ProjectionConversion.LLtoUTM(new LatLng(item.getLat(), item.getLon()),
							32);

					String address = GeoUtils.getFullAddress(mContext, item);

					opts = new MarkerOptions().position(coords).icon(icon).infoWindowAnchor(0.5F, 1.0F)
							.title(item.getName()).snippet(address);

					// checks if it was previously set
					if (!checkIfAlreadyPresent(opts, item)) {
						// add marker performing action
						m = seatMap.addMarker(opts);

						// registers the marker with its poi
						PointsOnMap.INSTANCE.addPoint(PointGroupType.FIND_HERE, m, item);
					}

					// adds coords into bounds
					builder.include(coords);
				}

				// While centering, mIsCentering blocks MAP_CHANGED and MAP_CLICKED, so this camera
				// move cannot start another search. Both onFinish and onCancel call mapCentered(),
				// so the flag is always reset and SEARCHEVENT_LOADED is always sent.
				if (setCenter) {
					// map is being centered
					mIsCentering = true;
					// resize map
					CameraUpdate cameraUpdate = CameraUpdateFactory.newUtmBounds(builder.build(), mContext
							.getResources().getDimensionPixelSize(R.dimen.tc_points_padding));

					seatMap.moveCamera(cameraUpdate, new CancelableCallback() {

						@Override
						public void onFinish() {
							// map has been centered
							mapCentered();
						}

						@Override
						public void onCancel() {
							// map has been centered
							mapCentered();
						}
					});
				} else {
					Watched.getInstance().notifyChange(
							new WatchedWrapper(WatchedStatus.SEARCHEVENT_LOADED, new TrovaQuiResultEvent(
									mLastSearchItem, SearchResultType.OK, autoOpenPoi)));
				}
			}
		} finally {
			PointsOnMap.INSTANCE.removeMarkedPoints();
		}
	}

	/**
	 * fire event when map has been centered
	 */
	private void mapCentered() {
		// notify loaded
		Watched.getInstance().notifyChange(
				new WatchedWrapper(WatchedStatus.SEARCHEVENT_LOADED, new TrovaQuiResultEvent(mLastSearchItem,
						SearchResultType.OK)));

		// reset flag
		mIsCentering = false;
	}

	/**
	 * verifies if current marker is already present into map
	 * 
	 * @param tmp
	 * @param fixedpoi
	 * @return
	 */
	private boolean checkIfAlreadyPresent(MarkerOptions tmp, POIResult fixedpoi) {

		// A marker matches when position, title and snippet are equal and either the aggregated
		// children are equal or both are null with the same group size. Every match is retained,
		// and the existing markers' title and snippet must not be null.
		boolean ret = false;

		List<Marker> points = PointsOnMap.INSTANCE.getPoints(PointGroupType.FIND_HERE);
		// iterates for each marker
		for (Marker m : points) {
			// compares lat,lon and name

			if (m.getPosition().equals(tmp.getPosition()) && m.getTitle().equals(tmp.getTitle())
					&& m.getSnippet().equals(tmp.getSnippet())) {
				POIResult current = (POIResult) PointsOnMap.INSTANCE.getMarkerData(m);
				if (current != null
						&& ((fixedpoi.getAggregatedChildren() != null
								&& fixedpoi.getAggregatedChildren().equals(current.getAggregatedChildren())) || (current
								.getAggregatedChildren() == null && fixedpoi.getAggregatedChildren() == null && fixedpoi
								.getGroupsize() == current.getGroupsize()))) {

					// adds marker to retain one
					PointsOnMap.INSTANCE.markForRetain(m);

					// set flag
					ret = true;
				}
			}
		}

		return ret;
	}

	// -------------------------
	// MANAGE ORIENTATION CHANGE
	// -------------------------
	public Parcelable onSaveInstanceState() {
		// Returns null when the service is off or no item was searched.
		Bundle bundle = null;
		if(mServiceOn && mLastSearchItem != null){
			bundle = new Bundle();
			bundle.putSerializable("extra_trovaqui_catselected", mLastSearchItem);
			// The latest result may be null when the last search found nothing.
			bundle.putParcelable("extra_trovaqui_lastsearch_result", mLatestSearchResult);
		}
		return bundle;
	}
	
	public void onRestoreInstanceState(Bundle saved) {
		if (saved != null) {
			// Without a saved result the search is run again.
			HasListOfPinnable tmpResult = saved.getParcelable("extra_trovaqui_lastsearch_result");
			mLastSearchItem = (TrovaQuiItem) saved.getSerializable("extra_trovaqui_catselected");
			if(mLastSearchItem != null){
				if(tmpResult == null){
					Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.SEARCHEVENT_ON, new TrovaQuiSearch(mLastSearchItem)));
				}else{
					// The saved result is drawn from getResults(), not from its clustered results.
					if(tmpResult.getResults() != null){
						// Otherwise the saved points are redrawn without a new request or
						// recentering. A SEARCHEVENT_ON without data only turns the service on.
						Watched.getInstance().notifyChange(WatchedStatus.SEARCHEVENT_ON);
						addPointsToMap(tmpResult.getResults(), false, null, false);
					}
				}
			}
		}
	}

	/**
	 * The handler runs on the main looper and is used to deliver error notifications.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
}
