/*
 * A point that stores the same position twice, as lon/lat and as x/y, so JSON using either naming
 * fills it. The setters and the float and string constructors always write both pairs. The lon and
 * lat getters fall back to x and y when their own field is zero. It can also be parsed from
 * "lat,lon (label)" text, and travels by Parcel or Java serialization.
 */
package it.seat.model.route;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Coord implements Parcelable, CoordConvertible, Serializable{

    private static final long serialVersionUID = -2995227192536176656L;
    @SerializedName("lon")
    private float mLon = 0;
    @Expose(serialize = true)
    @SerializedName("x")
    private float mX = 0;
    @SerializedName("lat")
    private float mLat = 0;
    @Expose(serialize = true)
    @SerializedName("y")
    private float mY = 0;

    /**
     * The label from the parsed string, or the "lat,lon" text when no label was given. It is null
     * when never parsed or set.
     */
    private String data;

    public Coord(){ }

    public Coord(float x, float y){
        mLon = x;
        mX = x;
        mLat = y;
        mY = y;
    }

    /**
     *
     * @param uriParam
     *            Input string format : lat,lon (address)
     */
    public Coord(String uriParam) {

        // Group 1 is latitude, group 3 is longitude, and group 6 is the text inside the optional
        // parentheses. For example, "45.5, 9.2 (Home)" gives lat 45.5, lon 9.2 and data "Home",
        // while "45.5,9.2" gives data "45.5,9.2".
        String pattern = "([-+]?\\d+(\\.\\d+)?),\\s*([-+]?\\d+(\\.\\d+)?)\\s*(\\((.*)\\))?";

        Pattern p = Pattern.compile(pattern);
        Matcher m = p.matcher(uriParam);
        // matches() must consume the whole input, so text with leading spaces or extra words
        // leaves every coordinate at 0 and data null.
        if (m.matches()) {
            if( m.group(1) != null && m.group(3) != null ){
                mLat = mY = Float.parseFloat(m.group(1));
                mLon = mX = Float.parseFloat(m.group(3));
                data = m.group(6);
                if (TextUtils.isEmpty(data)) {
                    data =  mLat + "," + mLon;
                }
            }
        }
    }

    public float getX() { return mX; }

    public float getY() { return mY; }

    /**
     * Zero counts as unset here, so a point at exactly longitude 0 returns mX, which holds the
     * same value once any setter has run.
     */
    public float getLon() {
        return mLon == 0 ? mX : mLon;
    }

    public float getLat() {
        return mLat == 0 ? mY : mLat;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setLon(float lon) {
        mX = lon;
        mLon = mX;
    }

    public void setLat(float lat) {
        mY = lat;
        mLat = mY;
    }

    public void setX(float x) {
        mX = x;
        mLon = mX;
    }

    public void setY(float y) {
        mY = y;
        mLat = mY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!( o instanceof Coord)) return false;

        Coord that = (Coord) o;

        // Only x and y take part in equality, so lon/lat and data are ignored. Float.compare
        // treats NaN as equal to itself and 0.0 as different from -0.0.
        if (Float.compare(that.mX, mX) != 0) return false;
        return Float.compare(that.mY, mY) == 0;

    }

    @Override
    public int hashCode() {
        // The != test is false for both +0.0f and -0.0f, so both zeros hash to 0.
        int result = (mX != +0.0f ? Float.floatToIntBits(mX) : 0);
        result = 31 * result + (mY != +0.0f ? Float.floatToIntBits(mY) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Coord{" + "x=" + mX + ", y=" + mY + '}';
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is lon, lat, x, y, data, and the Parcel constructor must read in this same
        // order.
        dest.writeFloat(this.mLon);
        dest.writeFloat(this.mLat);
        dest.writeFloat(this.mX);
        dest.writeFloat(this.mY);
        dest.writeString(this.data);
    }

    protected Coord(Parcel in) {
        this.mLon = in.readFloat();
        this.mLat = in.readFloat();
        this.mX = in.readFloat();
        this.mY = in.readFloat();
        this.data = in.readString();
    }

    public static final Parcelable.Creator<Coord> CREATOR = new Parcelable.Creator<Coord>() {
        public Coord createFromParcel(Parcel source) { return new Coord(source); }

        public Coord[] newArray(int size) { return new Coord[size]; }
    };
}
