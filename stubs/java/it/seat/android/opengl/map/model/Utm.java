/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): Utm, an immutable
 * UTM point (WGS84, northern hemisphere) that carries its zone. Written from the app's calls only.
 */
package it.seat.android.opengl.map.model;

public class Utm implements Comparable<Utm> {

    /** Zone used when none is given: 32 North, the grid of the whole map. */
    public static final int DEFAULT_ZONE = 32;

    public final double easting;
    public final double northing;
    public final int zone;

    public Utm(double easting, double northing) {
        this(easting, northing, DEFAULT_ZONE);
    }

    public Utm(double easting, double northing, int zone) {
        this.easting = easting;
        this.northing = northing;
        this.zone = zone;
    }

    /**
     * True when other lies within toleranceMeters (Euclidean, in the grid); false for null.
     */
    public boolean equals(Utm other, float toleranceMeters) {
        if (other == null) {
            return false;
        }
        double de = easting - other.easting;
        double dn = northing - other.northing;
        return Math.sqrt(de * de + dn * dn) <= toleranceMeters;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Utm)) {
            return false;
        }
        return compareTo((Utm) o) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(northing) * 31 + Double.doubleToLongBits(easting);
        return (int) (bits ^ (bits >>> 32)) * 31 + zone;
    }

    /**
     * Northing, then easting, then zone.
     */
    @Override
    public int compareTo(Utm another) {
        int cmp = Double.compare(northing, another.northing);
        if (cmp != 0) {
            return cmp;
        }
        cmp = Double.compare(easting, another.easting);
        if (cmp != 0) {
            return cmp;
        }
        return zone < another.zone ? -1 : (zone == another.zone ? 0 : 1);
    }

    @Override
    public String toString() {
        return "Utm{easting=" + easting + ", northing=" + northing + ", zone=" + zone + "N}";
    }

    public static class Builder {
        private double easting;
        private double northing;

        public Builder easting(double easting) {
            this.easting = easting;
            return this;
        }

        public Builder northing(double northing) {
            this.northing = northing;
            return this;
        }

        public Utm build() {
            return new Utm(easting, northing);
        }
    }
}
