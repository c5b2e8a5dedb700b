/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): MarkerOptions, the
 * fluent description of a marker passed to SeatMap.addMarker. Written from the app's calls only.
 */
package it.seat.android.opengl.map.model;

public class MarkerOptions {

    Utm position;
    BitmapDescriptor icon;
    String title;
    String snippet;
    /** Point of the icon (fractions of its width and height) that sits on the position. */
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    /** Point of the icon (fractions of its width and height) where the info window's tip sits. */
    float infoWindowAnchorU = 0.5f;
    float infoWindowAnchorV = 0.0f;

    public MarkerOptions position(Utm position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v) {
        this.infoWindowAnchorU = u;
        this.infoWindowAnchorV = v;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public Utm getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }
}
