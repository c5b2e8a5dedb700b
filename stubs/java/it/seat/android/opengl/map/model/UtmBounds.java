/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): UtmBounds, an
 * axis-aligned box in the UTM grid. Written from the app's calls only.
 */
package it.seat.android.opengl.map.model;

public class UtmBounds {

    /** Minimum easting and minimum northing. */
    public final Utm southwest;
    /** Maximum easting and maximum northing. */
    public final Utm northeast;

    private UtmBounds(Utm southwest, Utm northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Utm getCenter() {
        return new Utm((southwest.easting + northeast.easting) / 2, (southwest.northing + northeast.northing) / 2,
                southwest.zone);
    }

    @Override
    public String toString() {
        return "UtmBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }

    public static class Builder {
        private boolean empty = true;
        private double minE;
        private double minN;
        private double maxE;
        private double maxN;
        private int zone = Utm.DEFAULT_ZONE;

        public Builder include(Utm point) {
            if (empty) {
                minE = maxE = point.easting;
                minN = maxN = point.northing;
                zone = point.zone;
                empty = false;
            } else {
                minE = Math.min(minE, point.easting);
                maxE = Math.max(maxE, point.easting);
                minN = Math.min(minN, point.northing);
                maxN = Math.max(maxN, point.northing);
            }
            return this;
        }

        public UtmBounds build() {
            if (empty) {
                throw new IllegalStateException("no point included");
            }
            return new UtmBounds(new Utm(minE, minN, zone), new Utm(maxE, maxN, zone));
        }
    }
}
