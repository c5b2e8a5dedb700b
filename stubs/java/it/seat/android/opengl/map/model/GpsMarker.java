/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): GpsMarker, the
 * current-position dot. Immutable: each fluent call returns a changed copy, which
 * SeatMap.setGpsMarker then shows.
 */
package it.seat.android.opengl.map.model;

public class GpsMarker {

    public enum GpsMode {
        MODE_NORTH, MODE_COMPASS
    }

    private final Utm center;
    private final float accuracyRadius;
    private final GpsMode gpsMode;
    private final float bearing;
    private final boolean visible;

    /**
     * Called by SeatMap only: the hidden marker the map starts with.
     */
    public GpsMarker() {
        this(null, 0, GpsMode.MODE_NORTH, 0, false);
    }

    private GpsMarker(Utm center, float accuracyRadius, GpsMode gpsMode, float bearing, boolean visible) {
        this.center = center;
        this.accuracyRadius = accuracyRadius;
        this.gpsMode = gpsMode;
        this.bearing = bearing;
        this.visible = visible;
    }

    public GpsMarker center(Utm center) {
        return new GpsMarker(center, accuracyRadius, gpsMode, bearing, visible);
    }

    /** In metres. */
    public GpsMarker accuracyRadius(float accuracyRadius) {
        return new GpsMarker(center, accuracyRadius, gpsMode, bearing, visible);
    }

    public GpsMarker gpsMode(GpsMode gpsMode) {
        return new GpsMarker(center, accuracyRadius, gpsMode, bearing, visible);
    }

    public GpsMarker bearing(float bearing) {
        return new GpsMarker(center, accuracyRadius, gpsMode, bearing, visible);
    }

    public boolean isVisible() {
        return visible;
    }

    /** Called by SeatMap.setGpsMarker / removeGpsMarker only. */
    public GpsMarker visible(boolean visible) {
        return new GpsMarker(center, accuracyRadius, gpsMode, bearing, visible);
    }

    /** For the stand-in's MapView. */
    public Utm getCenter() {
        return center;
    }

    /** For the stand-in's MapView. */
    public float getAccuracyRadius() {
        return accuracyRadius;
    }
}
