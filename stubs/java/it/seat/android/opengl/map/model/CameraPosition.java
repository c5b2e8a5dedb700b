/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): CameraPosition, an
 * immutable snapshot of the map camera. Written from the app's calls only.
 */
package it.seat.android.opengl.map.model;

public class CameraPosition {

    public final Utm target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    private CameraPosition(Utm target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}";
    }

    public static class Builder {
        private Utm target;
        private float zoom;
        private float tilt;
        private float bearing;

        public Builder target(Utm target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder tilt(float tilt) {
            this.tilt = tilt;
            return this;
        }

        public Builder bearing(float bearing) {
            this.bearing = bearing;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, tilt, bearing);
        }
    }
}
