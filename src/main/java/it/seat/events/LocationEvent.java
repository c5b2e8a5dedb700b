/*
 * Drives the map camera and GPS marker from location status changes that arrive through update()
 * as an Observer. Each WatchedStatus becomes a mode (following the current position north-up,
 * compass, out of bounds, off), a zoom step, a centering request or a tap on the GPS marker. Mode
 * methods do not move the camera directly: they write target, zoom, tilt and bearing into the
 * shared CameraModel's FutureCameraMovement and set isDirty. mAnimationHandler then turns a dirty
 * model into one moveCamera call, either on the 20 ms schedule started by modeOn or by a direct
 * run. Button icon and reverse-text changes are posted to a main-looper Handler, and a gesture
 * that moves the map away publishes LOCCURPOS_OFF.
 */
package it.seat.events;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import it.seat.Constants;
import it.seat.android.opengl.map.CameraUpdateFactory;
import it.seat.android.opengl.map.SeatMap;
import it.seat.android.opengl.map.model.BitmapDescriptor;
import it.seat.android.opengl.map.model.BitmapDescriptorFactory;
import it.seat.android.opengl.map.model.GpsMarker;
import it.seat.android.opengl.map.model.LatLng;
import it.seat.android.opengl.map.model.Marker;
import it.seat.android.opengl.map.model.MarkerOptions;
import it.seat.android.opengl.map.model.Utm;
import it.seat.android.opengl.map.utils.ProjectionConversion;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.map.FutureCameraMovement;
import it.seat.model.geo.GeoUtils;
import it.seat.model.lbs.LBSRoot;
import it.seat.model.reverse.RevGeoData;
import it.seat.model.route.Coord;
import it.seat.sensor.CompassManager;
import it.seat.sensor.GpsManager;
import it.seat.sensor.listener.CompassManagerListener;
import it.seat.tuttocitta.R;
import it.seat.utils.Ln;
import it.seat.utils.PointsOnMap;

