package it.seat.model.route;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A route end point as the routing service resolved it. x and y hold longitude and latitude as
 * received, and UTM easting and northing after RouteRootCoordConverter runs.
 */
public class WayPoint implements CoordConvertible, Serializable {

    private static final long serialVersionUID = 1L;

    @Expose
    @SerializedName("x")
    private float mX;
    @Expose
    @SerializedName("y")
    private float mY;
    @Expose
    @SerializedName("loc")
    private String mCity;
    @Expose
    @SerializedName("dsc")
    private String mAddress;

    @Override
    public float getX() {
        return mX;
    }

    @Override
    public void setX(float x) {
        mX = x;
    }

    @Override
    public float getY() {
        return mY;
    }

    @Override
    public void setY(float y) {
        mY = y;
    }

    public String getCity() {
        return mCity;
    }

    public String getAddress() {
        return mAddress;
    }
}
