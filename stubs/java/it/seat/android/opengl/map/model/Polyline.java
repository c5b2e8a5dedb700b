/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): Polyline, a line
 * drawn on the map, made only by SeatMap.addPolyline.
 */
package it.seat.android.opengl.map.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import it.seat.android.opengl.map.SeatMap;

public class Polyline {

    private final SeatMap map;
    private final List<Utm> points;

    /**
     * Called by SeatMap.addPolyline only.
     */
    public Polyline(SeatMap map, List<Utm> points) {
        this.map = map;
        this.points = Collections.unmodifiableList(new ArrayList<Utm>(points));
    }

    public void remove() {
        map.removePolyline(this);
    }

    /** For the stand-in's MapView. */
    public List<Utm> getPoints() {
        return points;
    }
}
