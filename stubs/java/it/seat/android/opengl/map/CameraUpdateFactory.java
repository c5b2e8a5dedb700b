/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): CameraUpdateFactory.
 * It also owns the map scale, mpp(z) = 7000 / 2^z metres per pixel, used by Projection too, and
 * the viewport size that newUtmBounds fits into: the last size of a MapView, or the screen.
 */
package it.seat.android.opengl.map;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.EnumSet;

import it.seat.android.opengl.map.model.CameraPosition;
import it.seat.android.opengl.map.model.Utm;
import it.seat.android.opengl.map.model.UtmBounds;

public class CameraUpdateFactory {

    private static final double METERS_PER_PIXEL_AT_ZOOM_0 = 7000.0;

    private static volatile int sViewportWidth;
    private static volatile int sViewportHeight;

    /**
     * Only the types in the set are applied; the set is copied.
     */
    public static CameraUpdate newCameraPosition(EnumSet<CameraUpdate.CameraUpdateType> types, float bearing, Utm target,
            float tilt, float zoom) {
        return new CameraUpdate(EnumSet.copyOf(types), target, zoom, bearing, tilt);
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(EnumSet.allOf(CameraUpdate.CameraUpdateType.class), position.target, position.zoom,
                position.bearing, position.tilt);
    }

    /**
     * Centre of the bounds, the largest zoom at which they fit the viewport less the padding on
     * each side, north up and no tilt. The zoom is worked out here, at once.
     */
    public static CameraUpdate newUtmBounds(UtmBounds bounds, int paddingPx) {
        int width = Math.max(1, viewportWidth() - 2 * paddingPx);
        int height = Math.max(1, viewportHeight() - 2 * paddingPx);
        double needed = Math.max((bounds.northeast.easting - bounds.southwest.easting) / width,
                (bounds.northeast.northing - bounds.southwest.northing) / height);
        float zoom = SeatMap.getMaxZoomLevel();
        if (needed > 0) {
            zoom = SeatMap.clampZoom((float) (Math.log(METERS_PER_PIXEL_AT_ZOOM_0 / needed) / Math.log(2)));
        }
        return new CameraUpdate(EnumSet.allOf(CameraUpdate.CameraUpdateType.class), bounds.getCenter(), zoom, 0, 0);
    }

    /**
     * Target and zoom; tilt and bearing stay.
     */
    public static CameraUpdate newUtmZoom(Utm target, float zoom) {
        return new CameraUpdate(EnumSet.of(CameraUpdate.CameraUpdateType.TARGET, CameraUpdate.CameraUpdateType.ZOOM),
                target, zoom, 0, 0);
    }

    public static double getMetersPerPixelAtMaxZoom() {
        return metersPerPixel(SeatMap.getMaxZoomLevel());
    }

    static double metersPerPixel(float zoom) {
        return METERS_PER_PIXEL_AT_ZOOM_0 / Math.pow(2.0, zoom);
    }

    static void setViewportSize(int width, int height) {
        sViewportWidth = width;
        sViewportHeight = height;
    }

    static int viewportWidth() {
        return sViewportWidth > 0 ? sViewportWidth : screenMetrics().widthPixels;
    }

    static int viewportHeight() {
        return sViewportHeight > 0 ? sViewportHeight : screenMetrics().heightPixels;
    }

    private static DisplayMetrics screenMetrics() {
        Context context = MapsInitializer.getContext();
        return context != null ? context.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
    }
}
