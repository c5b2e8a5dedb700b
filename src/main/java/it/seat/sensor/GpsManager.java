/*
 * Keeps the app's current location, taken from the location providers or, when none is usable,
 * from a fixed map center. One shared instance registers for continuous updates through
 * requestUpdate, and for a single update whenever getLastBestLocation finds no fresh, accurate
 * fix. Every fix goes through onLocationChanged, which checks the map bounds, computes the
 * geomagnetic field CompassManager reads, starts reverse geocoding and announces the result
 * through Watched. Provider changes tear down and re-request updates, while checkLocationServiceOn
 * reports the provider state and then publishes the last good fix.
 */
package it.seat.sensor;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import it.seat.Constants;
import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.model.geo.GeoUtils;
import it.seat.model.reverse.RevGeoData;
import it.seat.model.reverse.ReverseRoot;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.HTTPListener;
import it.seat.tuttocitta.R;
import it.seat.utils.Ln;

import java.util.List;

public class GpsManager implements LocationListener {

	private static GpsManager _instance;
	public static String PROVIDER_MANUAL = "manual";

	private Context mContext;
	private LocationManager mLocationManager;

	private Location mLocation;
	private GeomagneticField mGmf = null;
	private RevGeoData mReverse;

	private String mProvider;
	private Criteria mCriteria;
	/**
	 * Index 0 is read as longitude and index 1 as latitude.
	 */
	private static final double[] sMapCenter = Constants.MAP_CENTER;

	private GpsManager(Context context){
		mContext = context;
		mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		mReverse = null;

		mProvider = "";
		mCriteria = new Criteria();
		mCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
		mProvider = mLocationManager.getBestProvider(mCriteria, true); //da gestire il caso in cui sia null

	}

	public static GpsManager getInstance(Context context){
		if(_instance == null){
			_instance = new GpsManager(context.getApplicationContext());
		}
		return _instance;
	}

	public static void onDestroy(){
		_instance = null;
	}

	private void init(){

		// Accepts a fix no older than five minutes (300000 ms), aiming at 50 m accuracy, and
		// publishes it only when one exists.
		Location loc = getLastBestLocation(50,System.currentTimeMillis()-1000*60*5);
		if(loc != null)
			onLocationChanged(loc);
	}

	private void manualLocation(){
		Location loc = getManualLocation();
		onLocationChanged(loc);
	}

	public Location getManualLocation(){
		// A manual fix keeps the Location defaults, so its time is 0 and it has no accuracy.
		Location loc = new Location(PROVIDER_MANUAL);
		loc.setLongitude(sMapCenter[0]);
		loc.setLatitude(sMapCenter[1]);
		return loc;
	}

	public Location getLocation(){
		// Overwrites the stored fix without updating the field, the reverse address or the
		// listeners, and may start a single update.
		mLocation = getLastBestLocation(50,System.currentTimeMillis()-1000*60*5);

		return mLocation;
	}

	public void requestUpdate(){
		// The shared criteria stay set to fine accuracy after this, which also affects later
		// single updates.
		mCriteria.setAccuracy(Criteria.ACCURACY_FINE);
		mProvider = mLocationManager.getBestProvider(mCriteria, true);

		if(mProvider == null){
			// With no enabled provider, the map center is published as if it were a real fix.
			manualLocation();
		}else{
			Ln.d("init Request Updated (%s %d)", mProvider, mCriteria.getAccuracy());
			// Updates arrive at most every 5000 ms and only after moving at least 1 m.
			mLocationManager.requestLocationUpdates(mProvider, 5000, 1, this);
		}
	}

	public void removeUpdate(){
		mLocationManager.removeUpdates(this);
		// Both listeners are removed, so a pending single update is dropped too.
		mLocationManager.removeUpdates(mSingleUpdateListener);
	}

