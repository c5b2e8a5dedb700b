/*
 * Top-level "response" element of a PPG search: reference coordinates, a maximum result count and
 * a list of PPGPOIResult. After Simple reads it (through @Validate) and after the Parcel
 * constructor rebuilds it, aggregate folds each run of consecutive results whose UTM positions
 * compare equal into the first of the run. getResults then returns only those run heads, with the
 * others reachable as their aggregated children.
 */
package it.seat.model.ppg;

import android.os.Parcel;
import android.os.Parcelable;

import it.seat.android.opengl.map.utils.SortedArrayList;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Validate;

@Root(name = "response")
public class PPGRoot implements HasListOfPinnable {

    @Element(name = "max_results", required = false)
    private int maxResult;
    @Element(name = "longitude")
    private double longitude;
    @Element(name = "latitude")
    private double latitude;

    public PPGRoot() {
    }

    /**
     * Raw parsed results; outside this class only the clustered list is exposed.
     */
    @ElementList(empty = true, name = "results", required = false)
    private SortedArrayList<PPGPOIResult> results;

    @Element(required = false)
    private ArrayList<PPGPOIResult> clusteredPOIList;

    /**
     * Returns the clustered list, which stays null until aggregate has run on a non-empty results
     * list.
     */
    @Override
    public List<PPGPOIResult> getResults() {

        return getClusteredResults();
    }

    @Override
    public int getMaxResult() {
        return maxResult;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    /**
     * Each result is compared only with the current cluster head. For results A, B, C where B
     * compares equal to A and C does not, the list becomes [A, C] and A reports a group size of 2.
     * Equal positions that are not next to each other in iteration order form separate clusters.
     */
    @Override
    @Validate
    public void aggregate() {
        if (results != null && !results.isEmpty()) {
            clusteredPOIList = new ArrayList<PPGPOIResult>();

            PPGPOIResult prev = null;
            for (PPGPOIResult poiResult : results) {
                boolean isAggregatable = (prev != null && prev.compareTo(poiResult) == 0);

                if (!isAggregatable) {
                    clusteredPOIList.add(poiResult);
                    prev = poiResult;
                } else {
                    prev.addAggregatedPOI(poiResult);
                }
            }
        }
    }

    @Override
    public List<PPGPOIResult> getClusteredResults() {
        return clusteredPOIList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the raw results are written; clustered heads and their children are rebuilt by
     * aggregate in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.maxResult);
        dest.writeDouble(this.longitude);
        dest.writeDouble(this.latitude);
        dest.writeTypedList(this.results);
    }

    protected PPGRoot(Parcel in) {
        this.maxResult = in.readInt();
        this.longitude = in.readDouble();
        this.latitude = in.readDouble();
        this.results = new SortedArrayList<>();
        // A null list was written as absent and reads back as null: the results then stay empty.
        ArrayList<PPGPOIResult> tmpResults = in.createTypedArrayList(PPGPOIResult.CREATOR);
        if (tmpResults != null)
            this.results.addAll(tmpResults);
        aggregate();
    }

    public static final Parcelable.Creator<PPGRoot> CREATOR = new Parcelable.Creator<PPGRoot>() {
        @Override
        public PPGRoot createFromParcel(Parcel source) {
            return new PPGRoot(source);
        }

        @Override
        public PPGRoot[] newArray(int size) {
            return new PPGRoot[size];
        }
    };
}
