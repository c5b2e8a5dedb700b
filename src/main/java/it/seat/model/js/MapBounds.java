/*
 * Holds a map viewport as a zoom level, four corner points and a centre. getMin and getMax return
 * the same objects as getBotLeft and getTopRight, so callers that need a min/max box read those
 * two corners. No code here assigns the fields.
 */
package it.seat.model.js;

import it.seat.model.route.Coord;

public class MapBounds {
    private int zoom;
    private Coord topLeft;
    private Coord botLeft;
    private Coord topRight;
    private Coord botRight;
    private Coord center;

    public int getZoom() {
        return zoom;
    }

    /**
     * Get the South-west point
     *
     * @return bot-left point
     */
    public Coord getMin() {
        return botLeft;
    }

    /**
     * Get the North-East point
     *
     * @return top-right point
     */
    public Coord getMax() {
        return topRight;
    }

    public Coord getTopLeft() {
        return topLeft;
    }

    public Coord getTopRight() {
        return topRight;
    }

    public Coord getBotLeft() {
        return botLeft;
    }

    public Coord getBotRight() {
        return botRight;
    }

    public Coord getCenter() {
        return center;
    }
}
