/*
 * Holds one point of interest that Simple XML reads from a response or that the Parcel constructor
 * rebuilds, and exposes it through POIResult. After XML reading, checkEvents turns the raw type
 * letter into a PointType and an engine code, swaps double quotes in the name for single quotes,
 * and stamps the point's coordinates onto any events before sorting them. Points are ordered by
 * their UTM position in zone 32, which lets a parent list group points at one spot through
 * addAggregatedPOI. Equality and hashing use only id.
 */
package it.seat.model.ppg;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import it.seat.android.opengl.map.model.LatLng;
import it.seat.android.opengl.map.model.Utm;
import it.seat.android.opengl.map.utils.ProjectionConversion;
import it.seat.map.interfaces.enums.PointType;
import it.seat.model.route.Coord;

import java.util.ArrayList;
import java.util.Collections;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Text;
import org.simpleframework.xml.core.Validate;

public class PPGPOIResult implements Parcelable, POIResult, Comparable<PPGPOIResult> {

    private static final long serialVersionUID = 1L;

    /**
     * Category text with an optional code attribute; the parcel writes code before value, and the
     * Parcel constructor must read them back in that same order.
     */
    public static class Category implements Parcelable {

        @Text
        private String value;
        @Attribute(required = false)
        private String code;

        public String getValue() {
            return value;
        }

        public String getCode() {
            return code;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.code);
            dest.writeString(this.value);
        }

        public Category() {
        }

        protected Category(Parcel in) {
            this.code = in.readString();
            this.value = in.readString();
        }

        public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
            @Override
            public Category createFromParcel(Parcel source) {
                return new Category(source);
            }

