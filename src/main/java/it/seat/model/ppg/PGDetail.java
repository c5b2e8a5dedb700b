/*
 * Maps a "response" XML document whose required detail element holds an optional list of dates.
 * Each date reuses PGHolidays.DateType, so it is parsed the same way; both roots are non-strict
 * and ignore unknown elements.
 */
package it.seat.model.ppg;

import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class PGDetail {

    @Element
    public Detail detail;

    @Root(strict = false)
    static public class Detail {

        @ElementList(name = "dates", empty = true, required = false)
        private ArrayList<PGHolidays.DateType> dates;

        public ArrayList<PGHolidays.DateType> getDates() {
            return dates;
        }

    }

    public Detail getDetail() {
        return detail;
    }
}
