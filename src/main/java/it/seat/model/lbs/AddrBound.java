/*
 * A four-double box that Simple XML reads from a bound element with the child elements xmin, ymin,
 * xmax and ymax. The @Element default makes all four required, so parsing fails if any one is
 * missing. There are only getters, so the values come from parsing alone.
 */
package it.seat.model.lbs;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Bounding box of a geocoded address: x is longitude, y latitude.
 */
@Root(name = "bound")
public class AddrBound implements Serializable {
    private static final long serialVersionUID = 1L;

    @Element(name = "xmin")
    private double xmin;
    @Element(name = "ymin")
    private double ymin;
    @Element(name = "xmax")
    private double xmax;
    @Element(name = "ymax")
    private double ymax;

    public AddrBound() {
    }

    public double getXmin() {
        return xmin;
    }

    public double getYmin() {
        return ymin;
    }

    public double getXmax() {
        return xmax;
    }

    public double getYmax() {
        return ymax;
    }
}