            @Override
            public Category[] newArray(int size) {
                return new Category[size];
            }
        };
    }

    @Element
    private String id;
    @Element(data = true)
    private String name;
    /**
     * Defaults to 1 when the element is absent; getGroupsize returns it only while the point has
     * no aggregated children.
     */
    @Element(required = false)
    private int groupsize = 1;
    @Element(data = true, required = false)
    private Category category;
    /**
     * Required in the XML; only the value 1 makes isInsertionist true and getType INSERZIONISTA,
     * and any other number gives INSERITO.
     */
    @Element(name = "is_insertionist", required = true)
    private int isInsertionist;
    @Element(required = false)
    private int hasDetail;
    /**
     * Holds the raw type letter only until checkEvents converts it and sets it back to null, so a
     * parcel written after validation carries null here.
     */
    @Element(name = "type", required = false)
    private String typeEvent;
    @Element(required = false)
    private String address;
    @Element(required = false)
    private String city;
    @Element(required = false)
    private String province;
    @Element(name = "longitude")
    private float lon;
    @Element(name = "latitude")
    private float lat;
    @Element(required = false)
    private int distance;
    @ElementList(empty = true, name = "phones", required = false)
    private ArrayList<Phone> phones;
    @SerializedName("urldetailmobile")
    @Element(name = "urldetailmobile", required = false)
    private String urldetail;
    @SerializedName("mobileapp")
    @Element(name = "mobileapp", required = false)
    private String webapp;

    /**
     * Se != null l'elemento è un aggregato.
     */
    private ArrayList<POIResult> aggregatedChildren;

    @Element(required = false)
    private Comments comments;

    public PPGPOIResult() {
    }

    /**
     * Reads every field in exactly the order writeToParcel writes them; adding, removing or moving
     * one field on only one side shifts every value after it. aggregatedChildren is not in the
     * parcel, so a rebuilt point starts with no children.
     */
    protected PPGPOIResult(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.groupsize = in.readInt();
        this.category = in.readParcelable(Category.class.getClassLoader());
        this.isInsertionist = in.readInt();
        this.hasDetail = in.readInt();
        this.typeEvent = in.readString();
        this.address = in.readString();
        this.city = in.readString();
        this.province = in.readString();
        this.lon = in.readFloat();
        this.lat = in.readFloat();
        this.distance = in.readInt();
        this.phones = in.createTypedArrayList(Phone.CREATOR);
        this.urldetail = in.readString();
        this.webapp = in.readString();
        this.comments = in.readParcelable(Comments.class.getClassLoader());
        this.userDetail = in.readString();
        this.events = in.createTypedArrayList(Event.CREATOR);
        this.isEvent = in.readByte() != 0;
        int tmpPointType = in.readInt();
        // -1 marks a null point type; any other value is an index into PointType.values(), so
        // reordering the enum constants changes what an existing parcel decodes to.
        this.pointType = tmpPointType == -1 ? null : PointType.values()[tmpPointType];
        this.engineType = in.readString();
    }

    /**
     * Simple calls this after it has filled the annotated fields. A missing type element is
     * treated as "Z".
     */
    @Validate
    private void checkEvents(){
        if (typeEvent == null) {
            typeEvent = "Z";
        }
        // Must run before typeEvent is cleared. For "Z", setPointType reads isInsertionist through
        // getType, which is already filled at this point.
        setPointType(typeEvent);
        this.typeEvent = null;

		/*
		 * shotgun! replace all " with '
		 */
        if (getName().contains("\"")){
            this.name = this.getName().replace("\"", "'");
        }

        // A non-empty events list marks the point as an event; each event gets this point's
        // longitude and latitude, then the list is sorted by Event's natural order. A null or
        // empty list leaves isEvent false.
        if (getEvents()!=null && getEvents().size()>0){
            isEvent = true;
            for (Event event : getEvents()) {
                event.setCoord(new Coord(getLon(), getLat()));
            }
            Collections.sort(events);
        } else {
            isEvent = false;
        }
    }

    /**
     * pointType, engineType and isEvent carry no XML annotation; they are set only by
     * checkEvents/setPointType or by the Parcel constructor.
     */
    private PointType pointType;
    private String engineType;
    private boolean isEvent;

    private ArrayList<Event> events;

    @Override
    public PointType getPointType() {
        return pointType;
    }

    @Override
    public boolean isEvent() {
        return isEvent;
    }

    public ArrayList<Event> getEvents() {
        return events;
    }

    public Comments getComments() {
        return comments;
    }

    public String getUrlDetail() {
        return urldetail;
    }

    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public int hasDetail() {
        return hasDetail;
    }

    @Override
    public String getToponym() {
        return address;
    }

    @Override
    public String getCity() {
        return city;
    }

    /**
     * Both this and getHamlet are final and always return null for this type.
     */
    @Override
    public final String getStreetN() {
        return null;
    }

    @Override
    public final String getHamlet() {
        return null;
    }

    @Override
    public String getProvince() {
        return province;
    }

    @Override
    public float getLon() {
        return lon;
    }

    @Override
    public float getLat() {
        return lat;
    }

    public int getDistance() {
        return distance;
    }

    @Override
    public ArrayList<Phone> getPhones() {
        return phones;
    }

    @Override
    public POIResult getParent() {
        return null;
    }

    public String getWebapp() {
        return webapp;
    }

    private String userDetail;

    /**
     * Every type starts with engine "PPG"; "P" switches it to "PB", and "Z" to "PG", with "I"
     * appended for an insertionist, so "Z" with isInsertionist 1 gives POI_TQ and "PGI". Any
     * letter not listed gives PointType.POI and keeps "PPG". type must not be null, since equals
     * is called on it.
     */
    public void setPointType(String type) {
        this.engineType = "PPG";
        if (type.equals("E")){
            this.pointType = PointType.POI_ARTECULTURA;
        } else if (type.equals("C")){
            this.pointType = PointType.POI_CONCERTI;
        } else if (type.equals("F")){
            this.pointType = PointType.POI_EVENTILOCALI;
        } else if (type.equals("S")){
            this.pointType = PointType.POI_EVENTILOCALI;
        } else if (type.equals("M")){
            this.pointType = PointType.POI_ARTECULTURA;
        } else if (type.equals("T")){
            this.pointType = PointType.POI_TEATRI;
        } else if (type.equals("P")){
            this.engineType = "PB";
            this.pointType = PointType.POI_TQ;
        } else if (type.equals("Z")){
            this.engineType = "PG";
            this.pointType = PointType.POI_TQ;
            if (getType().equals(POIType.INSERZIONISTA)) {
                this.engineType += "I";
            }
        } else {
            this.pointType = PointType.POI;

        }
    }

    public POIType getType() {
        return isInsertionist() ? POIType.INSERZIONISTA
                : POIType.INSERITO;
    }

    public boolean isInsertionist() {
        return isInsertionist == 1;
    }

    public String getCategory() {
        return category!= null ? category.getValue() : null;
    }

    public String getCategoryCode() {
        return category != null ? category.getCode() : null;
    }

    @Override
    public String getEngineType() {
        return this.engineType;
    }

    @Override
    public String getTitle1() {
        return null;
    }

    @Override
    public String getTitle2() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public boolean isTranslatable() {
        return false;
    }

    public String getUserDetail() {
        return this.userDetail;
    }

    /**
     * True only for the two category codes checked below; with no category the code is null and
     * both checks give false.
     */
    public boolean hasOpenings(){
        return isSuperMarket() || isPharmacy();
    }

    public boolean isPharmacy(){
        return "003405100".equals(getCategoryCode());
    }

    public boolean isSuperMarket(){
        return "008635600".equals(getCategoryCode());
    }

    /**
     * Compares only id, so two points at different positions with the same id are equal; id is a
     * required element.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PPGPOIResult)) return false;

        PPGPOIResult that = (PPGPOIResult) o;

        return id.equals(that.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    /**
     * An aggregate counts its children plus itself: two added children give 3. Without children
     * the XML groupsize is returned.
     */
    @Override
    public int getGroupsize() {
        return aggregatedChildren != null ? aggregatedChildren.size() + 1 : groupsize;
    }

    /**
     * Computed afresh on each call, always in UTM zone 32 whatever the longitude.
     */
    @Override
    public Utm getUtmPosition() {
        return ProjectionConversion.LLtoUTM(
                new LatLng.Builder()
                        .longitude(this.getLon())
                        .latitude(this.getLat())
                        .build(), 32);
    }

    /**
     * Delegates to Utm's ordering; PPGRoot treats a result of 0 as the same map spot and merges
     * the points.
     */
    @Override
    public int compareTo(PPGPOIResult another) {
        return this.getUtmPosition().compareTo(another.getUtmPosition());
    }

    /**
     * Null is ignored. The list is created on the first add, so a null getAggregatedChildren means
     * the point is not an aggregate.
     */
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.groupsize);
        dest.writeParcelable(this.category, 0);
        dest.writeInt(this.isInsertionist);
        dest.writeInt(this.hasDetail);
        dest.writeString(this.typeEvent);
        dest.writeString(this.address);
        dest.writeString(this.city);
        dest.writeString(this.province);
        dest.writeFloat(this.lon);
        dest.writeFloat(this.lat);
        dest.writeInt(this.distance);
        dest.writeTypedList(this.phones);
        dest.writeString(this.urldetail);
        dest.writeString(this.webapp);
        dest.writeParcelable(this.comments, 0);
        dest.writeString(this.userDetail);
        dest.writeTypedList(this.events);
        dest.writeByte(this.isEvent ? (byte) 1 : (byte) 0);
        // Writes -1 for a null point type, else its ordinal, matching the read in the Parcel
        // constructor.
        dest.writeInt(this.pointType == null ? -1 : this.pointType.ordinal());
        dest.writeString(this.engineType);
    }

    public static final Parcelable.Creator<PPGPOIResult> CREATOR = new Parcelable.Creator<PPGPOIResult>() {
        @Override
        public PPGPOIResult createFromParcel(Parcel source) {
            return new PPGPOIResult(source);
        }

        @Override
        public PPGPOIResult[] newArray(int size) {
            return new PPGPOIResult[size];
        }
    };
}
