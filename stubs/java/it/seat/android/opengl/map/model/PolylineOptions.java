/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): PolylineOptions, the
 * points of a line passed to SeatMap.addPolyline. Written from the app's calls only.
 */
package it.seat.android.opengl.map.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {

    private final List<Utm> points = new ArrayList<Utm>();

    public PolylineOptions add(Utm point) {
        points.add(point);
        return this;
    }

    /** For SeatMap.addPolyline. */
    public List<Utm> getPoints() {
        return points;
    }
}