import java.util.Collection;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LocationEvent implements SeatMap.OnUserInteractionListener, Observer {

	/**
	 * Must be an Activity, because reverse and hideReverse cast it to look up the R.id.reverse
	 * view.
	 */
	private Context mContext;
	private SeatMap mSeatMap;
	private ImageButton mGpsButton;
	private GpsManager mGpsManager;
	private CompassManager mCompassManager;
	private CameraModel mCameraModel;
	private float mLastZoomLevel;
	private Handler mHandler;
	/**
	 * Mirrors the icon set by changeIcon: 1 for LOCCURPOS_ON, 3 for compass, 0 for off. The
	 * default of 1 matches the initial mLastStatus.
	 */
	private int mPosType = 1;
	/**
	 * -1 means not yet captured. The first reverse() run stores the TextView's layout visibility
	 * so that hiding can restore it later.
	 */
	private int mDefaultReverseVisibility = -1;
	/**
	 * True only in LOCCURPOS_ON with location service on, or in LOCCURPOS_COMPASS_ON. While it is
	 * true, position updates retarget the camera and zoom steps wait for the schedule instead of
	 * running the move directly.
	 */
	private boolean isActiveLocation = false;
	private Runnable mAnimationHandler;
	/**
	 * Recorded only while a position mode is active; it is reset to null after each gesture.
	 */
	private Utm mGestureStartTarget;
	/**
	 * Last status passed to changeIcon. It drives the drag replacement and is what
	 * onSaveInstanceState stores.
	 */
	private WatchedStatus mLastStatus;
	private ScheduledExecutorService mAnimationExecutor;
	private Future<?> mAnimationFuture;
	/**
	 * Set when a position mode starts without a fix, so that the first LOCCURPOS_CHANGED fix can
	 * raise the zoom.
	 */
	private boolean mIsWaitingLocation;
	/**
	 * Transparent marker whose info window shows the current address over the GPS position; it is
	 * registered in PointsOnMap's GPS group.
	 */
	private Marker mFakeGpsMarker;

	/**
	 * isAnimating is true from a moveCamera call until its callback finishes or cancels; isDirty
	 * means futureCameraMovement holds changes not yet sent.
	 */
	public static class CameraModel {
		public boolean	isAnimating	= false;
		public boolean	isDirty		= false;
		public final FutureCameraMovement	futureCameraMovement = new FutureCameraMovement();

		/**
		 * Also clears isAnimating, so the next mAnimationHandler run issues a move even if the
		 * previous one never finished or was cancelled.
		 */
		public void forceDirty() {
			isAnimating = false;
			isDirty = true;
		}

	}

	public LocationEvent(final Context context, SeatMap seatMap, ImageButton gpsButton) {
		// Bound to the main looper, so posted runnables touch views and republish statuses on the
		// UI thread whatever thread calls in.
		this.mHandler = new Handler(Looper.getMainLooper());
		this.mCameraModel = new CameraModel();
		this.mContext = context;
		this.mSeatMap = seatMap;
		this.mGpsButton = gpsButton;
		this.mLastStatus = WatchedStatus.LOCCURPOS_ON;
		this.mSeatMap.setOnUserInteractionListener(this);
		// One thread serves every modeOn schedule of this instance, and only onDestroy stops it.
		this.mAnimationExecutor = Executors.newSingleThreadScheduledExecutor();
		this.mGpsManager = GpsManager.getInstance(mContext);
		this.mCompassManager = CompassManager.getInstance(mContext);
		this.mAnimationHandler = new Runnable() {

			@Override
			public void run() {
				// Skips while a move is in flight, so at most one moveCamera is outstanding;
				// changes written meanwhile stay pending until a later tick after the callback
				// clears isAnimating.
				if (!mCameraModel.isAnimating && mCameraModel.isDirty) {
					mCameraModel.isAnimating = true;
					synchronized (mCameraModel.futureCameraMovement) {
						mSeatMap.moveCamera(CameraUpdateFactory.newCameraPosition(mCameraModel.futureCameraMovement.types,
								mCameraModel.futureCameraMovement.getBearing(),
								mCameraModel.futureCameraMovement.getTarget(),
								mCameraModel.futureCameraMovement.getTilt(),
								mCameraModel.futureCameraMovement.getZoom()), new SeatMap.CancelableCallback() {

							@Override
							public void onFinish() {
								mCameraModel.isAnimating = false;
							}

							@Override
							public void onCancel() {
								mCameraModel.isAnimating = false;
							}
						});
						mCameraModel.futureCameraMovement.reset();
					}
					mCameraModel.isDirty = false;
				}
			}
		};
	}

	@Override
	public void update(Observable observable, Object watchedWrapper) {
		// The argument must be a WatchedWrapper, or the cast throws.
		WatchedWrapper wrapper = (WatchedWrapper) watchedWrapper;
		// A drag ending in compass mode can arrive as LOCCURPOS_COMPASS_OFF, which no case
		// handles, so it changes nothing here.
		WatchedStatus status = replaceStatusForDragOperation(wrapper);
		Ln.d("update: %s", status);
		switch (status) {
		case LOCCURPOS_ON:
			// With location service off, LOCCURPOS_ON does nothing at all: the mode, the icon and
			// isActiveLocation stay as they were.
			if (GpsManager.getInstance(mContext).checkLocationServiceOn()) {
				isActiveLocation = true;
				// The schedule starts before modeCurrentPosition writes its move, so the 20 ms
				// task sends that move.
				modeOn();
				boolean isInBounds = mGpsManager.isLocationInMapBoundaries();
				if (isInBounds) {
					modeCurrentPosition();
					changeIcon(status);
					reverse();
				} else {
					// Posted rather than notified inline, so the out-of-bounds status is handled
					// after this update returns.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OUTOFBOUNDS);
						}
					});
				}
			}
			break;
		case LOCCURPOS_COMPASS_ON:
			isActiveLocation = true;
			modeCompass();
			reverse();
			changeIcon(status);
			break;
		case LOCCURPOS_OUTOFBOUNDS:
			if (mGpsManager != null) {
				changeIcon(WatchedStatus.LOCCURPOS_OFF);
				// Order matters here. modeOff cancels the schedule, and modeOutOfBounds runs while
				// isActiveLocation is still true, so bearing, tilt and zoom are reset too. The
				// move is then forced and run directly, and the flag is cleared last.
				modeOff();
				modeOutOfBounds();
				hideReverse();
				// Clears isAnimating, so the move is sent even if the cancelled schedule left a
				// move unfinished.
				mCameraModel.forceDirty();
				mAnimationHandler.run();
				isActiveLocation = false;
			}
			break;
		case LOCCURPOS_OFF:
			changeIcon(status);
			modeOff();
			hideReverse();
			isActiveLocation = false;
			break;
		case ZOOM_IN:
			zoomIn();
			break;
		case ZOOM_OUT:
			zoomOut();
			break;
		case LOCCURPOS_CHANGED:
			Location loc = (Location) wrapper.getData();
			if (loc != null) {
				setCurrentPosition(loc);
				if (mIsWaitingLocation) {
					// Only the first fix after a wait raises the zoom; later fixes only move the
					// marker and target.
					resetZoomIfTooLow();
				}
				mIsWaitingLocation = false;
			}
			if (isActiveLocation) {
				reverse();
			}
			// The tap marker is updated only while one is shown.
			if (mFakeGpsMarker != null && loc != null) {
				showUpdateFakeGpsMarker(loc);
			}
			break;
		case LOCCURPOS_REVERSE_UPDATED:
			if (isActiveLocation) {
				reverse();
			}
			if (mFakeGpsMarker != null) {
				showUpdateFakeGpsMarker((Location) wrapper.getData());
			}
			break;
		case MAP_SET_CENTER:
			if (!isActiveLocation) {
				// Null data centers on the GPS fix and an LBSRoot centers on its address; any
				// other data type is ignored.
				if (wrapper.getData() == null) {
					centerMap();
				} else {
					if (LBSRoot.class.isAssignableFrom(wrapper.getData().getClass())) {
						LBSRoot lbsRoot = (LBSRoot) wrapper.getData();
						centerMap(lbsRoot);
					}
				}
			}
			break;
		case REMOVE_ALL_POINTS:
			// Only drops the reference; the marker itself is not removed here.
			mFakeGpsMarker = null;
			break;
		case MAP_CLICKED:
			handleMapClick((Utm) wrapper.getData());
			break;
		case GPS_NO_PROVIDER:
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OFF);
				}
			});
			break;
		default:
			break;
		}
	}

	/**
	 * Works only when reverse-geocode data exists. If a GPS-group marker already exists, the
	 * marker is recreated when its stored address differs from the new one and otherwise only
	 * moved; when no marker exists, a new one is created with its info window open.
	 */
	private void showUpdateFakeGpsMarker(final Utm locationGpsUtm, final Location location) {
		final RevGeoData reverse = GpsManager.getInstance(mContext).getReverse();
		if ((locationGpsUtm != null) && (reverse != null)) {
			final String comProv = GeoUtils.getProvAddr(mContext, reverse.getProvince(), reverse.getCity(), null);
			final String toponym = GeoUtils.getTopoAddress(mContext, null, reverse);
			final it.seat.model.js.Location newLocationData = new it.seat.model.js.Location(new Coord(
					(float) location.getLongitude(), (float) location.getLatitude()), comProv, toponym, 0.0f);
			final Collection<Marker> points = PointsOnMap.INSTANCE.getPoints(PointsOnMap.PointGroupType.GPS);
			// rimuovi se cambia la località
			if (points.size() > 0) {
				mFakeGpsMarker = null;
				// Keeps the last element of the group as the marker, so the group is expected to
				// hold at most one.
				for (Marker m : points) {
					mFakeGpsMarker = m;
				}
				final it.seat.model.js.Location markerData = (it.seat.model.js.Location) PointsOnMap.INSTANCE.getMarkerData(mFakeGpsMarker);
				if ((markerData != null) && !TextUtils.equals(newLocationData.getAddress(), markerData.getAddress())) {
					mFakeGpsMarker.hideInfoWindow();
					PointsOnMap.INSTANCE.removePoints(PointsOnMap.PointGroupType.GPS);
					mFakeGpsMarker = null;
				} else {
					// se esiste, aggiornane solo la posizione.
					mFakeGpsMarker.setPosition(locationGpsUtm);
				}
			}
			if (mFakeGpsMarker == null) {
				final BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.transparent_marker);
				assert bitmapDescriptor != null;
				final MarkerOptions markerOptions = new MarkerOptions().//
						position(locationGpsUtm).//
						icon(bitmapDescriptor).//
						infoWindowAnchor(0.5f, 1.0f).//
						title(mContext.getString(R.string.common_currposition)).//
						snippet(GpsManager.getInstance(mContext).getReverseString(true));
				mFakeGpsMarker = mSeatMap.addMarker(markerOptions);
				mFakeGpsMarker.showInfoWindow();
				PointsOnMap.INSTANCE.addPoint(PointsOnMap.PointGroupType.GPS, mFakeGpsMarker, newLocationData);
			}
		}
	}

	private void showUpdateFakeGpsMarker(final Location location) {
		final Utm locationGpsUtm = ProjectionConversion.LLtoUTM(new LatLng.Builder().latitude(location.getLatitude()).longitude(location.getLongitude())
				.build(), 32);
		showUpdateFakeGpsMarker(locationGpsUtm, location);
	}

	private void handleMapClick(Utm pointClicked) {
		final Location location = GpsManager.getInstance(mContext).getLocation();
		if (location == null) {
			PointsOnMap.INSTANCE.removePoints(PointsOnMap.PointGroupType.GPS);
			mFakeGpsMarker = null;
		} else {
			final Utm locationGpsUtm = ProjectionConversion.LLtoUTM(new LatLng.Builder().latitude(location.getLatitude())
					.longitude(location.getLongitude()).build(), 32);
			// Touch radius in meters equals meters per pixel at max zoom, times the radius in
			// pixels, times 2^(max zoom − zoom). For example, 3 levels below max gives a factor of
			// 8, so 0.5 m/px and 20 px give 80 m.
			final double touchRadiusMeter = CameraUpdateFactory.getMetersPerPixelAtMaxZoom()//
					* mContext.getResources().getDimensionPixelSize(R.dimen.tc_gps_marker_touch_radius)
					* Math.pow(2.0d, SeatMap.getMaxZoomLevel() - mSeatMap.getCameraPosition().zoom);
			// A tap within that radius of the fix shows or updates the marker; a tap anywhere else
			// removes it.
			if (locationGpsUtm.equals(pointClicked, (float) touchRadiusMeter)) {
				showUpdateFakeGpsMarker(locationGpsUtm, location);
			} else {
				PointsOnMap.INSTANCE.removePoints(PointsOnMap.PointGroupType.GPS);
				mFakeGpsMarker = null;
			}
		}
	}

	private WatchedStatus replaceStatusForDragOperation(WatchedWrapper wrapper) {
		WatchedStatus status = wrapper.getStatus();
		if (status.equals(WatchedStatus.LOCCURPOS_OFF)) {
			// For LOCCURPOS_OFF the data must be a String or null. onEndUserInteraction sends
			// null, which leaves the status as OFF.
			String data = (String) wrapper.getData();
			if (data != null) {
				if ((mLastStatus.equals(WatchedStatus.LOCCURPOS_COMPASS_ON) || mLastStatus.equals(WatchedStatus.LOCCURPOS_COMPASS_OFF))
						&& data.equals("fromDrag")) {
					status = WatchedStatus.LOCCURPOS_COMPASS_OFF;
				}
			}
		}
		return status;
	}

	private void zoomOut() {
		mCameraModel.futureCameraMovement.zoom(mSeatMap.getCameraPosition().zoom - 1);
		mCameraModel.isDirty = true;
		// Outside the position modes no schedule runs the move, so it is run here.
		if (!isActiveLocation) {
			mAnimationHandler.run();
		}
	}

	private void zoomIn() {
		mCameraModel.futureCameraMovement.zoom(mSeatMap.getCameraPosition().zoom + 1);
		mCameraModel.isDirty = true;
		// Outside the position modes no schedule runs the move, so it is run here.
		if (!isActiveLocation) {
			mAnimationHandler.run();
		}
	}

	private void centerMap(LBSRoot lbsRoot) {
		if (lbsRoot.getAddressCenter() != null) {
			mCameraModel.futureCameraMovement.target(GeoUtils.toUtm(lbsRoot.getAddressCenter())).zoom(lbsRoot.getZoomLevel());
		} else {
			// With no address center, falls back to the fixed map center at minimum zoom.
			float zoom = SeatMap.getMinZoomLevel();
			mCameraModel.futureCameraMovement.target(GeoUtils.toUtm(Constants.MAP_CENTER)).zoom(zoom);
		}
		Ln.d(mCameraModel.futureCameraMovement.toString());
		mCameraModel.forceDirty();
		mAnimationHandler.run();
	}

	private void centerMap() {
		final Location location = GpsManager.getInstance(mContext).getLocation();
		// Without a fix nothing is queued or moved.
		if (location != null) {
			final Utm locationGpsUtm = ProjectionConversion.LLtoUTM(new LatLng.Builder().latitude(location.getLatitude()).longitude(location.getLongitude())
					.build(), 32);
			mCameraModel.futureCameraMovement.target(locationGpsUtm);
			mCameraModel.forceDirty();
			mAnimationHandler.run();
		}

	}

	private void resetZoomIfTooLow() {
		// Only raises the zoom: a camera at 12 goes to 16, one at 17 is untouched. The move is
		// sent by the running schedule, not here.
		if (mSeatMap.getCameraPosition().zoom < 16) {
			mLastZoomLevel = 16;
			mCameraModel.futureCameraMovement.zoom(mLastZoomLevel);
			mCameraModel.isDirty = true;
		}
	}

	public int getPosType() {
		return mPosType;
	}

	public void modeOn() {
		// Keeps the screen-center pivot on while the camera follows the position.
		mSeatMap.setScreenCenterPivot(true);
		// a previous schedule would otherwise keep running and never be cancelled
		if (mAnimationFuture != null) {
			mAnimationFuture.cancel(true);
		}
		// Starts at once and repeats every 20 ms until modeOff or the next modeOn cancels it, or
		// onDestroy stops the thread.
		mAnimationFuture = mAnimationExecutor.scheduleAtFixedRate(mAnimationHandler, 0, 20, TimeUnit.MILLISECONDS);
	}

	/**
	 * Stops the animation thread for good, when the map view goes. The next view builds a new
	 * LocationEvent, and its restore starts the schedule again.
	 */
	public void onDestroy() {
		mAnimationExecutor.shutdownNow();
	}

	public void modeOff() {
		if (mCompassManager != null) {
			// Detaching the listener stops compass bearings from writing into the camera model.
			mCompassManager.setCompassManagerListener(null);
		}
		if (mAnimationFuture != null) {
			mAnimationFuture.cancel(true);
		}
		// The GPS marker is switched back to north mode only if it is on screen.
		if (mSeatMap.getGpsMarker().isVisible()) {
			mSeatMap.setGpsMarker(mSeatMap.getGpsMarker().gpsMode(GpsMarker.GpsMode.MODE_NORTH));
		}
		mSeatMap.setScreenCenterPivot(false);
	}

	private void modeOutOfBounds() {
		// Uses the manual location rather than a fix. The move is only queued here; the caller or
		// the schedule runs it.
		Location location = mGpsManager.getManualLocation();
		Utm utm = ProjectionConversion.LLtoUTM(new LatLng(location.getLatitude(), location.getLongitude()), 32);
		// Only while a position mode is active are bearing and tilt reset and the map zoomed out
		// to minimum.
		if (isActiveLocation) {
			mCameraModel.futureCameraMovement.setBearing(0).tilt(0).zoom(SeatMap.getMinZoomLevel());
		}
		mCameraModel.futureCameraMovement.target(utm);
		mCameraModel.isDirty = true;
		mSeatMap.removeGpsMarker();
	}

	public void modeCurrentPosition() {
		Location location = mGpsManager.getLocation();
		// Without a fix, the camera goes to the manual location and LOCCURPOS_WAITING is published
		// until a fix arrives.
		if (location == null) {
			mIsWaitingLocation = true;
			modeOutOfBounds();
			Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_WAITING);
		} else {
			showGpsMarker(location, false);
			// Leaving compass mode: later compass readings must not rotate the camera.
			mCompassManager.setCompassManagerListener(null);
			mLastZoomLevel = 16;
			mCameraModel.futureCameraMovement.tilt(0).setBearing(0).zoom(mLastZoomLevel);
			setCurrentPosition(location);
			mCameraModel.isDirty = true;
		}
	}

	/**
	 * The marker always moves and takes the fix's accuracy as its radius; the camera follows only
	 * while a position mode is active.
	 */
	private void setCurrentPosition(Location location) {
		final LatLng gpsLatLng = new LatLng(location.getLatitude(), location.getLongitude());
		final Utm utm = ProjectionConversion.LLtoUTM(gpsLatLng, 32);
		Ln.d("setCurrentPosition: %s", gpsLatLng);
		mSeatMap.setGpsMarker(mSeatMap.getGpsMarker().center(utm).accuracyRadius(location.getAccuracy()));
		if (isActiveLocation) {
			mCameraModel.futureCameraMovement.target(utm);
			mCameraModel.isDirty = true;
		}
	}

	/**
	 * Depends on a schedule already started by LOCCURPOS_ON or by restore, since the moves it
	 * writes are not run here. Without a fix it falls back to LOCCURPOS_ON.
	 */
	public void modeCompass() {
		if (mGpsManager != null && mGpsManager.getLocation() != null) {
			Location location = mGpsManager.getLocation();
			showGpsMarker(location, true);
			mCameraModel.futureCameraMovement.tilt(45);
			setCurrentPosition(location);
			mCompassManager.setCompassManagerListener(new CompassManagerListener() {
				float	prevDegree	= 0.0f;

				@Override
				public void onOrientationChange(float degree) {
					// The camera bearing follows only changes of more than 1 degree, while the
					// marker takes every reading. From 10.0, a reading of 10.8 turns only the
					// marker; 11.5 turns the camera and becomes the new reference.
					if (Math.abs(degree - prevDegree) > 1) {
						mCameraModel.futureCameraMovement.setBearing(degree);
						mCameraModel.isDirty = true;
						prevDegree = degree;
					}
					mSeatMap.setGpsMarker(mSeatMap.getGpsMarker().bearing(degree));
				}
			});
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_ON);
				}
			});
		}
	}

	private void showGpsMarker(Location location, boolean modeCompass) {
		Utm utm = ProjectionConversion.LLtoUTM(new LatLng(location.getLatitude(), location.getLongitude()), 32);
		GpsMarker.GpsMode mode = (modeCompass) ? GpsMarker.GpsMode.MODE_COMPASS : GpsMarker.GpsMode.MODE_NORTH;
		mSeatMap.setGpsMarker(mSeatMap.getGpsMarker().center(utm).accuracyRadius(location.getAccuracy()).gpsMode(mode));
	}

	/**
	 * mLastStatus is read when the runnable runs, so if two changes are posted before it runs,
	 * both apply the later status. Statuses other than the three cases leave the icon and mPosType
	 * unchanged.
	 */
	private void changeIcon(final WatchedStatus status) {
		mLastStatus = status;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (mLastStatus) {
				case LOCCURPOS_ON:
					mGpsButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.gps_on));
					mPosType = 1;
					break;
				case LOCCURPOS_COMPASS_ON:
					mGpsButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bussola_on));
					mPosType = 3;
					break;
				case LOCCURPOS_OFF:
					mGpsButton.setImageDrawable(mContext.getResources().getDrawable(R.drawable.gps_off));
					mPosType = 0;
					break;
				default:
					break;
				}
			}
		});
	}

	public void reverse() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				TextView text = (TextView) ((Activity) mContext).findViewById(R.id.reverse);
				if (text != null) {
					String reverse = GpsManager.getInstance(mContext).getReverseString(false);
					if (mDefaultReverseVisibility == -1)
						mDefaultReverseVisibility = text.getVisibility();
					// Text is shown only with a non-empty reverse string and a current fix;
					// otherwise the layout visibility returns.
					if (!TextUtils.isEmpty(reverse) && mGpsManager != null && mGpsManager.getLocation() != null) {
						text.setText(Html.fromHtml(mContext.getString(R.string.common_you_are_in, reverse)));
						text.setVisibility(View.VISIBLE);
					} else {
						text.setVisibility(mDefaultReverseVisibility);
					}
				}
			}
		});
	}

	public void hideReverse() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				TextView text = (TextView) ((Activity) mContext).findViewById(R.id.reverse);
				if (text != null) {
					text.setVisibility(mDefaultReverseVisibility);
				}
			}
		});
	}

	@Override
	public void onBeginUserInteraction() {
		if (isActiveLocation) {
			mGestureStartTarget = mSeatMap.getCameraPosition().target;
		}

	}

	@Override
	public void onEndUserInteraction() {
		Ln.d("onEndUserInteraction");
		// A target move of more than 0.1 publishes LOCCURPOS_OFF with no data, so a gesture that
		// pans the map leaves the position mode.
		if (!mSeatMap.getCameraPosition().target.equals(mGestureStartTarget, 0.1f)) {
			Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OFF);
		}
		mLastZoomLevel = mSeatMap.getCameraPosition().zoom;
		mGestureStartTarget = null;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		if (mCompassManager != null)
			mCompassManager.onConfigurationChanged();
	}

	public Parcelable onSaveInstanceState() {
		Bundle outState = new Bundle();
		// Only the last status is saved, under the key "extra_point".
		outState.putSerializable("extra_point", mLastStatus);
		return outState;
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
		WatchedStatus tmpStatus = null;
		if (savedInstanceState != null) {
			tmpStatus = (WatchedStatus) savedInstanceState.getSerializable("extra_point");
		}
		// A null bundle or a missing key falls back to the current mLastStatus, which is
		// LOCCURPOS_ON for a new instance.
		if (tmpStatus == null) {
			tmpStatus = mLastStatus;
		}
		switch (tmpStatus) {
		case LOCCURPOS_COMPASS_ON:
			// Compass mode does not start the schedule itself, unlike LOCCURPOS_ON, so it is
			// started here before the status is republished.
			modeOn();
			break;
		default:
			break;
		}
		Watched.getInstance().notifyChange(tmpStatus);
		// The last known fix is handed back to GpsManager after the mode is restored.
		final Location location = mGpsManager.getLocation();
		if (location != null) {
			mGpsManager.onLocationChanged(location);
		}
	}
}
