/*
 * Converts latitude/longitude values to UTM and builds readable addresses from a lookup result
 * (AddrCenter) and an IStreetAdress, preferring the street object's fields and falling back to the
 * center's. The full-address and province-address paths first ask getRaggr for a grouping name,
 * which then replaces the detailed address. Otherwise a city/hamlet/province part and a
 * street/number part are built separately and joined. When both parts are missing, the not-found
 * string is used.
 */
package it.seat.model.geo;

import android.content.Context;

import it.seat.android.opengl.map.model.LatLng;
import it.seat.android.opengl.map.model.Utm;
import it.seat.android.opengl.map.model.UtmBounds;
import it.seat.android.opengl.map.utils.ProjectionConversion;
import it.seat.model.lbs.AddrBound;
import it.seat.model.lbs.AddrCenter;
import it.seat.model.lbs.LBSRoot;
import it.seat.tuttocitta.R;

public class GeoUtils {

    public static final String REGEXP_GEO_LABEL = "\\s*(\\((.*)\\))?";
    /**
     * Two signed decimals separated by a comma and optional spaces, e.g. 45.0047, 7.0485.
     */
    public static final String REGEXP_LAT_LON = "([-+]?\\d+(\\.\\d+)?)," + "\\s*([-+]?\\d+(\\.\\d+)?)";
    public static final int GEO_INTENT_URI_LAT_INDEX = 1;
    public static final int GEO_INTENT_URI_LON_INDEX = 3;
    /**
     * Group 6 is the inner text of the optional label. Groups 1 and 3 hold the two numbers, 2 and
     * 4 their decimal parts, and 5 the label with its parentheses.
     */
    public static final int GEO_INTENT_URI_LABEL_INDEX = 6;

    public static Utm toUtm(AddrCenter addrCenter) {
        return ProjectionConversion.LLtoUTM(new LatLng(addrCenter.getLat(), addrCenter.getLon()), 32);
    }

    /**
     * Reads the array as longitude at index 0 and latitude at index 1, so it needs at least two
     * elements.
     */
    public static Utm toUtm(double[] centerArr) {
        return ProjectionConversion.LLtoUTM(new LatLng(centerArr[1], centerArr[0]), 32);
    }

    /**
     * Builds bounds from two corners. The min x/y pair is read as lon/lat for one corner and the
     * max pair for the other, each converted to UTM before being included.
     */
    public static UtmBounds toUtmBounds(AddrBound bound) {
        UtmBounds.Builder utmBounds = UtmBounds.builder();
        LatLng loc = new LatLng(bound.getYmin(), bound.getXmin());
        utmBounds.include(ProjectionConversion.LLtoUTM(loc, 32));
        loc = new LatLng(bound.getYmax(), bound.getXmax());
        utmBounds.include(ProjectionConversion.LLtoUTM(loc, 32));

        return utmBounds.build();
    }

    /**
     * String.matches needs the whole string to match, so 45.0,7.0 and 45.0, 7.0 (Casa) pass, but
     * trailing text without parentheses fails; a null address throws.
     */
    public static boolean isLatLon(String address) {
        return address.matches(REGEXP_LAT_LON + REGEXP_GEO_LABEL);
    }

    /**
     * topo must be non-null, because getTopoAddress reads it without a check. lbs must also be
     * non-null.
     */
    public static String getFullAddress(final Context ctx, LBSRoot lbs, final GeoLocation topo) {
        // lbs address center
        AddrCenter addrCenter = lbs.getAddressCenter();

        // a grouping name replaces the detailed address
        String raggr = getRaggr(addrCenter, topo);
        if (raggr != null) {
            return ctx.getString(R.string.address_raggr, raggr);
        }
        String provdesc = getProvAddress(ctx, addrCenter, topo);
        String streetaddr = getTopoAddress(ctx, addrCenter, topo);

        return getFullAddress(ctx, provdesc, streetaddr);
    }

    /**
     * Uses only the street object and passes no hamlet, so the result is city/province plus
     * toponym/number.
     */
    public static String getFullAddress(final Context ctx, final IStreetAdress topo) {
        // a grouping name replaces the detailed address
        String raggr = getRaggr(null, topo);
        if (raggr != null) {
            return ctx.getString(R.string.address_raggr, raggr);
        }
        return getFullAddress(ctx, topo.getProvince(), topo.getCity(), null, topo.getToponym(), topo.getStreetN());
    }

