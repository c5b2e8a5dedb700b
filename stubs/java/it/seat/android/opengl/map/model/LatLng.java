/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): LatLng, a WGS84
 * latitude/longitude pair in degrees. Written from the app's calls only.
 */
package it.seat.android.opengl.map.model;

public class LatLng {

    public final double latitude;
    public final double longitude;

    /**
     * Latitude first.
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LatLng)) {
            return false;
        }
        LatLng other = (LatLng) o;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(latitude) * 31 + Double.doubleToLongBits(longitude);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "LatLng{latitude=" + latitude + ", longitude=" + longitude + "}";
    }

    /**
     * May be reused: every build() returns a new LatLng.
     */
    public static class Builder {
        private double latitude;
        private double longitude;

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public LatLng build() {
            return new LatLng(latitude, longitude);
        }
    }
}
