/*
 * Observer that shows search results on the map and opens their details: update() acts only on
 * WatchedWrapper notifications and switches on the status. Results become markers in the
 * PointsOnMap SEARCH group, each stored with its source object, so an info-window click can fetch
 * that object back and start DetailsActivity with it. Showing a whole result set clears the group
 * and fits the camera to all points, while adding one point keeps existing markers and zooms to
 * it.
 */
package it.seat.events;

import android.content.Context;
import android.content.Intent;

import it.seat.android.opengl.map.CameraUpdate;
import it.seat.android.opengl.map.CameraUpdateFactory;
import it.seat.android.opengl.map.SeatMap;
import it.seat.android.opengl.map.model.BitmapDescriptor;
import it.seat.android.opengl.map.model.BitmapDescriptorFactory;
import it.seat.android.opengl.map.model.LatLng;
import it.seat.android.opengl.map.model.Marker;
import it.seat.android.opengl.map.model.MarkerOptions;
import it.seat.android.opengl.map.model.Utm;
import it.seat.android.opengl.map.model.UtmBounds;
import it.seat.android.opengl.map.utils.ProjectionConversion;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.model.geo.GeoUtils;
import it.seat.model.js.Location;
import it.seat.model.ppg.POIResult;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.model.ppg.PPGRoot;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.DetailsActivity;
import it.seat.tuttocitta.ui.fragments.DetailsMainFragment;
import it.seat.utils.PointsOnMap;
import it.seat.utils.Statistics;

import java.util.Observable;
import java.util.Observer;

/**
 * Intercetta gli eventi
 */
public class SearchWhatWhoEvent implements Observer {

    private static final String TAG = SearchWhatWhoEvent.class.getName();
    private final SeatMap seatMap;
    private final Context context;

    public SearchWhatWhoEvent(Context ctx, SeatMap seatMap) {
        this.seatMap = seatMap;
        context = ctx;
    }

    @Override
    public void update(Observable observable, Object arg) {
        // arg.getClass() means a null argument throws NullPointerException; notifications that are
        // not WatchedWrapper instances are ignored.
        if (WatchedWrapper.class.isAssignableFrom(arg.getClass())) {
            WatchedWrapper ww = (WatchedWrapper) arg;
            final WatchedStatus status = ww.getStatus();
            Object data = ww.getData();

            switch (status) {
                // Both a map change and a map tap close any open info window in the SEARCH group.
                case MAP_CHANGED:
                case MAP_CLICKED:
                    PointsOnMap.INSTANCE.closeInfoWindows(PointsOnMap.PointGroupType.SEARCH);
                    break;

                case INFO_WINDOW_CLICKED:
                    if (data != null) {
                        if (data instanceof Marker) {
                            Marker marker = (Marker) data;
                            PointsOnMap.PointGroupType type = PointsOnMap.INSTANCE.getMarkerType(marker);
                            // Only markers from the GPS or SEARCH groups are handled; markers of
                            // other groups are left alone here.
                            if ((type != null) && (type == PointsOnMap.PointGroupType.GPS
                                    || type == PointsOnMap.PointGroupType.SEARCH)) {

                                Object o = PointsOnMap.INSTANCE.getMarkerData(marker);
                                if (o != null) {
                                    // PPGPOIResult data goes to the details screen under
                                    // extra_details_content and is reported to statistics with its
                                    // engine type; Location data goes under
                                    // extra_details_street_content with no statistics call.
                                    if (o instanceof PPGPOIResult) {
                                        marker.hideInfoWindow();
                                        PPGPOIResult ppgpoiResult = (PPGPOIResult) o;
                                        Statistics.getInstance().sendStatPoiDetail(ppgpoiResult.getEngineType(), "SCHEDA_LISTATO", null);
                                        Intent detailsActivity = new Intent(context, DetailsActivity.class);

                                        detailsActivity.putExtra("extra_fragment_class", new FragmentIntent(DetailsMainFragment.class));

                                        detailsActivity.putExtra("extra_details_content", ppgpoiResult);

                                        context.startActivity(detailsActivity);
                                    } else if (o instanceof Location) {
                                        marker.hideInfoWindow();
                                        Location location = (Location) o;
                                        Intent detailsActivity = new Intent(context, DetailsActivity.class);

                                        detailsActivity.putExtra("extra_fragment_class", new FragmentIntent(DetailsMainFragment.class));

                                        detailsActivity.putExtra("extra_details_street_content", location);

                                        context.startActivity(detailsActivity);
                                    }
                                }
                            }
                        }
                    }
                    break;


                // Clears only the SEARCH group; markers in other groups stay.
                case REMOVE_ALL_POINTS:
                case SEARCH_WHAT_WHO_REMOVE_POI:
                    PointsOnMap.INSTANCE.removePoints(PointsOnMap.PointGroupType.SEARCH);

                    break;
                case SEARCH_WHAT_WHO_SHOW_ALL:
                    // Data of any other type, or null, is ignored.
                    if (data != null && data instanceof PPGRoot) {
                        PPGRoot ppg = (PPGRoot) data;
                        addPointsToMap(ppg);
                    }
                    break;
                case SEARCH_WHAT_WHO_HIGHLIGHT_POINT:
                // Highlighting and adding a POI behave the same: the point joins the existing
                // SEARCH markers instead of replacing them.
                case SEARCH_WHAT_WHO_ADD_POI:

                    if (data != null && data instanceof PPGPOIResult) {
                        PPGPOIResult ppg = (PPGPOIResult) data;
                        addPointToMap(ppg);
                    }


                    break;

                case SEARCH_WHAT_WHO_ADD_LOCATION:
                    if (data != null && data instanceof Location) {
                        Location loc = (Location) data;
                        addPointToMap(loc);
                    }
                    break;

                default:
            }
        }
    }

