/*
 * Models the root of an XML geocode response, read by the Simple XML framework and passed between
 * components as a Parcelable or Serializable. After the fields are read, the validate hook derives
 * a map zoom level from the outcome code and the coordinate level. isAmbiguous uses the outcome
 * code and the choice list to tell a unique match from one that needs a user choice. The parcel
 * keeps the derived zoom, so a rebuilt copy needs no new parse.
 */
package it.seat.model.lbs;

import android.os.Parcel;
import android.os.Parcelable;

import it.seat.model.geo.GeoLocation;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Validate;

/**
 * Represents the root of an LBS geocode service response
 */
@Root(name = "Addr_MapOut_U")
public class LBSRoot implements Parcelable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * OUT_OK -> OK.<br>
     * No errors found
     */
    public static final int OUT_OK = 0;
    /**
     * OUT_STREET_OK -> Correct Street, wrong street number.
     */
    public static final int OUT_STREET_OK = 1;
    /**
     * OUT_STREET_AMB -> Ambiguous Street, correct street number
     */
    public static final int OUT_STREET_AMB = 2;
    /**
     * OUT_LOC_KO -> Wrong town
     */
    public static final int OUT_LOC_KO = 3;
    /**
     * OUT_ADDR_KO -> Ambiguous street, wrong street number
     */
    public static final int OUT_ADDR_KO = 4;
    /**
     * OUT_STREETNUM_KO -> Unique street, wrong street number
     */
    public static final int OUT_STREETNUM_KO = 5;
    /**
     * OUT_STATE_OK -> State level
     */
    public static final int OUT_STATE_OK = 6;
    /**
     * OUT_PARAMS_KO -> Missing required search parameter
     */
    public static final int OUT_PARAMS_KO = 7;
    /**
     * OUT_REGION_OK -> Region level
     */
    public static final int OUT_REGION_OK = 8;
    /**
     * OUT_PROV_OK -> Province level
     */
    public static final int OUT_PROV_OK = 9;
    /**
     * OUT_LOC_AMB -> Ambiguous city
     */
    public static final int OUT_LOC_AMB = 10;
    /**
     * OUT_ZONE_OK -> Zip Code level
     */
    public static final int OUT_ZONE_OK = 40;
    /**
     * OUT_MACRO_OK -> County level
     */
    public static final int OUT_MACRO_OK = 60;
    /**
     * OUT_POI_LIST -> PoI Search: found more than one result
     */
    public static final int OUT_POI_LIST = 31;
    /**
     * OUT_POO_LIST -> PoO Search: found more than one result
     */
    public static final int OUT_POO_LIST = 32;
    /**
     * OUT_UNKNOW_ERR -> Unknown error
     */
    public static final int OUT_UNKNOW_ERR = 99;
    /**
     * Every element below is optional, so an absent node leaves its field at the initializer or
     * Java default: null for the objects, and 0 for outcod and levelCoord. An outcod of 0 matches
     * OUT_OK.
     */
    @Element(name = "Addr_Center", required = false)
    private AddrCenter addressCenter = null;
    @ElementList(name = "Addr_Choice", empty = true, required = false)
    private ArrayList<GeoLocation> topoAddr = null;
    @Element(name = "reverse_geocoding", required = false)
    private String reverse;
    @Element(required = false)
    private int outcod;
    @Element(name = "level_coord", required = false)
    private int levelCoord;
    @Element(required = false)
    private In in;
    /**
     * Not mapped from XML; it is set only by elaborateZoomFromResponse or restored from a parcel.
     */
    private int zoomLevel;
    // Used by MapsApiZoomToOpenGlMapZoom
    static final int[] conversionTable = {
            16, // -3 -> 16
            15, // -2 -> 15
            14, // -1 -> 14
            13, //  0 -> 13
            12, //  1 -> 12
            11, //  2 -> 11
            10, //  3 -> 10
            9, //  4 ->  9
            8, //  5 ->  8
            7, //  6 ->  7
            6, //  7 ->  6
            5, //  8 ->  5
            4, //  9 ->  4
            3, // 10 ->  3
            2, // 11 ->  2
            1, // 12 ->  1
            0, // 13 ->  0
    };

    /**
     * Maps a zoom from -3 to 13 to 13 minus that zoom by indexing the table at zoom + 3. For
     * example, zoom 0 reads index 3 and gives 13, and zoom 13 reads index 16 and gives 0. Any zoom
     * outside that range throws ArrayIndexOutOfBoundsException.
     */
    public static int MapsApiZoomToOpenGlMapZoom(int zoom) {
        return conversionTable[zoom + 3];
    }

    @Validate
    private void elaborateZoomFromResponse() {
        switch (getOutcod()) {
            case OUT_OK:
            case OUT_ADDR_KO:
            case OUT_STREETNUM_KO:
            case OUT_MACRO_OK:
                // For these codes the zoom is 13 by default, 9 when the coordinate level is 3 and
                // 12 when it is 2; for example, outcod 4 with levelCoord 2 gives 12.
                this.zoomLevel = 13;
                if (getLevelCoord() == 3) {
                    this.zoomLevel = 9;
                } else if (getLevelCoord() == 2) {
                    this.zoomLevel = 12;
                }
                break;
            case OUT_STATE_OK:
                this.zoomLevel = 1;
                break;
            case OUT_REGION_OK:
                this.zoomLevel = 4;
                break;
            case OUT_PROV_OK:
                this.zoomLevel = 6;
                break;
            case OUT_ZONE_OK:
                this.zoomLevel = 7;
                break;
            case OUT_UNKNOW_ERR:
            case OUT_PARAMS_KO:
            // Codes not listed, such as OUT_STREET_OK or OUT_LOC_AMB, leave zoomLevel unchanged,
            // which is 0 on a freshly parsed object.
            default:
                break;
        }
    }

    public In getIn() {
        return in;
    }

    public int getOutcod() {
        return outcod;
    }

    public int getLevelCoord() {
        return levelCoord;
    }

    public String getReverse() {
        return reverse;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public ArrayList<GeoLocation> getTopoAddr() {
        return topoAddr;
    }

    public AddrCenter getAddressCenter() {
        return addressCenter;
    }

    public boolean isAmbiguous() {
        // These six codes are never ambiguous. Any other code counts as ambiguous whenever the
        // choice list exists, even if it is empty; for example, OUT_REGION_OK with a choice list
        // returns true.
        switch (getOutcod()) {
            case OUT_OK:
            case OUT_STREET_OK:
            case OUT_STATE_OK:
            case OUT_PROV_OK:
            case OUT_ZONE_OK:
            case OUT_MACRO_OK:
                return false;
            default:
                return getTopoAddr() != null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. Two fields go through Java serialization,
        // the choice list goes as typed Parcelables, and the rest as primitives and a string.
        dest.writeSerializable(this.addressCenter);
        dest.writeTypedList(this.topoAddr);
        dest.writeString(this.reverse);
        dest.writeInt(this.outcod);
        dest.writeInt(this.levelCoord);
        dest.writeSerializable(this.in);
        dest.writeInt(this.zoomLevel);
    }

    public LBSRoot() {
    }

    protected LBSRoot(Parcel in) {
        this.addressCenter = (AddrCenter) in.readSerializable();
        // Each choice is rebuilt with GeoLocation's own creator.
        this.topoAddr = in.createTypedArrayList(GeoLocation.CREATOR);
        this.reverse = in.readString();
        this.outcod = in.readInt();
        this.levelCoord = in.readInt();
        this.in = (In) in.readSerializable();
        this.zoomLevel = in.readInt();
    }

    public static final Parcelable.Creator<LBSRoot> CREATOR = new Parcelable.Creator<LBSRoot>() {
        @Override
        public LBSRoot createFromParcel(Parcel source) {
            return new LBSRoot(source);
        }

        @Override
        public LBSRoot[] newArray(int size) {
            return new LBSRoot[size];
        }
    };

    /**
     * Source retention means the compiler drops this annotation, so it only marks outcome-code
     * values in source.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface OutCode {}
}
