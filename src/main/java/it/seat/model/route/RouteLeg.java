package it.seat.model.route;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.seat.model.js.Color;

import java.util.ArrayList;
import java.util.List;

/**
 * One leg of a plan: totals, route type, path coordinates, parallel per-step arrays and step
 * objects. RouteRootCoordConverter rewrites its coordinates in place.
 */
public class RouteLeg implements Parcelable {

    @SerializedName("tt")
    private int mTime;
    @SerializedName("td")
    private int mDistance;
    @SerializedName("from")
    private int mFromId;
    @SerializedName("to")
    private int mToId;
    @Expose
    @SerializedName("rtg")
    private String mRouteType;

    /**
     * An array containing the route itinerary coordinates defined as (x,y).
     */
    @Expose
    @SerializedName("coords")
    private Coord[] mCoordsArray;

    /**
     * An array containing one value for each step. Each value represents the
     * end index of the corresponding step into the path given by the coords
     * array.
     */
    @Expose
    @SerializedName("steps_ends")
    private int[] mStepEndsArray;

    /**
     * An array containing one value for each step. Each value is the index of
     * the first point of the corresponding step in the coords array.
     */
    @Expose
    @SerializedName("steps_coords")
    private int[] mStepIndexInCoordsArray;

    /**
     * An array which specifies the color of each step.
     */
    @Expose
    @SerializedName("steps_colors")
    private Color[] mStepColorsArray;

    /**
     * An array containing one value for each step. Each value represents the
     * type of the corresponding step.
     */
    @Expose
    @SerializedName("steps_type")
    private int[] mStepTypesArray;

    /**
     * Coordinates (lon, lat) of the step starting point
     */
    @Expose
    @SerializedName("steps_ll")
    private Coord[] mStepLatLonArray;

    /**
     * An array containing one value for each step, describing the
     * corresponding step.
     */
    @Expose
    @SerializedName("steps_desc")
    private int[] mStepDescriptionArray;

    @Expose
    @SerializedName("rleg")
    private List<RouteStep> mSteps;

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

    public String getRouteType() {
        return mRouteType;
    }

    /**
     * True only when the route type, trimmed, equals "atq"; a null type gives false.
     */
    public boolean isPublicTransport() {
        return mRouteType != null ? mRouteType.trim().equals("atq") : false;
    }

    public Coord[] getCoords() {
        return mCoordsArray;
    }

    public int[] getStepEnds() {
        return mStepEndsArray;
    }

    public int[] getStepIndexInCoords() {
        return mStepIndexInCoordsArray;
    }

    public Color[] getStepColors() {
        return mStepColorsArray;
    }

    public int[] getStepTypes() {
        return mStepTypesArray;
    }

    public Coord[] getStepLatLons() {
        return mStepLatLonArray;
    }

    public int[] getStepDescriptions() {
        return mStepDescriptionArray;
    }

    public List<RouteStep> getSteps() {
        return mSteps;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The arrays are written in a different order from their declaration, with colors right after
     * coords; RouteLeg(Parcel) must read them in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mTime);
        dest.writeInt(this.mDistance);
        dest.writeInt(this.mFromId);
        dest.writeInt(this.mToId);
        dest.writeString(this.mRouteType);
        // RouteStep is Serializable rather than Parcelable, so each step is written as a
        // serialized value.
        dest.writeList(this.mSteps);
        // A null typed array is written as length -1 and read back as null.
        dest.writeTypedArray(this.mCoordsArray, flags);
        dest.writeTypedArray(this.mStepColorsArray, flags);
        dest.writeIntArray(this.mStepEndsArray);
        dest.writeIntArray(this.mStepIndexInCoordsArray);
        dest.writeIntArray(this.mStepTypesArray);
        dest.writeTypedArray(this.mStepLatLonArray, flags);
        dest.writeIntArray(this.mStepDescriptionArray);
    }

    public RouteLeg() {
    }

    protected RouteLeg(Parcel in) {
        this.mTime = in.readInt();
        this.mDistance = in.readInt();
        this.mFromId = in.readInt();
        this.mToId = in.readInt();
        this.mRouteType = in.readString();
        // After unparceling, steps are always a non-null list, which is empty if null was written.
        this.mSteps = new ArrayList<RouteStep>();
        in.readList(this.mSteps, List.class.getClassLoader());
        this.mCoordsArray = in.createTypedArray(Coord.CREATOR);
        this.mStepColorsArray = in.createTypedArray(Color.CREATOR);
        this.mStepEndsArray = in.createIntArray();
        this.mStepIndexInCoordsArray = in.createIntArray();
        this.mStepTypesArray = in.createIntArray();
        this.mStepLatLonArray = in.createTypedArray(Coord.CREATOR);
        this.mStepDescriptionArray = in.createIntArray();
    }

    public static final Parcelable.Creator<RouteLeg> CREATOR = new Parcelable.Creator<RouteLeg>() {
        public RouteLeg createFromParcel(Parcel source) {
            return new RouteLeg(source);
        }

        public RouteLeg[] newArray(int size) {
            return new RouteLeg[size];
        }
    };
}
