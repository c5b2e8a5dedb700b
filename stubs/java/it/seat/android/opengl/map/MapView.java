/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): MapView, the map
 * widget. Instead of the OpenGL renderer it draws a plain placeholder (light background, faint
 * grid, lines, marker images, the GPS dot) and turns touches into the map's callbacks: a tap on a
 * marker clicks it and opens its info window (a child view placed above the marker, clicked like
 * any view), a tap elsewhere clicks the map, a drag pans the camera.
 */
package it.seat.android.opengl.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import it.seat.android.opengl.map.model.CameraPosition;
import it.seat.android.opengl.map.model.GpsMarker;
import it.seat.android.opengl.map.model.Marker;
import it.seat.android.opengl.map.model.Polyline;
import it.seat.android.opengl.map.model.Utm;
import it.seat.android.opengl.map.model.UtmBounds;

public class MapView extends FrameLayout {

    private static final int MARKER_SIZE_DP = 24;
    private static final int GRID_MIN_STEP_PX = 80;

    private SeatMap mMap;
    private float mDensity;
    private int mTouchSlop;

    private final Paint mGridPaint = new Paint();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mDragging;

    private Marker mInfoWindowMarker;
    private View mInfoWindowView;

    public MapView(Context context) {
        super(context);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        mDensity = context.getResources().getDisplayMetrics().density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGridPaint.setColor(0x14000000);
        mGridPaint.setStrokeWidth(1);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(5 * mDensity);
        mLinePaint.setStrokeJoin(Paint.Join.ROUND);
        mLinePaint.setColor(0xcc3366cc);
        mMap = new SeatMap(this);
    }

