/*
 * Describes a parcelable container of point results placed at a latitude and longitude, with the
 * raw results, a clustered view built by aggregate, and a maximum result count.
 */
package it.seat.model.ppg;

import android.os.Parcelable;

import java.util.List;

public interface HasListOfPinnable extends Parcelable {

    public abstract double getLatitude();

    public abstract double getLongitude();

    public abstract List<? extends POIResult> getResults();

    void aggregate();

    List<? extends POIResult> getClusteredResults();

    public abstract int getMaxResult();
}
