/*
 * Holds one XML cluster mapped by Simple XML: an optional type attribute, an optional title
 * element and a list of item texts; only the item list can be replaced after parsing.
 */
package it.seat.model.ppg;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

public class Cluster implements Serializable {

    private static final long serialVersionUID = 1L;

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<String> getItem() {
        return item;
    }

    /**
     * Each item child element is collected straight into this list, with no wrapping element
     * around them.
     */
    @ElementList(entry = "item", data = true, inline = true)
    private ArrayList<String> item;

    @Attribute(required = false)
    private String type;

    @Element(required = false, data = true)
    private String title;

    public void setItem(ArrayList<String> item) {
        this.item = item;
    }

}
