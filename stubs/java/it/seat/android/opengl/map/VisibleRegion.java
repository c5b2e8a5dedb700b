/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): VisibleRegion, the
 * part of the map on screen, as the axis-aligned UTM box around the (possibly rotated) viewport.
 */
package it.seat.android.opengl.map;

import it.seat.android.opengl.map.model.UtmBounds;

public class VisibleRegion {

    public final UtmBounds utmBounds;

    VisibleRegion(UtmBounds utmBounds) {
        this.utmBounds = utmBounds;
    }
}
