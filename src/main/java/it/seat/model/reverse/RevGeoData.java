/*
 * A reverse-geocoding result: the location fields set up by GeoLocation plus a region code read
 * from the cod_regione XML element. It is Parcelable, so it can be passed between Android
 * components.
 */
package it.seat.model.reverse;

import android.os.Parcel;
import android.os.Parcelable;

import it.seat.model.geo.GeoLocation;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "RevGeoData")
public class RevGeoData extends GeoLocation {

	@Element(name = "cod_regione")
	private int codRegione;

	public RevGeoData() {
		super();
	}

	public RevGeoData(String com, String prov, String reg, double x, double y) {
		super(com, prov, reg, x, y);
	}

	public int getCodRegione() {
		return codRegione;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags ) {
		// The parent's fields go first and the region code last. The Parcel constructor reads them
		// back in exactly this order, so the two must change together.
		super.writeToParcel(dest, flags);
		dest.writeInt(this.codRegione);
	}

	/**
	 * This mirrors writeToParcel. super(in) consumes the parent's values before the int is read,
	 * so the region code is restored from the correct position.
	 */
	protected RevGeoData(Parcel in) {
		super(in);
		this.codRegione = in.readInt();
	}

	public static final Parcelable.Creator<RevGeoData> CREATOR = new Parcelable.Creator<RevGeoData>() {
		public RevGeoData createFromParcel( Parcel source ) {
			return new RevGeoData(source);
		}

		public RevGeoData[] newArray( int size ) {
			return new RevGeoData[size];
		}
	};
}
