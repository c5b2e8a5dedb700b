/*
 * Turns accelerometer and magnetometer readings into a compass bearing in degrees for the screen
 * as it is currently rotated. getInstance builds one shared object on the application context, and
 * registerListener starts the sensor events. Each onSensorChanged smooths the reading, takes the
 * azimuth from the rotation matrix, corrects it by the declination GpsManager holds and by the
 * display rotation, and hands it to the listener. The display offset is cached, so
 * onConfigurationChanged must run after a rotation.
 */
package it.seat.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;

import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.sensor.listener.CompassManagerListener;
import it.seat.utils.LowPassFilter;

public class CompassManager implements SensorEventListener{

	private static CompassManager _instance;
	private Context mContext;
	private SensorManager mSensorManager;
	private Sensor mAccelerometer, mMagnetometer;
	private CompassManagerListener mCompassListener;
	private WindowManager mWm;

	private float[] mGravity = new float[3];
	private float[] mGeomagnetic = new float[3];
	private float[] orientation = new float[3];
	/**
	 * This is the 4x4, 16-element form that getRotationMatrix accepts, and it is reused on every
	 * event.
	 */
	private float[] R = new float[16];
	private double mBearing;
	private int mDisplayRotation;

	public static CompassManager getInstance(Context context){
		if(_instance == null){
			_instance = new CompassManager(context.getApplicationContext());
		}
		return _instance;
	}

	private CompassManager(Context context){
		mContext = context;
		init();
	}

	/**
	 * Only drops the shared reference, so the next getInstance builds a fresh manager.
	 */
	public static void onDestroy(){
		_instance = null;
	}

	private void init(){
		mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
		mWm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		updateDisplayRotation();
	}

	public void setCompassManagerListener(CompassManagerListener listener){
		mCompassListener = listener;
	}

	public void registerListener(){
		mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void unregisterListener(){
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		try{
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				mGravity = LowPassFilter.filter(event.values,mGravity);
			else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				mGeomagnetic = LowPassFilter.filter(event.values,mGeomagnetic);
		}catch(Exception e){
			// A failed filter step skips this event entirely, and the off status is sent only
			// while a listener is set.
			if(mCompassListener != null)
				Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OFF);
			return;
		}

		SensorManager.getRotationMatrix(R, null, mGravity, mGeomagnetic);
		SensorManager.getOrientation(R, orientation);

		// Azimuth in radians, from -pi to pi, negated here so the degrees turn the other way.
		mBearing = orientation[0];
		mBearing = -Math.toDegrees(mBearing);

		// True north is the magnetic azimuth plus the declination, so on the negated value the
		// declination is subtracted.
		if(GpsManager.getInstance(mContext).getGmf() != null)
			mBearing = mBearing - GpsManager.getInstance(mContext).getGmf().getDeclination();
		// Example: an azimuth of 30 degrees becomes -30; with no declination and the display
		// turned one quarter, adding -90 gives -120, and the loop below then adds 360 to reach
		// 240.
		mBearing = mBearing + mDisplayRotation;
		// Adds 360 until the bearing is no longer negative.
		while(mBearing < 0)
			mBearing = mBearing + 360;

		if(mCompassListener != null)
			mCompassListener.onOrientationChange((float) mBearing);

	}

	public void onConfigurationChanged(){
		updateDisplayRotation();
	}

	@SuppressWarnings("deprecation")
	private void updateDisplayRotation(){
		// getRotation gives 0 to 3 quarter turns, so the offset is 0, -90, -180 or -270 degrees.
		mDisplayRotation = (mWm.getDefaultDisplay().getRotation())*-90;
	}
	
	/**
	 * Unlike the cached offset, this returns the raw rotation constant 0 to 3, or 0 when there is
	 * no window manager.
	 */
	public int getLastRotation(){
		return mWm != null ? mWm.getDefaultDisplay().getRotation() : 0;
	}
}