    public static String getProvAddress(Context ctx, AddrCenter addrCenter, IStreetAdress topo) {
        if ((topo == null) && (addrCenter == null)) {
            return null;
        }
        // a grouping name replaces the detailed address
        String raggr = getRaggr(addrCenter, topo);
        if (raggr != null) {
            return ctx.getString(R.string.address_raggr, raggr);
        }
        // Each field comes from topo when topo has it, or when there is no addrCenter; otherwise
        // it comes from addrCenter. Since both being null returned above, topo is non-null
        // whenever it is read here.
        String locdesc = (topo != null && topo.getHamlet() != null) || addrCenter == null ? topo.getHamlet() : addrCenter.getHamlet();
        String province = (topo != null && topo.getProvince() != null) || addrCenter == null ? topo.getProvince() : addrCenter.getProvince();
        String city = (topo != null && topo.getCity() != null) || addrCenter == null ? topo.getCity() : addrCenter.getCity();
        return getProvAddr(ctx, province, city, locdesc);
    }

    public static String getTopoAddress(Context ctx, AddrCenter addrCenter, IStreetAdress topo) {
        // Unlike getProvAddress, topo must be non-null here; addrCenter only fills the fields topo
        // leaves null.
        String toponym = (topo.getToponym() == null && addrCenter != null) ? addrCenter.getToponym() : topo.getToponym();
        String streetN = (topo.getStreetN() == null && addrCenter != null) ? addrCenter.getStreetN() : topo.getStreetN();
        return getTopoAddr(ctx, toponym, streetN);
    }

    private static String getFullAddress(final Context ctx, final String province, final String city,
                                         final String hamlet, final String toponym, final String streetN) {
        final String provdesc = getProvAddr(ctx, province, city, hamlet);
        final String streetaddr = getTopoAddr(ctx, toponym, streetN);
        return getFullAddress(ctx, provdesc, streetaddr);
    }

    /**
     * Joins both parts with the combining string when both exist, uses whichever one exists, and
     * falls back to the not-found string when neither does.
     */
    public static String getFullAddress(final Context ctx, final String provdesc, final String streetaddr) {
        String fullAddress;
        if (provdesc != null && streetaddr != null) {
            fullAddress = ctx.getString(R.string.address_provdesc_streetaddr, provdesc, streetaddr);
        } else if (provdesc != null) {
            fullAddress = provdesc;
        } else if (streetaddr != null) {
            fullAddress = streetaddr;
        } else {
            fullAddress = ctx.getString(R.string.common_data_notfound);
        }
        return fullAddress;
    }

    /**
     * A street number without a toponym is dropped; a toponym without a number is returned as is.
     */
    private static String getTopoAddr(final Context ctx, final String toponym, final String streetN) {
        String streetaddr = toponym;
        if (streetN != null && toponym != null) {
            streetaddr = ctx.getString(R.string.address_topo_streetn, toponym, streetN);
        }
        return streetaddr;
    }

    /**
     * The city is the base, and the hamlet is combined only when a city exists. The province is
     * upper-cased when appended to a place, but used as given when it stands alone.
     */
    public static String getProvAddr(final Context ctx, final String province, final String city, final String hamlet) {
        String provdesc = city;
        if (hamlet != null && city != null) {
            provdesc = ctx.getString(R.string.address_fraz_city, hamlet, city);
        }
        if (province != null) {
            if (provdesc != null) {
                provdesc = ctx.getString(R.string.address_loc_prov, provdesc, province.toUpperCase());
            } else {
                provdesc = ctx.getString(R.string.address_prov, province);
            }
        }
        return provdesc;
    }

    /**
     * For a GeoLocation its own grouping name wins. If it has none but has a stato value, the
     * result is null even when addrCenter has a grouping name. All other cases fall back to
     * addrCenter's grouping name.
     */
    private static String getRaggr(AddrCenter addrCenter, IStreetAdress topoGeo) {
        if ((topoGeo != null) && GeoLocation.class.isAssignableFrom(topoGeo.getClass())) {
            GeoLocation topo = (GeoLocation) topoGeo;
            if (topo.getRaggr() != null) {
                return topo.getRaggr();
            }
            if (topo.getStato() != null) {
                return null;
            }
        }
        return ((addrCenter != null) && (addrCenter.getRaggr() != null)) ? addrCenter.getRaggr() : null;
    }
}
