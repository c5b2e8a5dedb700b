/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): CameraUpdate, a camera
 * change made by CameraUpdateFactory and applied by SeatMap.moveCamera. Only the fields named in
 * types are applied.
 */
package it.seat.android.opengl.map;

import java.util.EnumSet;

import it.seat.android.opengl.map.model.Utm;

public class CameraUpdate {

    public enum CameraUpdateType {
        TARGET, ZOOM, BEARING, TILT
    }

    public final EnumSet<CameraUpdateType> types;
    public final Utm target;
    public final float zoom;
    public final float bearing;
    public final float tilt;

    CameraUpdate(EnumSet<CameraUpdateType> types, Utm target, float zoom, float bearing, float tilt) {
        this.types = types;
        this.target = target;
        this.zoom = zoom;
        this.bearing = bearing;
        this.tilt = tilt;
    }
}
