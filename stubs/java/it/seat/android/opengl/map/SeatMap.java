/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): SeatMap, the map
 * controller of a MapView. It holds the state a renderer would draw (camera, markers, lines, GPS
 * marker, traffic flag, map type), is safe to call from any thread and posts every listener call
 * to the main looper. Camera moves are applied at once (no animation): onCameraChange fires once
 * per move that changed the camera, then CancelableCallback.onFinish.
 */
package it.seat.android.opengl.map;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import it.seat.android.opengl.map.model.CameraPosition;
import it.seat.android.opengl.map.model.GpsMarker;
import it.seat.android.opengl.map.model.LatLng;
import it.seat.android.opengl.map.model.Marker;
import it.seat.android.opengl.map.model.MarkerOptions;
import it.seat.android.opengl.map.model.Polyline;
import it.seat.android.opengl.map.model.PolylineOptions;
import it.seat.android.opengl.map.model.Utm;
import it.seat.android.opengl.map.utils.ProjectionConversion;

public class SeatMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 4;

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 19f;

    private static final AtomicInteger sNextMarkerId = new AtomicInteger();
    private static volatile RemoteLoggerDelegate sRemoteLoggerDelegate;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(Utm point);
    }

    public interface OnMarkerClickListener {
        void onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnUserInteractionListener {
        void onBeginUserInteraction();

        void onEndUserInteraction();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface RemoteLoggerDelegate {
        void logHint(String hint);

        void sendLog(String log);
    }

    /**
     * Makes the view shown above a marker when its info window opens: getInfoWindow first, then
     * getInfoContents; when both give null the map shows the title and snippet.
     */
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Projection mProjection = new Projection(this);

    // state, guarded by this
    private CameraPosition mCamera;
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private final List<Polyline> mPolylines = new ArrayList<Polyline>();
    private GpsMarker mGpsMarker = new GpsMarker();
    private boolean mTrafficEnabled;
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mScreenCenterPivot;
    private Marker mInfoWindowMarker;
    private Object mLoadedToken;
    private boolean mLoadedPosted;
    private volatile boolean mDestroyed;

    // used on the main thread only
    private CameraPosition mGestureStart;

    private volatile OnCameraChangeListener mOnCameraChangeListener;
    private volatile OnInfoWindowClickListener mOnInfoWindowClickListener;
    private volatile OnMapClickListener mOnMapClickListener;
    private volatile OnMarkerClickListener mOnMarkerClickListener;
    private volatile OnMapLoadedCallback mOnMapLoadedCallback;
    private volatile OnUserInteractionListener mOnUserInteractionListener;
    private volatile InfoWindowAdapter mInfoWindowAdapter;

    SeatMap(MapView view) {
        mView = view;
        // initial camera: the middle of Italy, whole map, north up
        mCamera = new CameraPosition.Builder().target(ProjectionConversion.LLtoUTM(new LatLng(42.0, 12.5), Utm.DEFAULT_ZONE))
                .zoom(MIN_ZOOM).tilt(0).bearing(0).build();
    }

    public static float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    public static float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public static void setRemoteLoggerDelegate(RemoteLoggerDelegate delegate) {
        sRemoteLoggerDelegate = delegate;
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    // ------------------------------------------------------------------ camera

    public synchronized CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    public void moveCamera(CameraUpdate update, final CancelableCallback callback) {
        final CameraPosition before;
        final CameraPosition after;
        synchronized (this) {
            before = mCamera;
            mCamera = apply(before, update);
            after = mCamera;
        }
        final boolean changed = !sameCamera(before, after);
        if (changed) {
            stateChanged();
        }
        post(new Runnable() {
            @Override
            public void run() {
                OnCameraChangeListener listener = mOnCameraChangeListener;
                if (changed && listener != null) {
                    listener.onCameraChange(after);
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    private static CameraPosition apply(CameraPosition current, CameraUpdate update) {
        CameraPosition.Builder builder = new CameraPosition.Builder();
        builder.target(update.types.contains(CameraUpdate.CameraUpdateType.TARGET) && update.target != null
                ? update.target : current.target);
        builder.zoom(update.types.contains(CameraUpdate.CameraUpdateType.ZOOM) ? clampZoom(update.zoom) : current.zoom);
        builder.tilt(update.types.contains(CameraUpdate.CameraUpdateType.TILT) ? update.tilt : current.tilt);
        builder.bearing(update.types.contains(CameraUpdate.CameraUpdateType.BEARING) ? update.bearing : current.bearing);
        return builder.build();
    }

    private static boolean sameCamera(CameraPosition a, CameraPosition b) {
        return a.target.equals(b.target) && a.zoom == b.zoom && a.tilt == b.tilt && a.bearing == b.bearing;
    }

    public Projection getProjection() {
        return mProjection;
    }

    /**
     * While on, pinch and rotate gestures would pivot on the screen centre; the stand-in's
     * MapView only pans, so the flag is just kept.
     */
    public synchronized void setScreenCenterPivot(boolean screenCenterPivot) {
        mScreenCenterPivot = screenCenterPivot;
    }

    // ------------------------------------------------------------------ markers and lines

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, "m" + sNextMarkerId.incrementAndGet(), options);
        synchronized (this) {
            mMarkers.add(marker);
        }
        stateChanged();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(this, options.getPoints());
        synchronized (this) {
            mPolylines.add(polyline);
        }
        stateChanged();
        return polyline;
    }

    public synchronized GpsMarker getGpsMarker() {
        return mGpsMarker;
    }

    public void setGpsMarker(GpsMarker gpsMarker) {
        synchronized (this) {
            mGpsMarker = gpsMarker.visible(true);
        }
        stateChanged();
    }

    public void removeGpsMarker() {
        synchronized (this) {
            mGpsMarker = mGpsMarker.visible(false);
        }
        stateChanged();
    }

    public void setTrafficEnabled(boolean enabled) {
        synchronized (this) {
            mTrafficEnabled = enabled;
        }
        stateChanged();
    }

    public void setMapType(int mapType) {
        synchronized (this) {
            mMapType = mapType;
        }
        stateChanged();
    }

    public synchronized boolean isTrafficEnabled() {
        return mTrafficEnabled;
    }

    public synchronized int getMapType() {
        return mMapType;
    }

    // ------------------------------------------------------------------ listeners

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        mOnInfoWindowClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnUserInteractionListener(OnUserInteractionListener listener) {
        mOnUserInteractionListener = listener;
    }

    /**
     * The callback is called once, posted after the MapView has been laid out. Null (or
     * MapView.onDestroy) cancels a call not yet made.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        synchronized (this) {
            mOnMapLoadedCallback = callback;
            mLoadedToken = callback != null ? new Object() : null;
            mLoadedPosted = false;
        }
        if (callback != null && mView.isLaidOut()) {
            onLaidOut();
        }
    }

    // ------------------------------------------------------------------ plumbing for Marker and Polyline

    /** Called by Marker.showInfoWindow: hides any other info window and shows this marker's. */
    public void showInfoWindow(final Marker marker) {
        synchronized (this) {
            if (mDestroyed || !mMarkers.contains(marker)) {
                return;
            }
            mInfoWindowMarker = marker;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (isInfoWindowShown(marker)) {
                    mView.showInfoWindowView(marker);
                }
            }
        });
    }

    /** Called by Marker.hideInfoWindow. */
    public void hideInfoWindow(final Marker marker) {
        synchronized (this) {
            if (mInfoWindowMarker != marker) {
                return;
            }
            mInfoWindowMarker = null;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mView.hideInfoWindowView(marker);
            }
        });
    }

    /** Called by Marker.isInfoWindowShown. */
    public synchronized boolean isInfoWindowShown(Marker marker) {
        return mInfoWindowMarker == marker;
    }

    /** Called by Marker.remove. */
    public void removeMarker(Marker marker) {
        hideInfoWindow(marker);
        synchronized (this) {
            mMarkers.remove(marker);
        }
        stateChanged();
    }

    /** Called by Polyline.remove. */
    public void removePolyline(Polyline polyline) {
        synchronized (this) {
            mPolylines.remove(polyline);
        }
        stateChanged();
    }

    /** Called by Marker.setPosition: redraws. */
    public void refresh() {
        stateChanged();
    }

    // ------------------------------------------------------------------ for MapView

    synchronized List<Marker> getMarkers() {
        return new ArrayList<Marker>(mMarkers);
    }

    synchronized List<Polyline> getPolylines() {
        return new ArrayList<Polyline>(mPolylines);
    }


    InfoWindowAdapter getInfoWindowAdapter() {
        return mInfoWindowAdapter;
    }

    int getViewportWidth() {
        return mView.getWidth() > 0 ? mView.getWidth() : CameraUpdateFactory.viewportWidth();
    }

    int getViewportHeight() {
        return mView.getHeight() > 0 ? mView.getHeight() : CameraUpdateFactory.viewportHeight();
    }

    /** Main thread: the MapView has been laid out. */
    void onLaidOut() {
        final Object token;
        synchronized (this) {
            if (mLoadedToken == null || mLoadedPosted) {
                return;
            }
            token = mLoadedToken;
            mLoadedPosted = true;
        }
        post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback callback;
                synchronized (SeatMap.this) {
                    if (token != mLoadedToken) {
                        return;
                    }
                    mLoadedToken = null;
                    callback = mOnMapLoadedCallback;
                }
                callback.onMapLoaded();
            }
        });
    }

    /** Main thread: a tap that did not move. */
    void tap(final float x, final float y) {
        post(new Runnable() {
            @Override
            public void run() {
                Marker marker = mView.findMarkerAt(x, y);
                if (marker != null) {
                    OnMarkerClickListener listener = mOnMarkerClickListener;
                    if (listener != null) {
                        listener.onMarkerClick(marker);
                    }
                    marker.showInfoWindow();
                } else {
                    OnMapClickListener listener = mOnMapClickListener;
                    if (listener != null) {
                        listener.onMapClick(Projection.fromScreen(getCameraPosition(), getViewportWidth(),
                                getViewportHeight(), x, y));
                    }
                }
            }
        });
    }

    /** Main thread: a click on the info window view of the marker. */
    void infoWindowClicked(final Marker marker) {
        post(new Runnable() {
            @Override
            public void run() {
                OnInfoWindowClickListener listener = mOnInfoWindowClickListener;
                if (listener != null) {
                    listener.onInfoWindowClick(marker);
                }
            }
        });
    }

    /** Main thread: a drag starts. */
    void beginUserInteraction() {
        post(new Runnable() {
            @Override
            public void run() {
                mGestureStart = getCameraPosition();
                OnUserInteractionListener listener = mOnUserInteractionListener;
                if (listener != null) {
                    listener.onBeginUserInteraction();
                }
            }
        });
    }

    /** Main thread: the finger moved by (dx, dy) pixels during a drag; the map follows it. */
    void panBy(final float dx, final float dy) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (SeatMap.this) {
                    int width = getViewportWidth();
                    int height = getViewportHeight();
                    Utm target = Projection.fromScreen(mCamera, width, height, width / 2f - dx, height / 2f - dy);
                    mCamera = new CameraPosition.Builder().target(target).zoom(mCamera.zoom).tilt(mCamera.tilt)
                            .bearing(mCamera.bearing).build();
                }
                stateChanged();
            }
        });
    }

    /** Main thread: a drag ends. */
    void endUserInteraction() {
        post(new Runnable() {
            @Override
            public void run() {
                CameraPosition position = getCameraPosition();
                OnCameraChangeListener cameraListener = mOnCameraChangeListener;
                if (cameraListener != null && mGestureStart != null && !sameCamera(mGestureStart, position)) {
                    cameraListener.onCameraChange(position);
                }
                mGestureStart = null;
                OnUserInteractionListener listener = mOnUserInteractionListener;
                if (listener != null) {
                    listener.onEndUserInteraction();
                }
            }
        });
    }

    /** MapView.onDestroy: no more callbacks. */
    void destroy() {
        synchronized (this) {
            mDestroyed = true;
            mLoadedToken = null;
            mInfoWindowMarker = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    // ------------------------------------------------------------------ threads

    private void post(final Runnable runnable) {
        if (mDestroyed) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed) {
                    runnable.run();
                }
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            post(runnable);
        }
    }

    private void stateChanged() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                mView.onMapStateChanged();
            }
        });
    }
}
