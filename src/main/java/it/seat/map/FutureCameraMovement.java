/*
 * Collects the parts of a pending camera change through chained setters. Each setter stores its
 * value and adds the matching CameraUpdateType to types, so a reader can tell which of zoom,
 * target, bearing and tilt were actually set. Unset numeric parts hold -1 and an unset target
 * holds null.
 */
package it.seat.map;

import it.seat.android.opengl.map.CameraUpdate;
import it.seat.android.opengl.map.model.Utm;

import java.util.EnumSet;

public class FutureCameraMovement {

    /**
     * Public and mutable. reset replaces it with a new empty set rather than clearing the old one,
     * so a reference taken earlier keeps the old flags.
     */
    public EnumSet<CameraUpdate.CameraUpdateType> types;
    private float zoom;
    private Utm target;
    private float bearing;
    private float tilt;

    public FutureCameraMovement() {
        reset();
    }

    /**
     * Runs from the constructor as well, so a new instance starts with no parts set. After reset,
     * only types says which values are meaningful, because -1 could also be passed in as a real
     * value.
     */
    public void reset() {
        types = EnumSet.noneOf(CameraUpdate.CameraUpdateType.class);
        zoom = -1f;
        target = null;
        bearing = -1f;
        tilt = -1f;
    }

    public float getZoom() {
        return zoom;
    }

    public FutureCameraMovement zoom(float zoom) {
        this.types.add(CameraUpdate.CameraUpdateType.ZOOM);
        this.zoom = zoom;
        return this;
    }

    public Utm getTarget() {
        return target;
    }

    public FutureCameraMovement target(Utm target) {
        this.types.add(CameraUpdate.CameraUpdateType.TARGET);
        this.target = target;
        return this;
    }

    public float getBearing() {
        return bearing;
    }

    public FutureCameraMovement setBearing(float bearing) {
        this.types.add(CameraUpdate.CameraUpdateType.BEARING);
        this.bearing = bearing;
        return this;
    }

    public float getTilt() {
        return tilt;
    }

    public FutureCameraMovement tilt(float tilt) {
        this.types.add(CameraUpdate.CameraUpdateType.TILT);
        this.tilt = tilt;
        return this;
    }

    @Override
    public String toString() {
        return "FutureCameraMovement{" +
                "types=" + types +
                ", zoom=" + zoom +
                ", target=" + target +
                ", bearing=" + bearing +
                ", tilt=" + tilt +
                '}';
    }
}
