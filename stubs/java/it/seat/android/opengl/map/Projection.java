/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): Projection, between
 * UTM points and MapView pixels. It reads the live camera and view size on every call: the
 * target sits at the view centre, mpp(zoom) metres per pixel, the map turned by the bearing
 * (the bearing direction points up). Tilt is not drawn, so it plays no part.
 */
package it.seat.android.opengl.map;

import android.graphics.Point;
import android.graphics.PointF;

import it.seat.android.opengl.map.model.CameraPosition;
import it.seat.android.opengl.map.model.Utm;
import it.seat.android.opengl.map.model.UtmBounds;

public class Projection {

    private final SeatMap map;

    Projection(SeatMap map) {
        this.map = map;
    }

    public VisibleRegion getVisibleRegion() {
        CameraPosition camera = map.getCameraPosition();
        int width = map.getViewportWidth();
        int height = map.getViewportHeight();
        UtmBounds.Builder builder = UtmBounds.builder();
        builder.include(fromScreen(camera, width, height, 0, 0));
        builder.include(fromScreen(camera, width, height, width, 0));
        builder.include(fromScreen(camera, width, height, 0, height));
        builder.include(fromScreen(camera, width, height, width, height));
        return new VisibleRegion(builder.build());
    }

    public Point toScreenLocation(Utm point) {
        PointF p = toScreen(map.getCameraPosition(), map.getViewportWidth(), map.getViewportHeight(), point);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    public Utm fromScreenLocation(Point point) {
        return fromScreen(map.getCameraPosition(), map.getViewportWidth(), map.getViewportHeight(), point.x, point.y);
    }

    static PointF toScreen(CameraPosition camera, int width, int height, Utm point) {
        double mpp = CameraUpdateFactory.metersPerPixel(camera.zoom);
        double b = Math.toRadians(camera.bearing);
        double de = point.easting - camera.target.easting;
        double dn = point.northing - camera.target.northing;
        double right = (de * Math.cos(b) - dn * Math.sin(b)) / mpp;
        double up = (de * Math.sin(b) + dn * Math.cos(b)) / mpp;
        return new PointF((float) (width / 2.0 + right), (float) (height / 2.0 - up));
    }

    static Utm fromScreen(CameraPosition camera, int width, int height, float x, float y) {
        double mpp = CameraUpdateFactory.metersPerPixel(camera.zoom);
        double b = Math.toRadians(camera.bearing);
        double right = (x - width / 2.0) * mpp;
        double up = (height / 2.0 - y) * mpp;
        return new Utm(camera.target.easting + right * Math.cos(b) + up * Math.sin(b),
                camera.target.northing - right * Math.sin(b) + up * Math.cos(b), camera.target.zone);
    }
}
