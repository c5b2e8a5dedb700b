/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): RouteOptions, a
 * polyline that is a route, with the indexes of its turning points. The stand-in draws it as a
 * plain line.
 */
package it.seat.android.opengl.map.model;

public class RouteOptions extends PolylineOptions {

    private int[] turningPointsIndex;

    public RouteOptions() {
    }

    public void setTurningPointsIndex(int[] turningPointsIndex) {
        this.turningPointsIndex = turningPointsIndex;
    }
}
