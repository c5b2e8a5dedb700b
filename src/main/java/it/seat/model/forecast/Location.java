package it.seat.model.forecast;

import com.google.gson.annotations.SerializedName;

import it.seat.model.route.Coord;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * <location lon="7.048500" lat="45.004700" type="1">
 * <details>
 * <name>Sestriere</name>
 * <province>TO</province>
 * </details>
 * <forecast>
 * <day date="2021-10-06" tmax="20" tmin="11" value="1">
 * <part id="0" desc="Notte" text="Poco nuvoloso" />
 * <part id="1" desc="7-13" text="Poco nuvoloso" />
 * <part id="2" desc="13-19" text="Poco nuvoloso" />
 * <part id="3" desc="19-1" text="Poco nuvoloso" />
 * </day>
 * <day date="2021-10-07" tmax="17" tmin="9" value="0">
 * <part id="0" desc="Notte" text="Sereno" />
 * <part id="1" desc="7-13" text="Sereno" />
 * <part id="2" desc="13-19" text="Poco nuvoloso" />
 * <part id="3" desc="19-1" text="Sereno" />
 * </day>
 * </forecast>
 * </location>
 */
public class Location implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A missing lat reads as 0.
     */
    @Attribute(required = false)
    private float lat;
    /**
     * Both Simple XML and Gson read this field under "lon", so the Java name differs from the wire
     * name.
     */
    @Attribute(name = "lon", required = false)
    @SerializedName("lon")
    private float lng;
    @Attribute
    private int type;
    @Element
    private Details details;
    /**
     * The forecast element is required, since required keeps its default. Each day element is
     * parsed as a Day.
     */
    @ElementList (entry="day", empty=true)
    private ArrayList<Day> forecast;

    /**
     * No XML attribute maps to dayPart. PGMeteoRoot copies it in during validation, and it stays 0
     * on any other path.
     */
    private int dayPart;

    public float getLng() {
        return lng;
    }

    public float getLat() {
        return lat;
    }

    public int getType() {
        return type;
    }

    public Details getDetails() {
        return details;
    }

    public ArrayList<Day> getForecast() {
        return forecast;
    }

    public int getDayPart() {
        return dayPart;
    }

    public void setDayPart(int daypart) {
        dayPart = daypart;
    }

    /**
     * This overwrites the parsed lat/lon, and coord must be non-null.
     */
    public void setCoord(Coord coord) {
        this.lat = coord.getLat();
        this.lng = coord.getLon();
    }

    @Override
    public String toString() {
        return "Location{" +
                "lng=" + lng +
                ", lat=" + lat +
                ", type=" + type +
                ", details=" + details +
                ", dayPart=" + dayPart +
                ", forecast=" + forecast +
                '}';
    }
}
