/*
 * Holds an immutable map location (a coordinate, city, address, zoom and display label) and
 * carries it between Android components as a Parcelable. Equality treats zooms within 0.01 as the
 * same. The parcel format is the fixed field order that writeToParcel writes and the Parcel
 * constructor reads back.
 */
package it.seat.model.js;

import android.os.Parcel;
import android.os.Parcelable;

import it.seat.model.route.Coord;

/**
 * Parcelable map location. The label is neither compared in equals, hashed, nor printed in
 * toString; the zoom is compared but not hashed.
 */
public class Location implements Parcelable {
    private final Coord position;
    private final String city;
    private final String address;
    private final float zoom;
    private final String label;

    /**
     * Uses the city as the label too, so getCity and getLabel return the same string.
     */
    public Location(Coord position, String city, String address, float zoom) {
        this(position, city, city, address, zoom);
    }

    /**
     * The label comes before the city in this signature, so callers must not swap the two string
     * arguments.
     */
    public Location(Coord position, String label, String city, String address, float zoom) {
        this.position = position;
        this.city = city;
        this.address = address;
        this.zoom = zoom;
        this.label = label;
    }

    public Coord getPosition() {
        return position;
    }

    public String getCity() {
        return city;
    }

    public String getAddress() {
        return address;
    }

    public float getZoom() {
        return zoom;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Location)) return false;

        Location location = (Location) o;

        // Address, city and position are dereferenced without null checks, so a Location built
        // with a null in any of them throws NullPointerException from equals and hashCode.
        if (!address.equals(location.address))
            return false;
        if (!city.equals(location.city))
            return false;
        if (!position.equals(location.position))
            return false;

        // Zooms of 10.0 and 10.005 compare equal, while 10.0 and 10.02 do not.
        return Math.abs(zoom - location.zoom) <= 0.01;

    }

    @Override
    public int hashCode() {
        int result = position.hashCode();
        result = 31 * result + city.hashCode();
        result = 31 * result + address.hashCode();
        // zoom is left out: equals matches zooms within 0.01, so such locations must hash alike.
        return result;
    }

    @Override
    public String toString() {
        // The zoom is printed with two decimals in the default locale, so 12.5 prints as 12.50.
        return "Location{" +
                "position=" + position +
                ", city='" + city + '\'' +
                ", address='" + address + '\'' +
                ", zoom=" + String.format("%1$.02f", zoom) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field by field,
        // so adding a field means changing both.
        dest.writeParcelable(this.position, 0);
        dest.writeString(this.city);
        dest.writeString(this.address);
        dest.writeFloat(this.zoom);
        dest.writeString(this.label);
    }

    protected Location(Parcel in) {
        // Coord's class loader is needed to rebuild the nested Parcelable.
        this.position = in.readParcelable(Coord.class.getClassLoader());
        this.city = in.readString();
        this.address = in.readString();
        this.zoom = in.readFloat();
        this.label = in.readString();
    }

    public static final Creator<Location> CREATOR = new Creator<Location>() {
        @Override
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        @Override
        public Location[] newArray(int size) {
            return new Location[size];
        }
    };
}
