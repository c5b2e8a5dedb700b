/*
 * Listens for map and menu events and drives the weather forecast layer, the traffic overlay and
 * the satellite view on a SeatMap. Events arrive through update as WatchedWrapper objects carrying
 * a WatchedStatus. Turning weather on starts getForecast, whose HTTP answer passes each Location
 * to createPoint, which places a marker on the map and registers it in the shared PointsOnMap
 * FORECAST group. Later map moves repeat the request while weatherServiceOn is set, and clicking a
 * forecast info window opens the weather details screen.
 */
package it.seat.events;

import android.content.Context;
import android.content.Intent;
import android.util.SparseIntArray;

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
import it.seat.model.adapter.wrapper.NavigationMenuItem;
import it.seat.model.forecast.Location;
import it.seat.model.forecast.PGMeteoRoot;
import it.seat.model.forecast.Part;
import it.seat.model.route.Coord;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.HTTPListener;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.WeatherDetailsActivity;
import it.seat.tuttocitta.ui.fragments.WeatherDetailFragment;
import it.seat.utils.Ln;
import it.seat.utils.PointsOnMap;
import it.seat.utils.Statistics;

import java.util.Observable;
import java.util.Observer;

public class LayerEvent implements Observer {
    private static final String TAG = LayerEvent.class.getName();
    /**
     * Shared by all instances: maps the numeric value of a forecast part to its drawable; keys
     * 1-18 and 101-118 are filled, and any other value gets no marker.
     */
    static SparseIntArray bitmapResources = new SparseIntArray();
    private Context mContext;
    /**
     * Zoom seen at the last MAP_CHANGED event; it starts at 0, so the first change at any non-zero
     * zoom counts as a zoom change.
     */
    private float mPrevZoom;
    private SeatMap seatMap;
    private boolean trafficServiceOn;
    /**
     * Set by WEATHER_ON and cleared by WEATHER_OFF; it decides whether map moves refresh the
     * forecast and whether a forecast answer is drawn.
     */
    private boolean weatherServiceOn;

    static {
        bitmapResources.append(1, R.drawable.s1);
        bitmapResources.append(2, R.drawable.s2);
        bitmapResources.append(3, R.drawable.s3);
        bitmapResources.append(4, R.drawable.s4);
        bitmapResources.append(5, R.drawable.s5);
        bitmapResources.append(6, R.drawable.s6);
        bitmapResources.append(7, R.drawable.s7);
        bitmapResources.append(8, R.drawable.s8);
        bitmapResources.append(9, R.drawable.s9);
        bitmapResources.append(10, R.drawable.s10);
        bitmapResources.append(11, R.drawable.s11);
        bitmapResources.append(12, R.drawable.s12);
        bitmapResources.append(13, R.drawable.s13);
        bitmapResources.append(14, R.drawable.s14);
        bitmapResources.append(15, R.drawable.s15);
        bitmapResources.append(16, R.drawable.s16);
        bitmapResources.append(17, R.drawable.s17);
        bitmapResources.append(18, R.drawable.s18);
        bitmapResources.append(101, R.drawable.s101);
        bitmapResources.append(102, R.drawable.s102);
        bitmapResources.append(103, R.drawable.s103);
        bitmapResources.append(104, R.drawable.s104);
        bitmapResources.append(105, R.drawable.s105);
        bitmapResources.append(106, R.drawable.s106);
        bitmapResources.append(107, R.drawable.s107);
        bitmapResources.append(108, R.drawable.s108);
        bitmapResources.append(109, R.drawable.s109);
        bitmapResources.append(110, R.drawable.s110);
        bitmapResources.append(111, R.drawable.s111);
        bitmapResources.append(112, R.drawable.s112);
        bitmapResources.append(113, R.drawable.s113);
        bitmapResources.append(114, R.drawable.s114);
        bitmapResources.append(115, R.drawable.s115);
        bitmapResources.append(116, R.drawable.s116);
        bitmapResources.append(117, R.drawable.s117);
        bitmapResources.append(118, R.drawable.s118);
    }

    public LayerEvent(Context context, SeatMap map) {
        this.mContext = context;
        this.seatMap = map;
        this.weatherServiceOn = false;
        this.trafficServiceOn = false;
    }

