/*
 * A phone entry mapped by Simple XML: the element's text becomes number, and the optional type
 * attribute becomes type. It is also Parcelable and Serializable. Only the number is exposed
 * through a getter, while type is kept only to travel through the parcel.
 */
package it.seat.model.ppg;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A phone number of a result, e.g. {@code <phone type="tel">011 5551234</phone>}.
 */
@Root(name = "phone")
public class Phone implements Parcelable, Serializable {

    private static final long serialVersionUID = 1L;

    @Text
    private String number;
    /**
     * Optional: a phone element without a type attribute still parses, with type left null.
     */
    @Attribute(required = false)
    private String type;

    public Phone() {
    }

    public String getNumber() {
        return number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor reads: number, then type.
        dest.writeString(this.number);
        dest.writeString(this.type);
    }

    /**
     * writeString and readString both carry null, so a missing type or number survives the round
     * trip.
     */
    protected Phone(Parcel in) {
        this.number = in.readString();
        this.type = in.readString();
    }

    public static final Parcelable.Creator<Phone> CREATOR = new Parcelable.Creator<Phone>() {
        @Override
        public Phone createFromParcel(Parcel source) {
            return new Phone(source);
        }

        @Override
        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    };
}
