/*
 * Holds the parameters of a route search: origin, destination, type, mode, zone value, the
 * selected step and the route plan. State travels three ways: it is read from an extras bundle,
 * written back by toIntent under the same keys, or flattened into a Parcel. The plan itself never
 * travels. Only the bundle constructor fetches it from the application object; the Parcel and
 * three-argument constructors leave it null.
 */
package it.seat.tuttocitta.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import it.seat.model.route.RouteRoot;
import it.seat.tuttocitta.TuttoCittaApp;

public class RouteModelState implements Parcelable {
    /**
     * Defaults "c" and "f" stay in place when the extras lack the type or mode key.
     */
    private String mRouteType = "c";
    private String mRouteMode = "f";
    private int mRoutePtZone = 0;
    /**
     * Zero is also the fallback passed to getInt for both the zone and the selected step.
     */
    private int mCurrStep = 0;
    private final RouteRoot mRoutePlan;
    private final String mRouteFrom;
    private final String mRouteTo;

    public RouteModelState(Bundle extras, Context ctx) {
        // The plan comes from the shared application object, not from the extras. The application
        // context must be a TuttoCittaApp, or the cast throws ClassCastException.
        mRoutePlan = ((TuttoCittaApp)ctx.getApplicationContext()).getRouteRoot();

        // An absent from or to key leaves the field null.
        mRouteFrom = extras.getString("extra_route_from");
        mRouteTo = extras.getString("extra_route_to");

        // containsKey keeps the default only when the key is missing; a key present with a null
        // value stores null.
        if (extras.containsKey("extra_route_type"))
            mRouteType = extras.getString("extra_route_type");
        if (extras.containsKey("extra_route_mode"))
            mRouteMode = extras.getString("extra_route_mode");

        // The current field value (0) is the default, so a missing key keeps 0.
        mRoutePtZone = extras.getInt("extra_route_ptzone", mRoutePtZone);
        mCurrStep = extras.getInt("extra_route_step_selected", mCurrStep);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; reordering either side
     * shifts values into the wrong fields. The plan is not parcelled, so it is null here.
     */
    protected RouteModelState(Parcel in) {
        mRouteFrom = in.readString();
        mRouteTo = in.readString();
        mRouteType = in.readString();
        mRouteMode = in.readString();
        mRoutePtZone = in.readInt();
        mCurrStep = in.readInt();
        mRoutePlan = null;
    }

    public static final Creator<RouteModelState> CREATOR = new Creator<RouteModelState>() {
        @Override
        public RouteModelState createFromParcel(Parcel in) {
            return new RouteModelState(in);
        }

        @Override
        public RouteModelState[] newArray(int size) {
            return new RouteModelState[size];
        }
    };

    /**
     * Mode, zone and step keep their defaults "f", 0 and 0; the plan is null.
     */
    public RouteModelState(String routeFrom, String routeTo, String routeType) {
        mRoutePlan = null;
        mRouteFrom = routeFrom;
        mRouteTo = routeTo;
        mRouteType = routeType;
    }

    public RouteRoot getRoutePlan() {
        return mRoutePlan;
    }

    public String getRouteFrom() {
        return mRouteFrom;
    }

    public String getRouteTo() {
        return mRouteTo;
    }

    public String getRouteType() {
        return mRouteType;
    }

    public String getRouteMode() {
        return mRouteMode;
    }

    public int getRoutePtZone() {
        return mRoutePtZone;
    }

    public int getCurrStep() {
        return mCurrStep;
    }

    /**
     * Lets the selected step change after construction, so toIntent and writeToParcel carry the
     * new value.
     */
    public void setCurrStep(int currStep) {
        this.mCurrStep = currStep;
    }

    public Intent toIntent() {
        Intent routeState = new Intent();
        // An empty string is put under the plan key, not the plan. The bundle constructor never
        // reads this key and gets the plan from the application object instead.
        routeState.putExtra("extra_route_plan", "");
        routeState.putExtra("extra_route_from", mRouteFrom);
        routeState.putExtra("extra_route_to", mRouteTo);
        routeState.putExtra("extra_route_type", mRouteType);
        routeState.putExtra("extra_route_mode", mRouteMode);
        routeState.putExtra("extra_route_ptzone", mRoutePtZone);
        routeState.putExtra("extra_route_step_selected", mCurrStep);
        return routeState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRouteFrom);
        dest.writeString(mRouteTo);
        dest.writeString(mRouteType);
        dest.writeString(mRouteMode);
        dest.writeInt(mRoutePtZone);
        dest.writeInt(mCurrStep);
    }

    @Override
    public String toString() {
        return "RouteModelViewState{" +
                "mRouteFrom='" + mRouteFrom + '\'' +
                ", mRouteTo='" + mRouteTo + '\'' +
                ", mRouteType='" + mRouteType + '\'' +
                ", mRouteMode='" + mRouteMode + '\'' +
                ", mRoutePtZone=" + mRoutePtZone +
                ", mCurrStep=" + mCurrStep +
                '}';
    }

    /**
     * True only when a plan exists with at least one alternative. For instances built from a
     * Parcel or with the three-argument constructor it is always false.
     */
    public boolean isValidRouting() {
        return mRoutePlan != null && mRoutePlan.getAlternatives() != null && !mRoutePlan.getAlternatives().isEmpty();
    }
}
