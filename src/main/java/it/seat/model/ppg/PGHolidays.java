/*
 * Maps a "response" XML document that lists dates, each with optional groups of times, plus an
 * optional result count. The nesting runs from a date, to times groups with a span attribute, to
 * single time entries with an optional type. Each date and time keeps its raw text and also a
 * Calendar, which a hook fills in after parsing. Both hooks use the one static formatter held by
 * DateType, which expects a timestamp ending in a literal Z.
 */
package it.seat.model.ppg;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Validate;

@Root(name = "response", strict = false)
public class PGHolidays {

    private static final long serialVersionUID = 1L;

    @ElementList(name = "dates", empty = true, required = false)
    private ArrayList<DateType> dates;

    /**
     * When the element is absent, the count keeps the int default of 0.
     */
    @Element(name = "result_count", required = false)
    private int result_count;

    public ArrayList<DateType> getDates() {
        return dates;
    }

    public int getResultCount() {
        return result_count;
    }

    @Root(name = "time")
    public static class TimeType implements Serializable {

        @Attribute(name = "type", required = false)
        private String type;

        @Element(name = "value", required = true)
        private String time;

        private Calendar timeFormatted;

        public String getType() {
            return this.type;
        }

        public String getTime() {
            return this.time;
        }

        public Calendar getTimeFormatted() {
            return timeFormatted;
        }

        /**
         * Runs after the time element is read; text that does not fit the shared pattern throws
         * ParseException out of this hook.
         */
        @Validate
        private void convertTime() throws ParseException, Exception {
            if (this.getTime() != null) {
                this.timeFormatted = Calendar.getInstance();
                this.timeFormatted.setTime(DateType.formatter.parse(this.getTime()));
            }
        }
    }

    @Root(name = "times")
    public static class TimeListType implements Serializable {

        @ElementList(name = "time", inline = true)
        private List<TimeType> timeList;

        @Attribute(name = "span")
        private String span;

        public List<TimeType> getTimeList() {
            return this.timeList;
        }

        public String getSpan() {
            return this.span;
        }
    }

    @Root(name = "date")
    public static class DateType implements Serializable {

        @Element(name = "value")
        private String date;

        @ElementList(name = "times", inline = true, required = false)
        private List<TimeListType> times;

        /**
         * The pattern quotes 'Z', so the zone letter is matched as plain text and not read; the
         * digits are interpreted in the zone set by the static block below.
         */
        private static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ITALIAN);

        private Calendar dateFormatted;

        public List<TimeListType> getTimes() {
            return this.times;
        }

        public String getDate() {
            return this.date;
        }

        public Calendar getDateFormatted() {
            return dateFormatted;
        }

        /**
         * Runs after the date element is read and fills dateFormatted with the parsed moment; a
         * missing value leaves it null.
         */
        @Validate
        private void convertDate() throws ParseException, Exception {
            if (this.getDate() != null) {
                this.dateFormatted = Calendar.getInstance();
                this.dateFormatted.setTime(formatter.parse(this.getDate()));
            }
        }

        static {
            // Sets the shared formatter's zone once, when the class loads, before any convertDate
            // or convertTime call uses it.
            formatter.setTimeZone(TimeZone.getTimeZone("Z"));
        }
    }

}
