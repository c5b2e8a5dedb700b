/*
 * Holds one forecast day read from an XML day element by the Simple XML framework: date, optional
 * temperature extremes and value come from attributes, and the part elements become a list. Once
 * the fields are filled, the validation hook parses the date string into a Calendar, so callers
 * can read either form.
 */
package it.seat.model.forecast;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Validate;

/**
 *
 * <day date="2021-10-06" tmax="20" tmin="11" value="1">
 *   <part id="0" desc="Notte" text="Poco nuvoloso" />
 *   <part id="1" desc="7-13" text="Poco nuvoloso" />
 *   <part id="2" desc="13-19" text="Poco nuvoloso" />
 *   <part id="3" desc="19-1" text="Poco nuvoloso" />
 * </day>
 */
public class Day implements Serializable {

    private static final long serialVersionUID = 1L;

    @Attribute
    private String date;
    /**
     * Optional: when the attribute is absent the field keeps the int default 0, so 0 cannot be
     * told apart from a missing value; the same holds for tmin and value.
     */
    @Attribute(required = false)
    private int tmax;
    @Attribute(required = false)
    private int tmin;
    @Attribute(required = false)
    private int value;

    /**
     * Not mapped to XML; only convertDate fills it, so it stays null on an instance that was not
     * deserialized.
     */
    private Calendar dateFormatted;

    /**
     * Inline means part elements sit directly under day with no wrapping element; with none
     * present the list can stay null.
     */
    @ElementList (inline=true, required = false, name="part")
    private ArrayList<Part> parts;

    /**
     * Simple XML calls this after filling the fields. A date such as 2021-10-06 becomes a Calendar
     * at midnight of that day in the default time zone. A malformed date throws ParseException,
     * which propagates out of the read.
     */
    @Validate
    private void convertDate() throws ParseException, Exception {
        if (getDate() != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN);
            dateFormatted = Calendar.getInstance();
            dateFormatted.setTime(formatter.parse(getDate()));
        }
    }

    public ArrayList<Part> getParts() {
        return parts;
    }

    public String getDate() {
        return date;
    }

    public Calendar getDateFormatted() {
        return dateFormatted;
    }

    public int getTmax() {
        return tmax;
    }

    public int getTmin() {
        return tmin;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Day{" +
                "date='" + date + '\'' +
                ", tmax=" + tmax +
                ", tmin=" + tmin +
                ", value=" + value +
                ", parts=" + parts +
                ", dateFormatted=" + dateFormatted +
                '}';
    }
}
