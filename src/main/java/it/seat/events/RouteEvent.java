/*
 * Observer that turns route events into map changes: update() reads a WatchedWrapper's status and
 * data and switches on the status. For ROUTE_SHOW it takes the first leg of the first alternative,
 * draws its coordinates as polylines, places start and end markers and fits the camera to the
 * bounds collected while drawing. Polylines are kept in the lines list and every change to that
 * list locks on it. Markers live in the shared PointsOnMap groups ROUTE_START, ROUTE_END and
 * ROUTE_STEP, so the hide, remove and click cases act on those groups. Step-point events aim a
 * tilted camera at a set of steps, and an info-window click on a step marker opens the details
 * screen for that step's place.
 */
package it.seat.events;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Html;

import it.seat.android.opengl.map.CameraUpdate;
import it.seat.android.opengl.map.CameraUpdateFactory;
import it.seat.android.opengl.map.SeatMap;
import it.seat.android.opengl.map.model.BitmapDescriptor;
import it.seat.android.opengl.map.model.BitmapDescriptorFactory;
import it.seat.android.opengl.map.model.LatLng;
import it.seat.android.opengl.map.model.CameraPosition;
import it.seat.android.opengl.map.model.Marker;
import it.seat.android.opengl.map.model.MarkerOptions;
import it.seat.android.opengl.map.model.Polyline;
import it.seat.android.opengl.map.model.PolylineOptions;
import it.seat.android.opengl.map.model.RouteOptions;
import it.seat.android.opengl.map.model.Utm;
import it.seat.android.opengl.map.model.UtmBounds;
import it.seat.android.opengl.map.utils.ProjectionConversion;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.model.adapter.wrapper.FragmentIntent;
import it.seat.model.js.Location;
import it.seat.model.route.Coord;
import it.seat.model.route.RouteLeg;
import it.seat.model.route.RouteRoot;
import it.seat.model.route.RouteStep;
import it.seat.model.route.enums.RouteStepState;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.DetailsActivity;
import it.seat.tuttocitta.ui.fragments.DetailsMainFragment;
import it.seat.utils.Ln;
import it.seat.utils.PointsOnMap;
import it.seat.utils.Route;
import it.seat.utils.Statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Intercepta l'evento dell'applicazione
 */
public class RouteEvent implements Observer {


    private static final String TAG = RouteEvent.class.getName();
    /**
     * Used to read resources, build marker titles and start the details activity.
     */
    private final Context context;
    private final SeatMap seatMap;
    /**
     * Polylines currently drawn for the shown route, kept so removeLines can take them off the
     * map; the add loop and removeLines both lock on this list.
     */
    private final List<Polyline> lines;

    public RouteEvent(Context ctx, SeatMap map) {

        context = ctx;
        seatMap = map;
        lines = new ArrayList<Polyline>();

    }

