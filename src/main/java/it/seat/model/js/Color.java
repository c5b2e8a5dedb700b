/*
 * Holds the red, green and blue components that Gson reads from the JSON keys r, g and b. It is
 * Parcelable, so it can travel between components; the three ints are written and read back in a
 * fixed order.
 */
package it.seat.model.js;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Colour of a route step, as RGB components.
 */
public class Color implements Parcelable {

    @Expose
    @SerializedName("r")
    private int mRed;
    @Expose
    @SerializedName("g")
    private int mGreen;
    @Expose
    @SerializedName("b")
    private int mBlue;

    /**
     * Gson uses this no-argument constructor when creating instances; each component stays 0 until
     * parsing fills it.
     */
    public Color() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor below: red, green, then blue.
        dest.writeInt(this.mRed);
        dest.writeInt(this.mGreen);
        dest.writeInt(this.mBlue);
    }

    protected Color(Parcel in) {
        this.mRed = in.readInt();
        this.mGreen = in.readInt();
        this.mBlue = in.readInt();
    }

    public static final Parcelable.Creator<Color> CREATOR = new Parcelable.Creator<Color>() {
        @Override
        public Color createFromParcel(Parcel source) {
            return new Color(source);
        }

        @Override
        public Color[] newArray(int size) {
            return new Color[size];
        }
    };
}
