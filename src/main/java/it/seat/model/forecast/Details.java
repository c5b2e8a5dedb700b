/*
 * Binds the details element of a location, a name and a province given as child elements, and
 * formats them for display.
 */
package it.seat.model.forecast;

import java.io.Serializable;

import org.simpleframework.xml.Element;

/**
 * <details>
 * <name>Sestriere</name>
 * <province>TO</province>
 * </details>
 */
public class Details implements Serializable {

    private static final long serialVersionUID = 1L;

    @Element
    private String name;
    @Element
    private String province;

    public String getName() {
        return name;
    }

    public String getProvince() {
        return province;
    }

    /**
     * Gives the name followed by the province in brackets, e.g. Sestriere (TO); a null part prints
     * as null.
     */
    public String getLongDetails() {
        return String.format("%s (%s)", getName(), getProvince());
    }

    @Override
    public String toString() {
        return "Details{" +
                "name='" + name + '\'' +
                ", province='" + province + '\'' +
                '}';
    }
}
