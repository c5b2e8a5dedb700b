/*
 * Holds three optional XML attributes of a geocoded address, and each getter returns null when its
 * attribute is absent. It is Serializable so LBSRoot can write it into a parcel.
 */
package it.seat.model.lbs;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * Represents information on geocoded address.
 */
public class In implements Serializable {
	private static final long serialVersionUID = 1L;

    @Attribute(required = false)
    private String dug;

    @Attribute(required = false)
    private String topo;

    @Attribute(required = false)
    private String civ;

	public String getDug() {
		return dug;
	}

	public String getTopo() {
		return topo;
	}

	public String getCiv() {
		return civ;
	}
}
