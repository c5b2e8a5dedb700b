package it.seat.model.forecast;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Validate;

/**
 * <pgmeteo day_part="-1" stamp="1638159106000">
 *   <location lon="7.048500" lat="45.004700" type="1">
 *     <details>
 *       <name>Sestriere</name>
 *       <province>TO</province>
 *     </details>
 *     <forecast>
 *       <day date="2021-10-06" tmax="20" tmin="11" value="1">
 *         <part id="0" desc="Notte" text="Poco nuvoloso" />
 *         <part id="1" desc="7-13" text="Poco nuvoloso" />
 *         <part id="2" desc="13-19" text="Poco nuvoloso" />
 *         <part id="3" desc="19-1" text="Poco nuvoloso" />
 *       </day>
 *       <day date="2021-10-07" tmax="17" tmin="9" value="0">
 *          <part id="0" desc="Notte" text="Sereno" />
 *          <part id="1" desc="7-13" text="Sereno" />
 *          <part id="2" desc="13-19" text="Poco nuvoloso" />
 *          <part id="3" desc="19-1" text="Sereno" />
 *       </day>
 *     </forecast>
 *   </location>
 *   <location lon="8.108900" lat="44.555200" type="1">
 *     <details>
 *       <name>Cuneo</name>
 *       <province>CN</province>
 *     </details>
 *     <forecast>
 *      <day date="2021-10-06" tmax="20" tmin="9" value="1">
 *          <part id="0" desc="Notte" text="Poco nuvoloso" />
 *          <part id="1" desc="7-13" text="Poco nuvoloso" />
 *          <part id="2" desc="13-19" text="Poco nuvoloso" />
 *          <part id="3" desc="19-1" text="Poco nuvoloso" />
 *      </day>
 *      <day date="2021-10-07" tmax="15" tmin="-2" value="0">
 *          <part id="0" desc="Notte" text="Sereno" />
 *          <part id="1" desc="7-13" text="Sereno" />
 *          <part id="2" desc="13-19" text="Poco nuvoloso" />
 *          <part id="3" desc="19-1" text="Sereno" />
 *      </day>
 *     </forecast>
 *  </location>
 * </pgmeteo>
 */
@Root(name = "pgmeteo")
public class PGMeteoRoot implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * day_part is required in XML and is read from the JSON key "day_part" by Gson.
     */
    @Attribute(name = "day_part")
    @SerializedName("day_part")
    private int dayPart;
    @ElementList(name="location", inline = true, empty = true, required = false)
    private ArrayList<Location> locations;

    public ArrayList<Location> getLocations() {
        return locations;
    }

    public int getDayPart() {
        return dayPart;
    }

    /**
     * Only Simple XML calls this, after locations is filled. Location has no day_part of its own,
     * so the root value is copied into each one. Objects built through Gson skip this and keep
     * Location dayPart at 0.
     */
    @Validate
    public void propagateDayPart(){
        // locations is null when the document has no location element, because it is not required.
        if (getLocations() == null) {
            return;
        }
        // Every location gets the same value. For example, day_part="-1" makes each
        // Location.getDayPart() return -1.
        for (Location loc: getLocations()){
            loc.setDayPart(getDayPart());
        }
    }

    @Override
    public String toString() {
        return "PGMeteoRoot{" +
                "dayPart=" + dayPart +
                ", locations=" + locations +
                '}';
    }
}
