/*
 * One maneuver of a route leg, parsed from JSON: its id, time and distance, state, direction and
 * road-class codes, position, place and street names, public transport details, and several flags.
 * The integer flags are exposed as booleans that are true for any non-zero value. Through
 * CoordConvertible, x and y are the longitude and latitude fields, which the converter replaces
 * with UTM values.
 */
package it.seat.model.route;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import it.seat.model.route.enums.RouteStepState;

import java.io.Serializable;

public class RouteStep implements CoordConvertible, Serializable {

    private static final long serialVersionUID = 3229258008957011006L;
    @Expose
    @SerializedName("id")
    private int mId;
    @Expose
    @SerializedName("pt")
    private int mTime;
    @Expose
    @SerializedName("pdes")
    private int mDistance;
    @Expose
    @SerializedName("state")
    private RouteStepState mState;

    @Expose
    @SerializedName("dir")
    private int mDirections;
    @Expose
    @SerializedName("fc")
    private int mFunctionalClass;
    @Expose
    @SerializedName("sp")
    private int mSpecialFlags;
    /**
     * These initializers are defaults that apply when Gson builds the object through its
     * no-argument constructor and the JSON omits the key.
     */
    @Expose
    @SerializedName("cross")
    private int mCrossingCode = 0;
    @Expose
    @SerializedName("turn")
    private int mTurnCode = 0;
    /**
     * After UTM conversion these hold easting and northing, despite their names.
     */
    @Expose
    @SerializedName("x")
    private float mLon;
    @Expose
    @SerializedName("y")
    private float mLat;

    @Expose
    @SerializedName("loc")
    private String mCity;
    @Expose
    @SerializedName("dest_st")
    // destination street
    private String mDestinationStreet = "";
    @Expose
    @SerializedName("pt_type")
    private String mPublicTrasport = "";
    @Expose
    @SerializedName("pt_stops")
    private int mPublicStop = 0;

    /**
     * This defaults to 1, so a step whose JSON has no through key reports through traffic as
     * allowed.
     */
    @Expose
    @SerializedName("through")
    private int mIsThroughTrafficAllowed = 1;
    @Expose
    @SerializedName("ecop")
    private int mIsEcopassRequired = 0;
    @Expose
    @SerializedName("stlev")
    private int mIsStreetLevelPresent = 0;
    @Expose
    @SerializedName("dsc")
    private String mStreet = "";

    @Expose
    @SerializedName("rb_exit")
    private int mRoundExit;

    public int getId() {
        return mId;
    }

    public int getTime() {
        return mTime;
    }

    public int getDistance() {
        return mDistance;
    }

    public RouteStepState getState() {
        return mState;
    }

    public int getDirection() {
        return mDirections;
    }

    public int getFunctionalClass() {
        return mFunctionalClass;
    }

    /**
     * Returns the raw sp flag bits unchanged.
     */
    public int getRestrictions() {
        return mSpecialFlags;
    }

    public int getCrossingCode() {
        return mCrossingCode;
    }

    public int getTurnCode() {
        return mTurnCode;
    }

    public float getX() {
        return mLon;
    }

    public float getY() {
        return mLat;
    }

    public void setY(float y) {
        mLat = y;
    }

    public void setX(float x) {
        mLon = x;
    }

    public String getCity() {
        return mCity;
    }

    public String getToAddress() {
        return mDestinationStreet;
    }

    public boolean isThroughTrafficAllowed() {
        return mIsThroughTrafficAllowed != 0;
    }

    public boolean isEcopass() {
        return mIsEcopassRequired != 0;
    }

    public boolean isStreetLevel() {
        return mIsStreetLevelPresent != 0;
    }

    public String getAddress() {
        return mStreet;
    }

    public int getRoundExit() {
        return mRoundExit;
    }

    /**
     * Returns the direction code as decimal text, for example 12 becomes "12", not a readable
     * sentence.
     */
    public CharSequence getDescription() {
        return Integer.toString(mDirections, 10);
    }

    public String getPublicTrasport() {
        return mPublicTrasport;
    }

    /**
     * The pt_stops count, which defaults to 0 when the JSON omits it.
     */
    public int getPublicStop() {
        return mPublicStop;
    }
}
