/*
 * Represents one event parsed from XML: Simple XML maps the name, category, phones and clusters,
 * and the other fields are filled in afterwards. When parsing finishes, parseItems cleans the name
 * and category. If the first cluster item matches a "Dal: ... al: ..." pattern, it also takes out
 * the start and end dates, a description and an optional timetable text, then drops the clusters.
 * Events are ordered by start date, and getPeriod formats the date range in Italian. writeToParcel
 * and the Parcel constructor must keep the same field order.
 */
package it.seat.model.ppg;

import android.os.Parcel;
import android.os.Parcelable;

import it.seat.map.interfaces.enums.PointType;
import it.seat.model.route.Coord;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Validate;

@Root(name = "event")
public class Event implements Parcelable, Serializable, Comparable<Event> {

    @Element(data = true)
    private String name;

    @Element(data = true)
    private String category;

    @ElementList(empty = true, required = false, name = "phones")
    private ArrayList<Phone> phones;

    @ElementList(data = true, inline = true, name = "cluster", empty = true, required = false)
    private ArrayList<Cluster> clusters;

    public String getDescription() {
        return description;
    }

    private static final long serialVersionUID = 9037468927954880033L;

    /**
     * Both dates start as the creation time and are replaced only when parseItems matches the
     * first cluster item.
     */
    private Calendar whenFrom = Calendar.getInstance();
    private Calendar whenTo = Calendar.getInstance();

    private PointType type;
    private String info;
    private String description;
    private String address;
    private Coord coord;

    /**
     * Inserts a line break before the first "Prez", putting that part of the info on its own line;
     * returns null when no timetable text was extracted.
     */
    public String getInfo() {
        return this.info != null ? this.info.replaceFirst("Prez", "\nPrez") : null;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public Coord getCoord() {
        return coord;
    }

    public void setCoord(Coord coord) {
        this.coord = coord;
    }

    public ArrayList<Phone> getPhones() {
        return phones;
    }

    public ArrayList<Cluster> getClusters() {
        return clusters;
    }

    /**
     * Equal dates give a single formatted date, and different dates give a "dal ... al ..." range,
     * both in the dd MMM yyyy pattern with Italian month names.
     */
    public String getPeriod() {
        final SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.ITALIAN);
        return this.whenFrom.compareTo(this.whenTo) != 0 ? String.format("dal %s al %s",
                formatter.format(this.whenFrom.getTimeInMillis()),
                formatter.format(this.whenTo.getTimeInMillis())) : formatter.format(this.whenFrom.getTimeInMillis());
    }

    public String getLongAddress() {
        return this.address;
    }

    public Event() {
    }

    public void setLongAddress(String address) {
        this.address = address;
    }

    public PointType getType() {
        return this.type;
    }

    @Validate
    public void parseItems() throws ParseException {
        // Backslashes, slashes and ampersands are removed and double quotes become single quotes;
        // name and category are required elements, so both are present here.
        category = category.replace("\\", "").replace("/", "").replace("\"", "'").replace("&", "");
        name = name.replace("\\", "").replace("/", "").replace("\"", "'").replace("&", "");
        // Only the first item of the first cluster is inspected.
        if (this.getClusters() != null && this.getClusters().get(0).getItem() != null && this.getClusters().get(0).getItem().size() > 0) {
            // Expects "Dal:" and a dd-Mon-yy date, then "al:" and a second such date, with exactly
            // one whitespace character around each, followed by at least one more character that
            // becomes group 3.
            final Pattern pattern = Pattern
                    .compile("Dal\\:\\s{1}([0-9]{2}-[a-zA-Z]{3}-[0-9]{2})\\s{1}al\\:\\s{1}([0-9]{2}-[a-zA-Z]{3}-[0-9]{2})(.+)");
            final Matcher match = pattern.matcher(this.getClusters().get(0).getItem().get(0));
            if (match.matches()) {
                final SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM-yy", Locale.US);
                // The dates are parsed with the US locale, so the month abbreviations must be
                // English.
                this.whenFrom.setTime(formatter.parse(match.group(1).toUpperCase()));
                this.whenTo.setTime(formatter.parse(match.group(2).toUpperCase()));
                if (!match.group(3).trim().contains("Orari")) {
                    this.description = match.group(3).trim().replace("\\", "").replace("/", "").replace("\"", "'");
                }
                else {
                    // tmp[0] is the text before the first "Orari" and becomes the description;
                    // tmp[1] is the text after it, up to any second "Orari", and info puts the
                    // keyword back in front of it.
                    final String[] tmp = match.group(3).trim().replace("\\", "").replace("/", "").replace("\"", "'").split("Orari", -1);
                    this.description = tmp[0];
                    this.info = "Orari" + tmp[1];
                }
                // The clusters are cleared once their content has been moved into the date,
                // description and info fields.
                clusters = null;
            }
        }
    }


    @Override
    public int compareTo(Event another) {
        // Only start dates are compared, so events that start at the same moment compare as equal.
        return this.whenFrom.after(another.whenFrom) ? 1 : this.whenFrom.before(another.whenFrom) ? -1 : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.category);
        dest.writeTypedList(phones);
        dest.writeList(clusters);
        dest.writeSerializable(this.whenFrom);
        dest.writeSerializable(this.whenTo);
        // The type is written as its enum ordinal, with -1 for null, and read back through
        // PointType.values(), so the enum order must match on both sides.
        dest.writeInt(type == null ? -1 : this.type.ordinal());
        dest.writeString(this.info);
        dest.writeString(this.description);
        dest.writeString(this.address);
        dest.writeParcelable(this.coord, 0);
    }

    protected Event(Parcel in) {
        this.name = in.readString();
        this.category = in.readString();
        this.phones = in.createTypedArrayList(Phone.CREATOR);
        // readList fills an existing list, so an empty one is created before reading.
        this.clusters = new ArrayList<Cluster>();
        in.readList(this.clusters, getClass().getClassLoader());
        this.whenFrom = (Calendar) in.readSerializable();
        this.whenTo = (Calendar) in.readSerializable();
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : PointType.values()[tmpType];
        this.info = in.readString();
        this.description = in.readString();
        this.address = in.readString();
        this.coord = in.readParcelable(Coord.class.getClassLoader());
    }


    public static final Parcelable.Creator<Event> CREATOR = new Parcelable.Creator<Event>() {
        public Event createFromParcel(Parcel source) {
            return new Event(source);
        }

        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
