/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): Marker, a point drawn
 * on the map, made only by SeatMap.addMarker. Its info window is shown by the SeatMap/MapView.
 */
package it.seat.android.opengl.map.model;

import android.graphics.PointF;

import it.seat.android.opengl.map.SeatMap;

public class Marker {

    private final SeatMap map;
    private final String id;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private final PointF anchor;
    private final PointF infoWindowAnchor;
    private volatile Utm position;

    /**
     * Called by SeatMap.addMarker only.
     */
    public Marker(SeatMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon;
        this.anchor = new PointF(options.anchorU, options.anchorV);
        this.infoWindowAnchor = new PointF(options.infoWindowAnchorU, options.infoWindowAnchorV);
    }

    public String getId() {
        return id;
    }

    public Utm getPosition() {
        return position;
    }

    public void setPosition(Utm position) {
        this.position = position;
        map.refresh();
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    /**
     * Takes the marker (and its info window) off the map; calling it again does nothing.
     */
    public void remove() {
        map.removeMarker(this);
    }

    /** For the stand-in's MapView: the image, possibly null. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** For the stand-in's MapView: the icon point that sits on the position. */
    public PointF getAnchor() {
        return anchor;
    }

    /** For the stand-in's MapView: the icon point where the info window's tip sits. */
    public PointF getInfoWindowAnchor() {
        return infoWindowAnchor;
    }

    @Override
    public String toString() {
        return "Marker{id=" + id + ", position=" + position + ", title=" + title + "}";
    }
}
