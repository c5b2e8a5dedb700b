/*
 * Carries one geocoded address read from XML, with coordinates and optional address parts, and
 * exposes it through IStreetAdress, Java serialization and Android Parcel. The y field (element
 * ipsilon) is returned as latitude, and x (element ics) as longitude. Writing to and reading from
 * a Parcel go through the same fields in the same order, and the two must stay in step.
 */
package it.seat.model.geo;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.simpleframework.xml.Element;

public class GeoLocation implements Parcelable, IStreetAdress, Serializable {

    private static final long serialVersionUID = 1L;

    @Element(name = "ipsilon")
    private float y;
    @Element(name = "ics")
    private float x;
    @Element(required = false)
    private String dug;
    @Element(required = false)
    private String topo;
    @Element(required = false)
    private String toponimo;
    @Element(name = "reg", required = false)
    private String regione;
    @Element(name = "prov", required = false)
    private String provincia;
    @Element(name = "com", required = false)
    private String comune;
    @Element(required = false)
    private String fraz;
    @Element(name = "civico", required = false)
    private String civico;
    @Element(name = "stato", required = false)
    private String stato;
    @Element(name = "raggr", required = false)
    private String raggruppamento;

    /**
     * No-argument constructor for XML deserialization, which sets the fields directly from the
     * elements.
     */
    public GeoLocation() {
    }

    /**
     * Builds a location from only city, province, region and coordinates, with x as longitude and
     * y as latitude; every other part stays null. The doubles are narrowed to float, so digits
     * beyond float precision are lost.
     */
    public GeoLocation(String com, String prov, String reg, double x, double y) {
        this.comune = com;
        this.provincia = prov;
        this.regione = reg;
        this.x = (float) x;
        this.y = (float) y;
    }

    public String getRegione() {
        return regione;
    }

    @Override
    public String getHamlet() {
        return fraz;
    }

    //Street number, aka "Civico"
    @Override
    public String getStreetN() {
        return civico;
    }

    @Override
    public String getCity() {
        return comune;
    }

    @Override
    public String getProvince() {
        return provincia;
    }

    public float getLat() {
        return y;
    }

    public float getLon() {
        return x;
    }

    public String getDug() {
        return dug;
    }

    public String getTopo() {
        return topo;
    }

    @Override
    public String getToponym() {
        return toponimo;
    }

    public String getRaggr() {
        return raggruppamento;
    }

    public String getStato() {
        return stato;
    }

    /**
     * Returns 0 because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, starting with stato, then y
     * before x. Adding or reordering a field on one side without the other shifts every later
     * value.
     */
    protected GeoLocation(Parcel in) {
        stato = in.readString();
        y = in.readFloat();
        x = in.readFloat();
        dug = in.readString();
        topo = in.readString();
        toponimo = in.readString();
        raggruppamento = in.readString();
        comune = in.readString();
        provincia = in.readString();
        civico = in.readString();
        fraz = in.readString();
        regione = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(stato);
        dest.writeFloat(y);
        dest.writeFloat(x);
        dest.writeString(dug);
        dest.writeString(topo);
        dest.writeString(toponimo);
        dest.writeString(raggruppamento);
        dest.writeString(comune);
        dest.writeString(provincia);
        dest.writeString(civico);
        dest.writeString(fraz);
        dest.writeString(regione);
    }

    /**
     * Required by the Parcelable contract so Android can rebuild single instances and arrays of
     * them from a Parcel.
     */
    public static final Creator<GeoLocation> CREATOR = new Creator<GeoLocation>() {
        @Override
        public GeoLocation createFromParcel(Parcel in) {
            return new GeoLocation(in);
        }

        @Override
        public GeoLocation[] newArray(int size) {
            return new GeoLocation[size];
        }
    };
}