    /**
     * Dispatches on the wrapper's status; data must be non-null because getClass is called on it,
     * and objects that are not WatchedWrapper are ignored.
     */
    public void update(Observable observable, Object data) {
        if (WatchedWrapper.class.isAssignableFrom(data.getClass())) {
            final WatchedWrapper wrapper = (WatchedWrapper) data;
            WatchedStatus status = wrapper.getStatus();
            Ln.d("status %s", status);
            switch (status) {
                case WEATHER_ON:
                    // The current-position and search layers are told to switch off before the
                    // forecast request starts, so only the weather points are shown.
                    Watched.getInstance().notifyChange(WatchedStatus.LOCCURPOS_OFF);
                    Watched.getInstance().notifyChange(WatchedStatus.SEARCHEVENT_OFF);
                    getForecast();
                    this.weatherServiceOn = true;
                    return;
                case WEATHER_OFF:
                    // Info windows are closed before their markers are removed from the FORECAST
                    // group.
                    PointsOnMap.INSTANCE.closeInfoWindows(PointsOnMap.PointGroupType.FORECAST);
                    PointsOnMap.INSTANCE.removePoints(PointsOnMap.PointGroupType.FORECAST);
                    this.weatherServiceOn = false;
                    return;
                case MAP_LAYER_CHANGED:
                    if (wrapper.getData() != null && (wrapper.getData() instanceof NavigationMenuItem)) {
                        handleAddRemoveMapLayer((NavigationMenuItem) wrapper.getData());
                        return;
                    }
                    return;
                case MAP_CHANGED:
                    // Only a zoom change closes the FIND_HERE windows: from zoom 12 to 13 they
                    // close, while a pan that stays at 13 leaves them open.
                    if (this.seatMap.getCameraPosition().zoom != this.mPrevZoom) {
                        PointsOnMap.INSTANCE.closeInfoWindows(PointsOnMap.PointGroupType.FIND_HERE);
                    }
                    this.mPrevZoom = this.seatMap.getCameraPosition().zoom;
                    // With weather on, each viewport change closes the open forecast windows and
                    // asks again for the newly visible area.
                    if (this.weatherServiceOn) {
                        PointsOnMap.INSTANCE.closeInfoWindows(PointsOnMap.PointGroupType.FORECAST);
                        getForecast();
                        return;
                    }
                    return;
                case REMOVE_ALL_POINTS:
                    PointsOnMap.INSTANCE.closeInfoWindows(PointsOnMap.PointGroupType.FORECAST);
                    PointsOnMap.INSTANCE.removePoints(PointsOnMap.PointGroupType.FORECAST);
                    return;
                case MARKER_CLICKED:
                    Marker marker = (Marker) wrapper.getData();
                    return;
                case MAP_CLICKED:
                    PointsOnMap.INSTANCE.closeInfoWindows(PointsOnMap.PointGroupType.FORECAST);
                    return;
                case INFO_WINDOW_CLICKED:
                    // Only forecast markers whose stored data is a Location open the details
                    // screen; markers of other groups and other data types are ignored.
                    if (wrapper.getData() != null && (wrapper.getData() instanceof Marker)) {
                        Marker clickedMarker = (Marker) wrapper.getData();
                        PointsOnMap.PointGroupType type = PointsOnMap.INSTANCE.getMarkerType(clickedMarker);
                        if (type != null && type == PointsOnMap.PointGroupType.FORECAST) {
                            Object object = PointsOnMap.INSTANCE.getMarkerData(clickedMarker);
                            if (object != null && (object instanceof Location)) {
                                // The info window is hidden before the activity starts, and the
                                // Location is handed over under the extra_weather_forecast key.
                                clickedMarker.hideInfoWindow();
                                Location location = (Location) object;
                                Intent intent = new Intent(this.mContext, WeatherDetailsActivity.class);
                                intent.putExtra("extra_fragment_class", new FragmentIntent(WeatherDetailFragment.class));
                                intent.putExtra("extra_weather_forecast", location);
                                this.mContext.startActivity(intent);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
            }
        }
    }

    /**
     * The menu item's id is a string resource id, so each case matches one menu entry; any other
     * id does nothing.
     */
    private void handleAddRemoveMapLayer(NavigationMenuItem item) {
        switch (item.getId()) {
            case R.string.main_livelli_traffico:
                if (item.isOn()) {
                    this.seatMap.setTrafficEnabled(true);
                    // Only switching traffic on sends a statistic; switching it off records
                    // nothing.
                    Statistics.getInstance().sendStatLayer("TRAFFICO");
                    return;
                }
                this.seatMap.setTrafficEnabled(false);
                return;
            case R.string.main_livelli_satellite:
                if (item.isOn()) {
                    this.seatMap.setMapType(SeatMap.MAP_TYPE_SATELLITE);
                    return;
                } else {
                    this.seatMap.setMapType(SeatMap.MAP_TYPE_NORMAL);
                    return;
                }
            default:
                return;
        }
    }

    public void getForecast() {
        // The visible region is read in UTM and its corners are converted to latitude/longitude,
        // then stored in Coord with longitude first, as floats.
        UtmBounds bounds = this.seatMap.getProjection().getVisibleRegion().utmBounds;
        LatLng swLL = ProjectionConversion.UTMtoLL(bounds.southwest);
        LatLng neLL = ProjectionConversion.UTMtoLL(bounds.northeast);
        Coord swCoord = new Coord((float) swLL.longitude, (float) swLL.latitude);
        Coord neCoord = new Coord((float) neLL.longitude, (float) neLL.latitude);
        // The zoom is cut to an int, so 13.7 is sent as 13; bounds is captured by the listener and
        // used again when the answer arrives.
        NetworkService.getInstance().addForecast(swCoord, neCoord, (int) this.seatMap.getCameraPosition().zoom, 7, new HTTPListener<PGMeteoRoot>() {
            public void onSuccess(PGMeteoRoot meteoRoot) {
                // An answer that arrives after the layer was switched off is dropped.
                if (!LayerEvent.this.weatherServiceOn) {
                    return;
                }
                // The previous forecast markers are cleared first, so each answer replaces the
                // layer instead of adding to it.
                PointsOnMap.INSTANCE.removePoints(PointsOnMap.PointGroupType.FORECAST);
                // When exactly one location comes back, it is moved to the centre of the requested
                // viewport before it is drawn.
                if (meteoRoot.getLocations().size() == 1) {
                    LatLng llCenter = ProjectionConversion.UTMtoLL(bounds.getCenter());
                    meteoRoot.getLocations().get(0).setCoord(new Coord((float) llCenter.longitude, (float) llCenter.latitude));
                }
                for (Location location : meteoRoot.getLocations()) {
                    LayerEvent.this.createPoint(location);
                }
            }

            // A failed request broadcasts WEATHER_OFF, so observers of that status switch the
            // weather layer off.
            public void onException(Exception e) {
                super.onException(e);
                Watched.getInstance().notifyChange(WatchedStatus.WEATHER_OFF);
            }
        });
    }

    /**
     * Title is built as "Name (Province)", for example "Torino (TO)"; only the first forecast
     * entry is read.
     */
    private void createPoint(Location l) {
        MarkerOptions opt;
        String title = l.getDetails().getName() + " (" + l.getDetails().getProvince() + ")";
        String snippet = "";
        // The value of the whole first forecast entry is the default, used when no part matches
        // the location's day part; the snippet then stays empty.
        int value = l.getForecast().get(0).getValue();
        for (Part f : l.getForecast().get(0).getParts()) {
            // Each part whose id equals the day part overrides snippet and value, so the last
            // matching part wins.
            if (f.getId() == l.getDayPart()) {
                snippet = f.getTemp() + "°C - " + f.getText();
                value = f.getValue();
            }
        }
        // A value with no drawable, such as 50, gives no marker at all, so the location is
        // silently left off the map.
        if (bitmapResources.indexOfKey(value) >= 0) {
            opt = new MarkerOptions().icon(createBitmap(value)).position(getUtm(l)).anchor(0.5f, 0.5f).title(title).snippet(snippet);
        } else {
            opt = null;
        }
        if (opt != null) {
            // The marker and its Location are stored together, which lets INFO_WINDOW_CLICKED
            // recover the Location from the clicked marker.
            PointsOnMap.INSTANCE.addPoint(PointsOnMap.PointGroupType.FORECAST, this.seatMap.addMarker(opt), l);
        }
    }

    private Utm getUtm(Location l) {
        // Markers are placed in UTM, so latitude and longitude are converted here, always with the
        // fixed second argument 32 whatever the position.
        return ProjectionConversion.LLtoUTM(new LatLng(l.getLat(), l.getLng()), 32);
    }

    /**
     * Expects id to be a key of bitmapResources; createPoint checks this before calling.
     */
    private BitmapDescriptor createBitmap(int id) {
        return BitmapDescriptorFactory.fromResource(bitmapResources.get(id));
    }
}
