/*
 * The root of a reverse-geocoding XML reply. A required RevGeo_Choice element holds an inline list
 * of RevGeoData entries, plus optional RevGeoOtr entries kept as plain objects.
 */
package it.seat.model.reverse;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "RevGeo_Out")
public class ReverseRoot implements Serializable {

	private static final long	serialVersionUID	= 1L;

	@Root(strict = false)
	public static class RegGeoChoice {

		@ElementList(entry = "RevGeoData", inline = true, empty = true)
		private ArrayList<RevGeoData>	list;

		@ElementList(entry = "RevGeoOtr", inline = true, empty = true, required = false)
		private ArrayList<Object>		revGeoOtr;
	}

	@Element(name = "RevGeo_Choice")
	private RegGeoChoice	choice;

	public ArrayList<RevGeoData> getChoice() {
		return choice.list;
	}

    /**
     * Null when the choice or its list is absent. Otherwise the first entry is used as the main
     * result.
     */
    public RevGeoData getMainRevGeoData() {
        return choice != null && choice.list != null ? choice.list.get(0) : null;
    }
}