	/**
	 * Takes the single updates: a listener registered again replaces its earlier request, so the
	 * single update must not use this one, or the continuous updates stop after one fix.
	 */
	private final LocationListener mSingleUpdateListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location loc) {
			GpsManager.this.onLocationChanged(loc);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onLocationChanged(Location loc) {
		// refreshReverse runs before mLocation is replaced, so it compares the new fix with the
		// previous one.
		if(isInMapBoundaries(loc)){
			mGmf = new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(), (float) loc.getAltitude(), System.currentTimeMillis());
			refreshReverse(loc);
			mLocation = loc;
			Ln.d("NEW LOCATION (%f,%f) inMapBoundaries",mLocation.getLongitude(),mLocation.getLatitude());
			Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.LOCCURPOS_CHANGED,loc));
		}else{
			// Out of bounds, the reverse address is cleared, but the last geomagnetic field stays
			// for the compass.
			mLocation = loc;
			mReverse = null;
			Ln.d("NEW LOCATION (%f,%f) outMapBoundaries",mLocation.getLongitude(),mLocation.getLatitude());
			Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OUTOFBOUNDS);
		}
	}

	/**
	 * Each row is read as minimum longitude, minimum latitude, maximum longitude, maximum
	 * latitude, with inclusive edges. The first matching row wins, and an empty table gives false.
	 */
	public boolean isInMapBoundaries(Location loc){
		final double[][] limitBounds = Constants.MAP_LIMIT_BOUNDS;
		
		int i=0;
		for(double[] bounds : limitBounds){
			if(loc.getLongitude() >= bounds[0] && loc.getLatitude() >= bounds[1] && loc.getLongitude() <= bounds[2] && loc.getLatitude() <= bounds[3]) {
				Ln.d("isInMapBoundaries: %d (%f,%f)",i,loc.getLongitude(),loc.getLatitude());
				return true;
			}
			i++;
		}

		return false;
	}

	public boolean isLocationInMapBoundaries(){
		Location loc = getLastBestLocation(50,System.currentTimeMillis()-1000*60*5);
		// With no fix known at all, this answers true.
		return loc == null || isInMapBoundaries(loc);
	}

	public GeomagneticField getGmf(){
		return mGmf;
	}


	@Override
	public void onProviderDisabled(String provider) {
		Ln.d("onProviderDisabled = %s",provider);
		// Restarts with the best remaining provider, and falls back to the map center only when no
		// fix has ever been stored.
		removeUpdate();
		requestUpdate();
		if(mLocation == null)
			manualLocation();
		checkLocationServiceOn();
	}

	@Override
	public void onProviderEnabled(String provider) {
		Ln.d("onProviderEnabled = %s",provider);
		removeUpdate();
		requestUpdate();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Ln.d("onStatusChanged = %s, %d",provider,status);
		// Any status other than available restarts the updates on the best provider.
		if(status != LocationProvider.AVAILABLE){
			removeUpdate();
			requestUpdate();
		}
	}

	public int getBounceFromVelocity(){
		Location loc = getLocation();
		int bounceTime;
		if(loc == null)
			bounceTime = 0;
		else{
			// Speed is in m/s. Example: 10 m/s is 36 km/h, which falls in the middle band and
			// gives 20000. A fix without speed reads 0 and gives 800, and 100 km/h or more gives
			// 5000.
			float velocity = loc.getSpeed()*3.6f; //velocity in km/h
			if(velocity <= 5)
				bounceTime = 800;
			else if(velocity < 100)
				bounceTime = 20000;
			else
				bounceTime = 5000;
		}
		return bounceTime;
	}

	public RevGeoData getReverse(){
		return mReverse;
	}

	public String getReverseString(boolean withCity){
		if(mReverse == null)
			return mLocation == null ? "" : mContext.getString(R.string.common_data_notfound);

		return withCity ? GeoUtils.getFullAddress(mContext, mReverse) : GeoUtils.getTopoAddress(mContext,null,mReverse);
	}

	public void setBatteryLow(){
		// The power setting takes effect at the next getBestProvider call or single update that
		// uses these criteria.
		mCriteria.setPowerRequirement(Criteria.POWER_LOW);
	}

	public void setBatteryHigh(){
		mCriteria.setPowerRequirement(Criteria.POWER_HIGH);
	}


	public void refreshReverse(final Location loc){
		// Requests a new address when none is held, or when the new fix is at least 5 m from the
		// stored one or more than 5000 ms newer. Example: with an address held, a fix 3 m away and
		// 2 s newer sends nothing.
		if(mReverse == null || (loc != null && (mLocation == null || !(loc.distanceTo(mLocation) < 5f) || loc.getTime()-mLocation.getTime() > 5000))){
			NetworkService.getInstance().addReverse(loc.getLongitude(), loc.getLatitude(), new HTTPListener<ReverseRoot>(){
				@Override
				public void onSuccess(ReverseRoot reverse){
					// A missing result, or one without city or province, counts as no address. The
					// update is announced either way, while HTTP failures use only the logging
					// defaults and leave mReverse as it was.
					if(reverse == null || reverse.getMainRevGeoData() == null){
						mReverse = null;
					}else{
						RevGeoData geo = reverse.getMainRevGeoData();
						mReverse = (geo.getCity() == null || geo.getProvince() == null) ? null : geo;
					}
					Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.LOCCURPOS_REVERSE_UPDATED,loc));
			}});
		}
	}

	/**
	 * @param minDistance in metri, se la location è piu precisa va bene
	 * @param minTime in millis, se la location è dopo quel millis è valida
	 * @return la migliore location disponibile, o null
	 */
	public Location getLastBestLocation(int minDistance, long minTime) {
		// Starts from the stored fix. A fresh one is replaced only by a more accurate fresh fix; a
		// stale one, the manual location included (time 0), counts as stale, so any fresh fix or a
		// newer stale one replaces it.
		Location bestResult = mLocation;
		// A stale starting fix gets maximum accuracy so that any fresh fix beats it.
		float bestAccuracy = bestResult == null || bestResult.getTime() <= minTime ? Float.MAX_VALUE : bestResult.getAccuracy();
		long bestTime = bestResult == null ? Long.MIN_VALUE : bestResult.getTime();

		List<String> matchingProviders = mLocationManager.getProviders(true);
		for (String provider : matchingProviders) {
			Location location = mLocationManager.getLastKnownLocation(provider);
			if (location != null) {
				float accuracy = location.getAccuracy();
				long time = location.getTime();
				if (time > minTime && accuracy < bestAccuracy) {
					bestResult = location;
					bestAccuracy = accuracy;
					bestTime = time;
				}else if (time < minTime && bestAccuracy == Float.MAX_VALUE && time > bestTime) {
					bestResult = location;
					bestTime = time;
				}
			}
		}

		// If the best result is beyond the allowed time limit, or the accuracy of the
		// best result is wider than the acceptable maximum distance, request a single update.
		if (bestTime < minTime || bestAccuracy > minDistance) {
			try{
				// The reply reaches the separate single-update listener on the main looper, and a
				// failure here is only logged.
				mLocationManager.requestSingleUpdate(mCriteria, mSingleUpdateListener, Looper.getMainLooper());
			}catch(Exception e){
				Ln.e(e);
			}
		}

		return bestResult;
	}

	/**
	 * @return la location è possibile prenderla?
	 */
	public boolean checkLocationServiceOn(){
		List<String> tmpProvider = mLocationManager.getProviders(true);
		boolean isOk = true;
		// GPS without network reports partial but still returns true. Network alone sends no
		// status.
		if(tmpProvider != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			Watched.getInstance().notifyChange(WatchedStatus.GPS_PARTIAL);
		}else if(tmpProvider == null || (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))){
			Watched.getInstance().notifyChange(WatchedStatus.GPS_NO_PROVIDER);
			isOk = false;
		}
		// Runs in every case, so each check also tries to publish the last good fix.
		init();
		return isOk;
	}

}