    /**
     * Aggiunge i punti alla mappa.
     */
    private void addPointsToMap(PPGRoot ppg) {


        // Clears earlier search markers so the group holds only this result set.
        PointsOnMap.INSTANCE.removePoints(PointsOnMap.PointGroupType.SEARCH);

        CameraUpdate cu;
        UtmBounds.Builder b = UtmBounds.builder();
        MarkerOptions marker = null;
        // Each result's marker position extends the bounds, so the camera move below frames every
        // result, padded by the tc_points_padding dimension.
        for (POIResult obj :
                ppg.getResults()) {
            marker = addPoint(obj);
            b.include(marker.getPosition());
        }

        cu = CameraUpdateFactory.newUtmBounds(b.build(), context.getResources()
                .getDimensionPixelSize(R.dimen.tc_points_padding));

        seatMap.moveCamera(cu);
    }

    private void addPointToMap(PPGPOIResult obj) {
        MarkerOptions marker = null;

        marker = addPoint(obj);
        // Zooms to the single point at a fixed level of 10, whereas a Location uses its own zoom
        // value.
        CameraUpdate cu = CameraUpdateFactory.newUtmZoom(marker.getPosition(), 10);

        seatMap.moveCamera(cu);
    }


    private void addPointToMap(final Location loc) {
        MarkerOptions marker = null;

        marker = addPoint(loc);
        CameraUpdate cu = CameraUpdateFactory.newUtmZoom(marker.getPosition(), loc.getZoom());

        seatMap.moveCamera(cu);
    }

    private MarkerOptions addPoint(Location loc) {

        // Latitude and longitude are projected to UTM with the fixed argument 32, the same as for
        // POI results, so both kinds of point share one coordinate frame.
        Utm position = ProjectionConversion.LLtoUTM(new LatLng(loc.getPosition().getLat(), loc.getPosition().getLon()), 32);


        return addPoint(position, loc.getLabel(), loc.getAddress(), loc);

    }

    private MarkerOptions addPoint(POIResult obj) {
        Utm position = ProjectionConversion.LLtoUTM(new LatLng(obj.getLat(), obj.getLon()), 32);
        // The marker is titled with the result's name, and its snippet is the address built by
        // GeoUtils.getFullAddress.
        return addPoint(position, obj.getName(), GeoUtils.getFullAddress(context, obj), obj);

    }

    /**
     * Every search marker uses the same default icon with a fixed colour value and is registered
     * with obj as its data, which INFO_WINDOW_CLICKED later reads back; the options are returned
     * so callers can read the position for the camera.
     */
    private MarkerOptions addPoint(Utm position, String name, String fullAddress, Object obj) {
        BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(0xff8000);
        MarkerOptions marker = new MarkerOptions().position(position).icon(icon).infoWindowAnchor(0.5f, 1.0f).title(name).snippet(fullAddress);
        PointsOnMap.INSTANCE.addPoint(PointsOnMap.PointGroupType.SEARCH, seatMap.addMarker(marker), obj);
        return marker;
    }
}
