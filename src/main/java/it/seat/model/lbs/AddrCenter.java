/*
 * Extends the geocoded location with an optional bound read from the Addr_Center XML node, and can
 * travel either as a Parcelable or by Java serialization. The parcel holds the parent's fields
 * first and the bound after them, so writeToParcel and the Parcel constructor must keep that same
 * order.
 */
package it.seat.model.lbs;

import android.os.Parcel;
import android.os.Parcelable;

import it.seat.model.geo.GeoLocation;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Represents the address (and location) geocoded by a geocode service.
 */
@Root(name = "Addr_Center")
public class AddrCenter extends GeoLocation implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Because required is false, this stays null when the response has no bound element.
     */
    @Element(name = "bound", required = false)
    private AddrBound bound = null;

    public AddrBound getBound() {
        return bound;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeSerializable(this.bound);
    }

    public AddrCenter() {
    }

    protected AddrCenter(Parcel in) {
        super(in);
        this.bound = (AddrBound) in.readSerializable();
    }

    public static final Parcelable.Creator<AddrCenter> CREATOR = new Parcelable.Creator<AddrCenter>() {
        @Override
        public AddrCenter createFromParcel(Parcel source) {
            return new AddrCenter(source);
        }

        @Override
        public AddrCenter[] newArray(int size) {
            return new AddrCenter[size];
        }
    };
}
