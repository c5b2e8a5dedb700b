/*
 * One alternative route: its total time and distance, endpoint ids, bounding regions, and the legs
 * it is made of. Gson fills it using short JSON keys such as tt and rplan. It moves between
 * Android components as a Parcelable, with its regions and legs written as typed lists.
 */
package it.seat.model.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RoutePlan implements Parcelable {

    @Expose
    @SerializedName("tt")
    private int mTime;
    @Expose
    @SerializedName("td")
    private int mDistance;
    @SerializedName("from")
    private int mFromId;
    @SerializedName("to")
    private int mToId;
    @Expose
    @SerializedName("regions")
    private List<RouteRegion> mRegions;
    @Expose
    @SerializedName("rplan")
    private List<RouteLeg> mLegs;

    public int getTime() {
        return mTime;
    }

    public int getDistance() {
        return mDistance;
    }

    public int getFromId() {
        return mFromId;
    }

    public int getToId() {
        return mToId;
    }

    public List<RouteRegion> getRegions() {
        return mRegions;
    }

    public List<RouteLeg> getLegs() {
        return mLegs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mTime);
        dest.writeInt(this.mDistance);
        dest.writeInt(this.mFromId);
        dest.writeInt(this.mToId);
        // Regions and legs are written with writeTypedList. The Parcel constructor rebuilds them
        // with the matching CREATORs after the four ints, so the field order must stay the same in
        // both methods.
        dest.writeTypedList(this.mRegions);
        dest.writeTypedList(this.mLegs);
    }

    public RoutePlan() {
    }

    /**
     * This mirrors writeToParcel field by field. A list written as null comes back as null from
     * createTypedArrayList.
     */
    protected RoutePlan(Parcel in) {
        this.mTime = in.readInt();
        this.mDistance = in.readInt();
        this.mFromId = in.readInt();
        this.mToId = in.readInt();
        this.mRegions = in.createTypedArrayList(RouteRegion.CREATOR);
        this.mLegs = in.createTypedArrayList(RouteLeg.CREATOR);
    }

    public static final Parcelable.Creator<RoutePlan> CREATOR = new Parcelable.Creator<RoutePlan>() {
        public RoutePlan createFromParcel(Parcel source) {
            return new RoutePlan(source);
        }

        public RoutePlan[] newArray(int size) {
            return new RoutePlan[size];
        }
    };
}
