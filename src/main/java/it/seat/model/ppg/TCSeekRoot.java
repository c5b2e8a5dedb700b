/*
 * Gson-read search response whose "ds" array holds TcSeekPOIResult entries and whose "tot" gives
 * the total count, plus request settings for language and sort order. aggregate sorts a copy of
 * the results and merges consecutive entries that share title2 and whose compareTo distance is
 * under 3. The Parcel constructor restores the fields, relinks each result's delta children to it,
 * then rebuilds the clusters, which are not parcelled.
 */
package it.seat.model.ppg;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import it.seat.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class TCSeekRoot implements HasListOfPinnable {

    /**
     * Fields are read in the same order writeToParcel writes them; sortby uses -1 for null and
     * otherwise an ordinal of SortByValues.
     */
    protected TCSeekRoot(Parcel in) {
        this.results = in.createTypedArrayList(TcSeekPOIResult.CREATOR);
        this.tot = in.readInt();
        this.maxResult = in.readInt();
        this.lang = in.readString();
        int tmpSortby = in.readInt();
        this.sortby = tmpSortby == -1 ? null : Constants.SortByValues.values()[tmpSortby];

        // setParent(null) clears each top-level result's parent and points each of its delta
        // children back at it, links that the parcel does not store.
        if (results != null){
            for (POIResult child : getResults()) {
                ((TcSeekPOIResult)child).setParent(null);
            }
        }

        aggregate();
    }

    public static final Parcelable.Creator<TCSeekRoot> CREATOR = new Parcelable.Creator<TCSeekRoot>() {
        @Override
        public TCSeekRoot createFromParcel(Parcel source) {
            return new TCSeekRoot(source);
        }

        @Override
        public TCSeekRoot[] newArray(int size) {
            return new TCSeekRoot[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(this.results);
        dest.writeInt(this.tot);
        dest.writeInt(this.maxResult);
        dest.writeString(this.lang);
        dest.writeInt(this.sortby == null ? -1 : this.sortby.ordinal());
    }

    public TCSeekRoot() {
    }

    @SerializedName("tot")
    private int tot;
    private int maxResult;
    /**
     * Defaults: the ISO3 language code of Locale.ITALY and sorting by distance.
     */
    private String lang = Locale.ITALY.getISO3Language();
    private Constants.SortByValues sortby = Constants.SortByValues.distance;

    @SerializedName("ds")
    private ArrayList<TcSeekPOIResult> results;

    private ArrayList<TcSeekPOIResult> clusteredPOIList;

    @Override
    public List<TcSeekPOIResult> getResults() {
        return results;
    }

    /**
     * This response carries no reference point, so both coordinates are always 0.
     */
    @Override
    public double getLongitude() {
        return 0;
    }

    @Override
    public double getLatitude() {
        return 0;
    }

    @Override
    public List<TcSeekPOIResult> getClusteredResults() {
        return clusteredPOIList;
    }

    /**
     * Sorting a copy keeps results in its received order. Each entry is checked only against the
     * current cluster head: with equal title2, compareTo values of 2 or -2 merge the entry into
     * the head, while 3 starts a new cluster.
     */
    @Override
    public void aggregate() {
        if (results!= null && !results.isEmpty()){
            ArrayList<TcSeekPOIResult> sortedResults = new ArrayList<TcSeekPOIResult>();
            sortedResults.addAll(results);
            Collections.sort(sortedResults);
            clusteredPOIList = new ArrayList<TcSeekPOIResult>();

            TcSeekPOIResult prev = null;
            for (TcSeekPOIResult poiResult : sortedResults) {
                boolean isAggregatable = (prev != null
                            && TextUtils.equals(prev.getTitle2(), poiResult.getTitle2())
                            && Math.abs(prev.compareTo(poiResult)) < 3);

                if (!isAggregatable) {
                    clusteredPOIList.add(poiResult);
                    prev = poiResult;
                } else {
                    prev.addAggregatedPOI(poiResult);
                }
            }
        }
    }

    /**
     * Reports the tot count from the response, not the maxResult field.
     */
    @Override
    public int getMaxResult() {
        return tot;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public Constants.SortByValues getSortby() {
        return sortby;
    }

    public void setSortby(Constants.SortByValues sortby) {
        this.sortby = sortby;
    }

    public void setMaxResult(int maxResult) {
        this.maxResult = maxResult;
    }
}