    @Override
    public void update(Observable observable, Object o) {
        // The argument is cast without a check, so a notification carrying anything other than a
        // WatchedWrapper throws ClassCastException, and a null one fails at getStatus.
        WatchedWrapper ww = (WatchedWrapper) o;

        final WatchedStatus status = ww.getStatus();
        switch (status) {
            case ROUTE_SHOW:
                // Clears the previous route first, so a repeated ROUTE_SHOW replaces the drawing
                // instead of stacking lines and markers on top of it.
                this.removeMarkers();
                this.removeLines();

                RouteRoot routeRoot = (RouteRoot) ww.getData();

                // Only the first alternative and its first leg are drawn; a null root or one with
                // no alternatives or legs leaves the map empty after the removals above.
                if (routeRoot != null && routeRoot.getAlternatives().size() > 0 && routeRoot.getAlternatives().get(0).getLegs().size() > 0) {
                    RouteLeg r = routeRoot.getAlternatives().get(0).getLegs().get(0);

                    //evidenzia la route sulla mappa
                    UtmBounds.Builder b = UtmBounds.builder();
                    // createLineOptions adds every coordinate it draws to b, so after this call b
                    // spans the whole leg and is used for the camera move below.
                    List<PolylineOptions> pList = this.createLineOptions(r, b);
                    // Locks the same list as removeLines, so a concurrent removal cannot
                    // interleave with adding the new polylines.
                    synchronized (lines) {
                        for (PolylineOptions p : pList) {

                            Polyline line = seatMap.addPolyline(p);
                            lines.add(line);
                        }
                    }
                    // Assumes the leg has at least one step; the first step becomes the start
                    // marker and the last the end marker, which is the same step when the leg has
                    // only one.
                    addStartMarker(r.getSteps().get(0));
                    addEndMarker(r.getSteps().get(r.getSteps().size() - 1));
                    // Fits the camera to the leg's bounds, using the tc_route_padding_tilt0
                    // dimension resource as padding.
                    seatMap.moveCamera(CameraUpdateFactory.newUtmBounds(b.build(),
                            context.getResources().getDimensionPixelSize(R.dimen.tc_route_padding_tilt0)));

                }
                break;
            case ROUTE_HIDE:
                this.removeLines();
                this.removeMarkers();
                break;
            // Clears any earlier step markers and then aims the camera at the steps carried in the
            // wrapper.
            case ROUTE_SHOW_STEP_POINTS:
                removeStepMarkers();
                moveCameraToStepPoint(ww);
                break;
            case ROUTE_HIDE_STEP_POINTS:
                removeStepMarkers();
                break;
            // Same effect as ROUTE_HIDE: lines and all three route marker groups are removed.
            case REMOVE_ALL_POINTS:
                removeLines();
                removeMarkers();
                break;

            case INFO_WINDOW_CLICKED:
                Object data = ww.getData();

                // Only markers whose stored PointsOnMap data is a RouteStep are handled here;
                // other markers are ignored by this observer.
                if (data != null && data instanceof  Marker ) {
                    Marker marker = (Marker) data;
                    Object markerData = PointsOnMap.INSTANCE.getMarkerData(marker);

                    if(markerData != null && markerData instanceof RouteStep){
                        marker.hideInfoWindow();
                        RouteStep routeStep = (RouteStep) markerData;
                        Statistics.getInstance().sendStatPoiDetail("TC", "SCHEDA_LISTATO", null);
                        Intent detailsActivity = new Intent(context, DetailsActivity.class);

                        detailsActivity.putExtra("extra_fragment_class", new FragmentIntent(DetailsMainFragment.class));

                        // The step's x and y go to Utm as they stand and are converted to latitude
                        // and longitude; the Coord below takes longitude first, then latitude,
                        // both narrowed to float.
                        LatLng stepLL = ProjectionConversion.UTMtoLL(new Utm(routeStep.getX(), routeStep.getY()));
                        Location value = new Location(new Coord((float) stepLL.longitude, (float) stepLL.latitude), routeStep.getCity(), routeStep.getAddress(), 0);
                            detailsActivity.putExtra("extra_details_street_content", value);

                        context.startActivity(detailsActivity);
                    }
                }
                break;
            case MAP_CLICKED:
                // A tap on the map itself closes the info windows of all three route marker
                // groups.
                PointsOnMap.INSTANCE.closeInfoWindows(PointsOnMap.PointGroupType.ROUTE_START);
                PointsOnMap.INSTANCE.closeInfoWindows(PointsOnMap.PointGroupType.ROUTE_STEP);
                PointsOnMap.INSTANCE.closeInfoWindows(PointsOnMap.PointGroupType.ROUTE_END);
                break;
            default:
                break;
        }


    }

    /**
     * The wrapper's data must be a RouteStep array with at least one element, since an empty one
     * fails at steps.get(0). The camera looks at the first step with tilt 45 and zoom 17, rotated
     * by the bearing computed below.
     */
    private void moveCameraToStepPoint(WatchedWrapper ww) {
        List<RouteStep> steps = new ArrayList<RouteStep>(Arrays.asList((RouteStep[]) ww.getData()));
        UtmBounds.Builder b = UtmBounds.builder();

        createMarkers(steps, b);


        RouteStep first_step = steps.get(0);


        Utm targetCoord = new Utm.Builder().northing(first_step.getY()).easting(first_step.getX()).build();

        CameraPosition.Builder cameraUpdateBuilder = new CameraPosition.Builder();

        cameraUpdateBuilder.target(targetCoord);
        cameraUpdateBuilder.tilt(45);
        cameraUpdateBuilder.zoom(17);

        //calculate bearing
        float bearing = (float) calculateBearing(steps.get(steps.size() - 1), steps.get(0));
        // The last step is passed as start and the first as end, so the bearing runs from the last
        // step toward the first.
        cameraUpdateBuilder.bearing(bearing);

        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraUpdateBuilder.build());

