/*
 * A rectangular bounding area given by minimum and maximum x and y values. Its CoordConvertible
 * methods map only to the minimum corner, so code working through that interface moves one corner.
 * The maximum corner has separate setMaxX and setMaxY methods. The area is read from min_x, max_x,
 * min_y and max_y in JSON and written to a Parcel field by field.
 */
package it.seat.model.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RouteRegion implements Parcelable, CoordConvertible {

    @Expose
    @SerializedName("min_x")
    private float mMinEasting;
    @Expose
    @SerializedName("max_x")
    private float mMaxEasting;
    @Expose
    @SerializedName("min_y")
    private float mMinNorthing;
    @Expose
    @SerializedName("max_y")
    private float mMaxNorthing;

    /**
     * setY and setX touch only the minimum corner. The converter depends on this split to convert
     * the two corners one after the other without the first write affecting the second read.
     */
    public void setY(float y) {
        this.mMinNorthing = y;
    }

    public void setX(float x) {
        this.mMinEasting = x;
    }

    public void setMaxY(float y) {
        this.mMaxNorthing = y;
    }

    public void setMaxX(float x) {
        this.mMaxEasting = x;
    }

    public float getX() {
        return mMinEasting;
    }

    public float getY() {
        return mMinNorthing;
    }

    public float getMaxX() {
        return mMaxEasting;
    }

    public float getMaxY() {
        return mMaxNorthing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The written order is min x, max x, min y, max y, which is not the getter order. The
        // Parcel constructor must read in this same sequence.
        dest.writeFloat(this.mMinEasting);
        dest.writeFloat(this.mMaxEasting);
        dest.writeFloat(this.mMinNorthing);
        dest.writeFloat(this.mMaxNorthing);
    }

    public RouteRegion() {
    }

    /**
     * This mirrors writeToParcel. Reading y before x would swap eastings and northings.
     */
    protected RouteRegion(Parcel in) {
        this.mMinEasting = in.readFloat();
        this.mMaxEasting = in.readFloat();
        this.mMinNorthing = in.readFloat();
        this.mMaxNorthing = in.readFloat();
    }

    public static final Parcelable.Creator<RouteRegion> CREATOR = new Parcelable.Creator<RouteRegion>() {
        public RouteRegion createFromParcel(Parcel source) {
            return new RouteRegion(source);
        }

        public RouteRegion[] newArray(int size) {
            return new RouteRegion[size];
        }
    };
}
