/*
 * Extends TcSeekPOIResultBase with a nested delta list of child results and with the clustering
 * hooks that TCSeekRoot.aggregate calls. The parcel holds the base fields followed by delta, whose
 * entries are read back with this same creator, recursively. aggregatedChildren is not parcelled
 * and must be rebuilt by the owner.
 */
package it.seat.model.ppg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TcSeekPOIResult extends TcSeekPOIResultBase implements Parcelable {

    private List<TcSeekPOIResult> delta;

    /**
     * Sets this entry's parent in the base class, then makes every delta child point back to this
     * entry; empty or null delta is skipped.
     */
    public void setParent(TcSeekPOIResult parent) {
        super.parent = parent;

        if (delta != null && delta.size() > 0) {
            for (TcSeekPOIResultBase currentChild : delta) {
                currentChild.parent = this;
            }
        }

    }

    /**
     * Always null, whatever setParent stored in the base class.
     */
    @Override
    public POIResult getParent() {
        return null;
    }

    /**
     * Se != null l'elemento è un aggregato.
     */
    private ArrayList<POIResult> aggregatedChildren;

    /**
     * Two merged neighbours give 3; without them the base class group size is returned.
     */
    @Override
    public int getGroupsize() {
        return aggregatedChildren != null ? aggregatedChildren.size() + 1 : super.getGroupsize();
    }

    @Override
    public void addAggregatedPOI(POIResult poiResult) {
        if (poiResult != null) {
            if (aggregatedChildren == null) {
                aggregatedChildren = new ArrayList<POIResult>();
            }

            aggregatedChildren.add(poiResult);
        }
    }

    @Override
    public ArrayList<POIResult> getAggregatedChildren() {
        return aggregatedChildren;
    }

    public TcSeekPOIResult() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.delta);
    }

    /**
     * Base fields first, then delta, mirroring writeToParcel; swapping the order would misread
     * every field after the base part.
     */
    protected TcSeekPOIResult(Parcel in) {
        super(in);
        this.delta = in.createTypedArrayList(CREATOR);
    }

    public static final Parcelable.Creator<TcSeekPOIResult> CREATOR = new Parcelable.Creator<TcSeekPOIResult>() {
        @Override
        public TcSeekPOIResult createFromParcel(Parcel source) {
            return new TcSeekPOIResult(source);
        }

        @Override
        public TcSeekPOIResult[] newArray(int size) {
            return new TcSeekPOIResult[size];
        }
    };
}