    /**
     * The same map every time, ready at once.
     */
    public SeatMap getMap() {
        return mMap;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    /**
     * After this the map sends no more callbacks.
     */
    public void onDestroy() {
        mMap.destroy();
        if (mInfoWindowView != null) {
            removeView(mInfoWindowView);
            mInfoWindowView = null;
            mInfoWindowMarker = null;
        }
    }

    // ------------------------------------------------------------------ layout

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        CameraUpdateFactory.setViewportSize(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutInfoWindow();
        mMap.onLaidOut();
    }

    /** Main thread: something drawn changed. */
    void onMapStateChanged() {
        invalidate();
        if (mInfoWindowView != null) {
            requestLayout();
        }
    }

    // ------------------------------------------------------------------ info window

    /** Main thread: shows the marker's info window in place of any other. */
    void showInfoWindowView(final Marker marker) {
        if (mInfoWindowView != null) {
            removeView(mInfoWindowView);
        }
        View view = null;
        SeatMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
        if (adapter != null) {
            view = adapter.getInfoWindow(marker);
            if (view == null) {
                view = adapter.getInfoContents(marker);
            }
        }
        if (view == null) {
            TextView text = new TextView(getContext());
            text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
            text.setTextColor(Color.BLACK);
            text.setBackgroundColor(Color.WHITE);
            int padding = Math.round(8 * mDensity);
            text.setPadding(padding, padding, padding, padding);
            view = text;
        }
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMap.infoWindowClicked(marker);
            }
        });
        mInfoWindowMarker = marker;
        mInfoWindowView = view;
        addView(view, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Main thread: hides the marker's info window if it is the one shown. */
    void hideInfoWindowView(Marker marker) {
        if (mInfoWindowView != null && mInfoWindowMarker == marker) {
            removeView(mInfoWindowView);
            mInfoWindowView = null;
            mInfoWindowMarker = null;
        }
    }

    /** Puts the bottom centre of the info window on the marker's info window anchor. */
    private void layoutInfoWindow() {
        if (mInfoWindowView == null) {
            return;
        }
        RectF icon = markerRect(mInfoWindowMarker, mMap.getCameraPosition(), getWidth(), getHeight());
        float x = icon.left + mInfoWindowMarker.getInfoWindowAnchor().x * icon.width();
        float y = icon.top + mInfoWindowMarker.getInfoWindowAnchor().y * icon.height();
        int w = mInfoWindowView.getMeasuredWidth();
        int h = mInfoWindowView.getMeasuredHeight();
        int left = Math.round(x - w / 2f);
        int top = Math.round(y - h);
        mInfoWindowView.layout(left, top, left + w, top + h);
    }

    // ------------------------------------------------------------------ markers

    private Bitmap markerBitmap(Marker marker) {
        return marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
    }

    /** Screen rectangle of the marker's image. */
    private RectF markerRect(Marker marker, CameraPosition camera, int width, int height) {
        PointF p = Projection.toScreen(camera, width, height, marker.getPosition());
        Bitmap bitmap = markerBitmap(marker);
        float w = bitmap != null ? bitmap.getWidth() : MARKER_SIZE_DP * mDensity;
        float h = bitmap != null ? bitmap.getHeight() : MARKER_SIZE_DP * mDensity;
        float left = p.x - marker.getAnchor().x * w;
        float top = p.y - marker.getAnchor().y * h;
        return new RectF(left, top, left + w, top + h);
    }

    /** The topmost marker whose image (edges included) is under (x, y), or null. */
    Marker findMarkerAt(float x, float y) {
        CameraPosition camera = mMap.getCameraPosition();
        List<Marker> markers = mMap.getMarkers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            RectF r = markerRect(markers.get(i), camera, getWidth(), getHeight());
            if (x >= r.left && x <= r.right && y >= r.top && y <= r.bottom) {
                return markers.get(i);
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) {
                    mDragging = true;
                    mLastX = mDownX;
                    mLastY = mDownY;
                    mMap.beginUserInteraction();
                }
                if (mDragging) {
                    mMap.panBy(x - mLastX, y - mLastY);
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    if (x != mLastX || y != mLastY) {
                        mMap.panBy(x - mLastX, y - mLastY);
                    }
                    mMap.endUserInteraction();
                    mDragging = false;
                } else {
                    mMap.tap(x, y);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mMap.endUserInteraction();
                    mDragging = false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    // ------------------------------------------------------------------ drawing

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        CameraPosition camera = mMap.getCameraPosition();
        canvas.drawColor(mMap.getMapType() == SeatMap.MAP_TYPE_SATELLITE ? 0xff5f7050 : 0xfff2efe9);
        drawGrid(canvas, camera, width, height);

        for (Polyline line : mMap.getPolylines()) {
            Path path = new Path();
            boolean first = true;
            for (Utm point : line.getPoints()) {
                PointF p = Projection.toScreen(camera, width, height, point);
                if (first) {
                    path.moveTo(p.x, p.y);
                    first = false;
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            canvas.drawPath(path, mLinePaint);
        }

        GpsMarker gps = mMap.getGpsMarker();
        if (gps.isVisible() && gps.getCenter() != null) {
            PointF p = Projection.toScreen(camera, width, height, gps.getCenter());
            float accuracy = (float) (gps.getAccuracyRadius() / CameraUpdateFactory.metersPerPixel(camera.zoom));
            mFillPaint.setColor(0x332196f3);
            canvas.drawCircle(p.x, p.y, Math.min(accuracy, width + height), mFillPaint);
            mFillPaint.setColor(Color.WHITE);
            canvas.drawCircle(p.x, p.y, 8 * mDensity, mFillPaint);
            mFillPaint.setColor(0xff2196f3);
            canvas.drawCircle(p.x, p.y, 6 * mDensity, mFillPaint);
        }

        for (Marker marker : mMap.getMarkers()) {
            RectF r = markerRect(marker, camera, width, height);
            Bitmap bitmap = markerBitmap(marker);
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, r.left, r.top, null);
            } else {
                mFillPaint.setColor(0xffd03030);
                canvas.drawCircle(r.centerX(), r.centerY(), r.width() / 2, mFillPaint);
            }
        }
    }

    /** Faint UTM grid lines, a round number of metres apart and at least GRID_MIN_STEP_PX. */
    private void drawGrid(Canvas canvas, CameraPosition camera, int width, int height) {
        double step = Math.pow(10, Math.ceil(Math.log10(CameraUpdateFactory.metersPerPixel(camera.zoom) * GRID_MIN_STEP_PX)));
        UtmBounds box = UtmBounds.builder()
                .include(Projection.fromScreen(camera, width, height, 0, 0))
                .include(Projection.fromScreen(camera, width, height, width, 0))
                .include(Projection.fromScreen(camera, width, height, 0, height))
                .include(Projection.fromScreen(camera, width, height, width, height))
                .build();
        double minE = Math.floor(box.southwest.easting / step) * step;
        double minN = Math.floor(box.southwest.northing / step) * step;
        double maxE = box.northeast.easting;
        double maxN = box.northeast.northing;
        if ((maxE - minE) / step > 200 || (maxN - minN) / step > 200) {
            return;
        }
        for (double e = minE; e <= maxE; e += step) {
            PointF a = Projection.toScreen(camera, width, height, new Utm(e, minN));
            PointF b = Projection.toScreen(camera, width, height, new Utm(e, maxN));
            canvas.drawLine(a.x, a.y, b.x, b.y, mGridPaint);
        }
        for (double n = minN; n <= maxN; n += step) {
            PointF a = Projection.toScreen(camera, width, height, new Utm(minE, n));
            PointF b = Projection.toScreen(camera, width, height, new Utm(maxE, n));
            canvas.drawLine(a.x, a.y, b.x, b.y, mGridPaint);
        }
    }
}