        seatMap.moveCamera(cameraUpdate);
    }

    /**
     * Works on UTM deltas: atan2 of the northing and easting differences gives the angle from east
     * in degrees, adding 90 and wrapping negatives by 360 puts it in 0 up to 360, and subtracting
     * 180 returns it in -180 up to 180. Example: end 10 m north of start gives atan2(10, 0) = 90,
     * then 180, returned as 0; end 10 m east gives 0, then 90, returned as -90.
     */
    private double calculateBearing(RouteStep start, RouteStep end) {

        Utm lastPoint = new Utm.Builder().northing(start.getY()).easting(start.getX()).build();

        Utm endPoint = new Utm.Builder().northing(end.getY()).easting(end.getX()).build();


        double brng = Math.atan2(endPoint.northing - lastPoint.northing, endPoint.easting - lastPoint.easting);


        brng = Math.toDegrees(brng) + 90;

        if (brng < 0) {
            brng += 360;
        }
        Ln.d("new bearing from %d  -> %d : %f", start.getId(), end.getId(), brng);

        // Identical start and end give atan2(0, 0) = 0, so the result is -90 rather than an error.
        return brng-180;



    }

    /**
     * Builds one RouteOptions holding every coordinate of the leg in order, adding each to b as it
     * goes, and attaches the leg's step-end indices as turning points. A leg with no coordinates
     * yields an empty list and leaves b untouched.
     */
    public List<PolylineOptions> createLineOptions(RouteLeg r, UtmBounds.Builder b) {
        List<PolylineOptions> options = new ArrayList<PolylineOptions>();

        int count = 0;
        RouteOptions currentOptions;

        int lenghtSteps;

        Coord lastCoord = new Coord(0, 0);

        //estrapolo le coordinate della leg
        lenghtSteps = r.getCoords().length;

        if (lenghtSteps > 0) {
            currentOptions = new RouteOptions();
            for (int i = 0; i < lenghtSteps; i++) {
                lastCoord = this.calculateCoord(lastCoord, r.getCoords(), count + i);
                this.addCoordToLine(currentOptions, lastCoord, b);
            }

            if (count + lenghtSteps < r.getCoords().length) {
                lastCoord = this.calculateCoord(lastCoord, r.getCoords(), count + lenghtSteps);
                this.addCoordToLine(currentOptions, lastCoord, b);
            }
            currentOptions.setTurningPointsIndex(r.getStepEnds());
            options.add(currentOptions);
        }

        return options;
    }

    private Coord calculateCoord(Coord lastCoord, Coord[] coords, int c) {

        return coords[c];
    }

    /**
     * The Coord's x and y are passed straight to the Utm constructor with no projection; each
     * point both extends the bounds and is appended to the line, and the same Coord is returned.
     */
    private Coord addCoordToLine(PolylineOptions polyLineOption, Coord coord, UtmBounds.Builder b) {

        Utm utmCoord = new Utm(coord.getX(), coord.getY());
        b.include(utmCoord);

        polyLineOption.add(utmCoord);

        return coord;
    }

    /**
     * Rimuove le linee disegnate dalla mappa
     */
    public void removeLines() {
        // Removes each polyline from the map under the same lock as the add loop, then empties the
        // list so a later call does not remove them again.
        synchronized (lines) {
            for (Polyline line : lines) {
                line.remove();
            }
            lines.clear();
        }
    }





    /**
     * For each step, builds its UTM position from y as northing and x as easting and adds it to b.
     */
    public void createMarkers(List<RouteStep> steps, UtmBounds.Builder b) {

        for (RouteStep step : steps) {
            Utm pos = new Utm.Builder().northing(step.getY()).easting(step.getX()).build();

            b.include(pos);

            if (step.getState() != RouteStepState.START && step.getState() == RouteStepState.END) {
            }


        }
    }



    private void addStartMarker(RouteStep step) {
        MarkerOptions op = createMarkerOptions(step);
        replacePoint(PointsOnMap.PointGroupType.ROUTE_START, op, step);

    }

    private void addEndMarker(RouteStep step) {
        MarkerOptions op = createMarkerOptions(step);
        replacePoint(PointsOnMap.PointGroupType.ROUTE_END, op, step);
    }

    /**
     * Emptying the group before adding keeps a single marker in it; the new marker is stored with
     * its RouteStep so an info-window click can get it back through getMarkerData.
     */
    private void replacePoint(PointsOnMap.PointGroupType group, MarkerOptions op, RouteStep step) {
        PointsOnMap.INSTANCE.removePoints(group);
        PointsOnMap.INSTANCE.addPoint(group, seatMap.addMarker(op), step);
    }

    /**
     * START and END steps use the A and B marker drawables and a manoeuvre text as title; any
     * other state gets a generated numbered bitmap registered under "STEP_" plus the id, titled
     * with the routing_manouvre_step string filled with the id and city. The snippet is always the
     * step's address.
     */
    private MarkerOptions createMarkerOptions(RouteStep r) {

        String title = "";
        String snippet = r.getAddress();
        BitmapDescriptor icon = null;

        switch (r.getState()) {

            case START:
                icon = BitmapDescriptorFactory.fromResource(R.drawable.sm_marker_a);
                title = Route.getManoeuvre(context, r, false);
                break;
            case END:
                icon = BitmapDescriptorFactory.fromResource(R.drawable.sm_marker_b);
                title = Route.getManoeuvre(context, r, false);
                break;
            default:
                Bitmap bitmap = this.createRouteStepBitmap(r.getId());
                icon = BitmapDescriptorFactory.fromBitmap("STEP_" + r.getId(), bitmap);
                title = context.getString(R.string.routing_manouvre_step, "" + r.getId(), r.getCity());

        }

        Utm loc = new Utm.Builder().northing(r.getY()).easting(r.getX()).build();
        // Html.fromHtml turns any markup in the title into plain text; the info window is anchored
        // at the horizontal centre and bottom edge of the icon.
        MarkerOptions mark = new MarkerOptions().position(loc).
                icon(icon).infoWindowAnchor(0.5f, 1.0f)
                .title(Html.fromHtml(title).toString()).snippet(snippet);

        return mark;
    }

    /**
     * Clears the start, end and step marker groups together.
     */
    private void removeMarkers() {
        PointsOnMap.INSTANCE.removePoints(PointsOnMap.PointGroupType.ROUTE_START);
        PointsOnMap.INSTANCE.removePoints(PointsOnMap.PointGroupType.ROUTE_END);
        removeStepMarkers();
    }

    private void removeStepMarkers(){
        PointsOnMap.INSTANCE.removePoints(PointsOnMap.PointGroupType.ROUTE_STEP);
    }

    /**
     * Ids below 10 get the route_step drawable and larger ones route_step_wide, e.g. 7 uses
     * route_step and 12 uses route_step_wide; negative ids also take the narrow one.
     */
    private Bitmap createRouteStepBitmap(int i) {
        int gResId;
        if (i < 10)
            gResId = R.drawable.route_step;
        else
            gResId = R.drawable.route_step_wide;
        return (drawTextToBitmap(gResId, String.valueOf(i)));
    }

    // Draw text to the Bitmap
    // Note: the image has to be mutable
    public Bitmap drawTextToBitmap(int gResId, String gText) {
        Resources resources = context.getResources();
        // Text size is 14 scaled by display density, so density 2.0 gives 28 px.
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);

        android.graphics.Bitmap.Config bitmapConfig = bitmap.getConfig();
// set default bitmap config if none
        if (bitmapConfig == null) {
            bitmapConfig = android.graphics.Bitmap.Config.ARGB_8888;
        }

        // A decoded resource is not guaranteed to be mutable, so drawing goes to a mutable copy in
        // the chosen config.
        bitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color - white
        paint.setColor(Color.rgb(255, 255, 255));
        // text size in pixels
        paint.setTextSize((int) (14 * scale));
        // text shadow
        paint.setShadowLayer(1f, 0f, 1f, Color.BLACK);

// draw text to the Canvas center
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        // x is the left edge of centred text and y its baseline, half the text height below the
        // centre; a 40x40 bitmap with 16x20 text bounds gives x = 12 and y = 30.
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;

        canvas.drawText(gText, x, y, paint);

        return bitmap;
    }

}
