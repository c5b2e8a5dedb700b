/*
 * Turns a parsed geocode response into search results and user interface actions.
 * getLocationStruct builds display rows from either the choice list or the single address centre.
 * getPoint hands a unique result to the main activity or opens a disambiguation dialog for an
 * ambiguous one. addMarker broadcasts a new location to observers through the Watched singleton.
 */
package it.seat.model.lbs;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import it.seat.android.opengl.map.model.LatLng;
import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.map.search.LocationsReader;
import it.seat.model.geo.GeoLocation;
import it.seat.model.geo.GeoUtils;
import it.seat.model.js.Location;
import it.seat.model.route.Coord;
import it.seat.tuttocitta.ui.MainActivity;
import it.seat.tuttocitta.ui.fragments.DisambiguationDialogFragment;

import java.util.ArrayList;

public class LBSResponseWrapper {

    /**
     * Returns null when lbs is null or when it has neither choices nor an address centre, so
     * callers must check the result.
     */
    public static LocationsReader.LocationStruct[] getLocationStruct(LBSRoot lbs, Context ctx) throws NullPointerException {
        LocationsReader.LocationStruct[] res = null;

        if (lbs != null) {
            // A non-empty choice list takes precedence over the address centre, even when both are
            // present.
            if (lbs.getTopoAddr() != null && !lbs.getTopoAddr().isEmpty()) {

                ArrayList<GeoLocation> founds = lbs.getTopoAddr();

                res = new LocationsReader.LocationStruct[founds.size()];

                int i = 0;
                for (GeoLocation topo : founds) {
                    res[i] = new LocationsReader.LocationStruct();
                    res[i].plain = GeoUtils.getFullAddress(ctx, lbs, topo);
                    res[i].format = res[i].plain;

                    // The weight is the position in the response, so the first choice gets 0, the
                    // second 1, and so on.
                    res[i].weight = i;
                    i++;
                }
            } else if (lbs.getAddressCenter() != null) {
                res = new LocationsReader.LocationStruct[]{new LocationsReader.LocationStruct()};

                res[0].plain = GeoUtils.getFullAddress(ctx, lbs.getAddressCenter());
                res[0].format = res[0].plain;
                res[0].weight = 0;
            }
        }

        return res;
    }

    /**
     * Resolves the geocoded address: a unique result is passed to the activity,
     * an ambiguous one opens a disambiguation dialog.
     *
     * @param ctx the activity
     * @return false if the result is unique but has no address center, true otherwise
     */
    public static boolean getPoint(MainActivity ctx, LBSRoot lbs, String searchedText) {

        // LBSRoot.isAmbiguous decides ambiguity from the outcome code and the presence of the
        // choice list.
        if (!lbs.isAmbiguous()) {
            // it is unique

            if (lbs.getAddressCenter() == null) {
                return false;
            }

            AddrCenter ac = lbs.getAddressCenter();

            ctx.onAmbiguitySolved(lbs, ac, 0);

        } else {
            // ambiguous: show a disambiguationDialog
            if (lbs.getTopoAddr() != null && !lbs.getTopoAddr().isEmpty()) {
                // If the response is ambiguous but its choice list is null or empty, nothing is
                // shown and the method still returns true.
                showDisambiguationDialog(ctx, lbs, 0, searchedText);
            }
        }

        return true;
    }

    public static void addMarker(LatLng center, int zoom, String title, String snippet) {
        // Longitude is passed to Coord before latitude. The title fills both label and city, and
        // the snippet becomes the address.
        Location loc = new Location(new Coord((float) center.longitude, (float) center.latitude),
                title,
                snippet,
                zoom);

        // Notify the search/geocode to the Activity
        Watched.getInstance().notifyChange(new WatchedWrapper(WatchedStatus.SEARCH_WHAT_WHO_ADD_LOCATION, loc));
    }

    private static void showDisambiguationDialog(MainActivity activity, LBSRoot lbs, int field, String ambiguousAddress) {
        // Create and show the dialog.
        String dialogName = "main_activity.disambiguation." + field;
        // With field 0 the tag is main_activity.disambiguation.0, so a dialog already shown for
        // the same field is found and removed in the same transaction before the new one is added.
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(dialogName);
        if (prev != null) {
            ft.remove(prev);
        }
        // Adding to the back stack lets the back key dismiss the dialog by popping this
        // transaction.
        ft.addToBackStack(null);
        // Show the dialog
        DisambiguationDialogFragment newFragment = DisambiguationDialogFragment.newInstance(ambiguousAddress, lbs, field);
        newFragment.setTarget(activity, field);
        newFragment.show(ft, dialogName);

    }

}
