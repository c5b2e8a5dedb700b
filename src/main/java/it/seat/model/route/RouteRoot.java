/*
 * The top-level route reply: a result code and message, the way points, and a list of alternative
 * RoutePlans. The code and text arrive as separate JSON fields. getResult combines them into a
 * ResultMessage on the first call and returns that cached object afterwards. The reply can be
 * passed in a Parcel or by Java serialization.
 */
package it.seat.model.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RouteRoot implements Parcelable, Serializable {

    private static final long serialVersionUID = 5644283138653409209L;
    /**
     * This is not filled from JSON. It is built lazily by getResult and also written to the
     * Parcel, so a copy keeps a message that was already built.
     */
    private ResultMessage mMessage;
    @Expose
    @SerializedName("msg")
    private String mMessageDescription;
    @Expose
    @SerializedName("msg_id")
    private int mMessageCode;
    @Expose
    @SerializedName("way_points")
    private List<WayPoint> mWayPoints;
    @Expose
    @SerializedName("alternatives")
    private List<RoutePlan> mAlternatives;

    public ResultMessage getResult() {
        // Built only once. Later calls return the same object rather than re-reading mMessageCode
        // and mMessageDescription.
        if (mMessage == null) {
            mMessage = new ResultMessage();
            mMessage.setCode(mMessageCode);
            mMessage.setDescription(mMessageDescription);
        }
        return mMessage;
    }

    public List<WayPoint> getWayPoints() {
        return mWayPoints;
    }

    public List<RoutePlan> getAlternatives() {
        return mAlternatives;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is message, description, code, way points, alternatives, and the Parcel
        // constructor reads in the same order. writeList stores each element together with its
        // type.
        dest.writeSerializable(this.mMessage);
        dest.writeString(this.mMessageDescription);
        dest.writeInt(this.mMessageCode);
        dest.writeList(this.mWayPoints);
        dest.writeList(this.mAlternatives);
    }

    public RouteRoot() {
    }

    protected RouteRoot(Parcel in) {
        this.mMessage = (ResultMessage) in.readSerializable();
        this.mMessageDescription = in.readString();
        this.mMessageCode = in.readInt();
        // The lists are created before readList fills them, so after unparcelling they are not
        // null. A list written as null comes back empty.
        this.mWayPoints = new ArrayList<WayPoint>();
        in.readList(this.mWayPoints, List.class.getClassLoader());
        this.mAlternatives = new ArrayList<RoutePlan>();
        in.readList(this.mAlternatives, List.class.getClassLoader());
    }

    public static final Parcelable.Creator<RouteRoot> CREATOR = new Parcelable.Creator<RouteRoot>() {
        public RouteRoot createFromParcel(Parcel source) {
            return new RouteRoot(source);
        }

        public RouteRoot[] newArray(int size) {
            return new RouteRoot[size];
        }
    };
}
