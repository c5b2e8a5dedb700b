/*
 * Binds a pgaria XML root whose location children, placed directly under it, are read into the
 * list; with none present the list may stay null.
 */
package it.seat.model.forecast;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "pgaria")
public class PGAriaRoot implements Serializable {

    private static final long serialVersionUID = 1L;

    @ElementList(name="location", inline = true, empty = true, required = false)
    private ArrayList<Location> locations;

    public ArrayList<Location> getLocations() {
        return locations;
    }
}
