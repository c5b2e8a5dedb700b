/*
 * Drives the map home screen the way a user would: it launches the app, clicks the zoom and GPS
 * buttons, taps drawer rows and menu items, and drags or touches the map view. It also feeds
 * simulated locations and sensor readings. It then checks the camera, markers, drawer icons,
 * dialogs, toasts and the statistics log that Host reads. Each activity a test starts goes through
 * the local launch and follow wrappers into a list that the @After method destroys. Tests that
 * need locations or a compass call networkAndSensors before launching. That call stores the sensor
 * manager and both sensors in fields, and compass reads those fields, so compass fails unless
 * networkAndSensors ran earlier in the same test.
 */
package it.seat.tuttocitta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Point;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.http.HttpResponseCache;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ProxySelector;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import it.seat.android.opengl.map.MapView;
import it.seat.android.opengl.map.SeatMap;
import it.seat.android.opengl.map.model.LatLng;
import it.seat.android.opengl.map.model.Marker;
import it.seat.android.opengl.map.model.Utm;
import it.seat.android.opengl.map.utils.ProjectionConversion;
import it.seat.map.search.LocationsReader;
import it.seat.tuttocitta.ui.WeatherDetailsActivity;
import it.seat.tuttocitta.ui.WeatherDetailsDayActivity;
import it.seat.utils.PointsOnMap;

/**
 * The map home: app start (J1), current position and compass (J2), traffic and satellite layers
 * (J11), the weather layer and its two screens (J12).
 */
@RunWith(RobolectricTestRunner.class)
public class MapHomeTest {

    /**
     * Static offset added to the elapsed-realtime stamp of each simulated location. It grows by 10
     * s (10_000_000_000 ns) per call and is kept across tests. Successive locations therefore get
     * strictly increasing stamps even when the real clock has not moved between two calls: the
     * first is now + 10 s, the next now + 20 s, and so on.
     */
    private static long sFixClock;
    /**
     * Controllers in the order they were started. destroyStarted walks the list backwards, so a
     * followed screen such as the weather day is torn down before the screen that opened it.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Set only by networkAndSensors and read by compass.
     */
    private SensorManager sm;
    private Sensor accelerometer, magnetometer;

    /** Destroys what a test started, so the app's singletons are cleared even after a failure. */
    @After
    public void destroyStarted() {
        // Runs even after a failed assertion, so the map activity is destroyed and the app's
        // singletons are cleared before the next test.
        for (int i = started.size() - 1; i >= 0; i--) {
            // Skips controllers that a test already destroyed itself, as the provider-alert and
            // compass tests do mid-test.
            if (!started.get(i).get().isDestroyed()) {
                started.get(i).pause().stop().destroy();
            }
        }
    }

    /**
     * Registers the controller for teardown. Tests call this wrapper, not Host.launch directly, so
     * nothing is left running.
     */
    private ActivityController<Activity> launch() throws Exception {
        ActivityController<Activity> c = Host.launch();
        started.add(c);
        return c;
    }

    /**
     * Same as launch for a followed screen. The caller gives the screen type explicitly, e.g.
     * this.<WeatherDetailsActivity>follow(a).
     */
    private <T extends Activity> ActivityController<T> follow(Activity from) throws Exception {
        ActivityController<T> c = Host.follow(from);
        started.add(c);
        return c;
    }

    @Test
    public void appStartsOnTheMapWithDrawerZoomAndStartStatistic() throws Exception {
        // Counts the start-statistic lines before launching. The log can already hold lines from
        // earlier tests, so the later check passes only on a line added by this launch.
        long starts = Host.statLines("PAG=START");
        Activity a = launch().get();
        SeatMap map = map(a);

        assertTrue(RuntimeEnvironment.getApplication() instanceof TuttoCittaApp);
        assertNotNull(HttpResponseCache.getInstalled());
        // Waits up to 20 s for the locations reader to reach PROCESSED; only then is its town list
        // expected to be non-empty.
        assertTrue(Host.waitUntil(() -> LocationsReader.getStatusFileReader() == LocationsReader.StatusReader.PROCESSED, 20000));
        assertTrue(LocationsReader.getTown().length > 0);
        // The start statistic reaches the log asynchronously, so the test polls until the count
        // rises above the value read before the launch.
        assertTrue(Host.waitUntil(() -> Host.statLines("PAG=START") > starts, 10000));

        Menu menu = ((Toolbar) a.findViewById(R.id.main_toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        assertTrue(menu.findItem(R.id.menu_route).isVisible());
        // With no route active, cancel-route stays hidden while search and route are shown.
        assertFalse(menu.findItem(R.id.menu_cancel_route).isVisible());
        // containsAll checks that the four drawer entries are present, not their order.
        assertTrue(Host.visibleTexts(drawerList(a)).containsAll(Arrays.asList(
                a.getString(R.string.navigation_weather), a.getString(R.string.main_livelli_satellite),
                a.getString(R.string.main_livelli_traffico), a.getString(R.string.navigation_app_info))));
        assertEquals(View.VISIBLE, a.findViewById(R.id.trovaqui).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.trovaqui_logo).getVisibility());

        // Zoom is compared by exact float equality. From a starting level z, the first press gives
        // z + 1, the press after the drag gives z + 2, and zoom-out returns to z + 1.
        float zoom = map.getCameraPosition().zoom;
        a.findViewById(R.id.zoomin).performClick();
        assertTrue(Host.waitUntil(() -> map.getCameraPosition().zoom == zoom + 1, 3000));
        drag(a); // out of the current-position mode the buttons still zoom
        a.findViewById(R.id.zoomin).performClick();
        assertTrue(Host.waitUntil(() -> map.getCameraPosition().zoom == zoom + 2, 3000));
        a.findViewById(R.id.zoomout).performClick();
        assertTrue(Host.waitUntil(() -> map.getCameraPosition().zoom == zoom + 1, 3000));

        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // The home button is the toolbar's first ImageButton; clicking it opens the drawer. settle
        // then plays the slide to its end.
        homeButton(a).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Back with the drawer open closes the drawer. isFinishing staying false shows the
        // activity itself was not closed.
        a.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(a.isFinishing());
    }

    @Test
    public void gpsButtonFollowsThePositionThenTheCompassUntilTheMapIsDragged() throws Exception {
        // Enables the network provider and registers both compass sensors before the launch, so
        // they exist when the map screen starts.
        LocationManager lm = networkAndSensors();
        Activity a = launch().get();
        SeatMap map = map(a);
        TextView reverse = (TextView) a.findViewById(R.id.reverse);

        // the start replays the current-position mode: the first fix takes the map there
        Utm turin = fix(lm, 45.0703, 7.6869);
        // The first location should put the camera within 1 m of Turin at zoom exactly 16, with
        // the GPS marker on the same point.
        assertTrue(Host.waitUntil(() -> near(map.getCameraPosition().target, turin) && map.getCameraPosition().zoom == 16, 5000));
        assertTrue(near(map.getGpsMarker().getCenter(), turin));
        // The address label must become visible with the formatted "you are in" string for "Via Po
        // 1"; the test allows up to 10 s.
        assertTrue(Host.waitUntil(() -> reverse.getVisibility() == View.VISIBLE
                && reverse.getText().toString().equals(a.getString(R.string.common_you_are_in, "Via Po 1")), 10000));

        // the button: compass mode, the sensors turn the map
        a.findViewById(R.id.gps).performClick();
        // A 45-degree tilt marks compass mode after the GPS button press.
        assertTrue(Host.waitUntil(() -> map.getCameraPosition().tilt == 45, 3000));
        // Sends 20 readings with the phone flat and a magnetic field of (-30, 0, -40). A bearing
        // above 1 degree shows the sensors turned the map.
        compass(-30, 0, -40);
        assertTrue(Host.waitUntil(() -> map.getCameraPosition().bearing > 1, 3000));

        // a drag leaves the mode: the marker follows the next fix, the camera stays
        drag(a);
        // Dragging leaves the mode, which hides the address label.
        assertTrue(Host.waitUntil(() -> reverse.getVisibility() != View.VISIBLE, 3000));
        Utm moved = fix(lm, 45.0800, 7.7000);
        assertTrue(Host.waitUntil(() -> near(map.getGpsMarker().getCenter(), moved), 3000));
        // Idles 300 ms, time the camera would have to follow the new location, then checks that it
        // stayed put while only the marker moved.
        Host.idle(300);
        assertFalse(near(map.getCameraPosition().target, moved));

        // the button again: back to the current position, north up
        a.findViewById(R.id.gps).performClick();
        // A second press recentres on the latest location with tilt 0 and bearing 0 (north up).
        assertTrue(Host.waitUntil(() -> near(map.getCameraPosition().target, moved) && map.getCameraPosition().tilt == 0
                && map.getCameraPosition().bearing == 0, 3000));
    }

    @Test
    public void gpsAlertsWithoutProviderWhileWaitingAndOutsideItaly() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider disabled, the launch should raise the no-provider alert.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<Activity> c = launch();
        Activity a = c.get();
        AlertDialog noProvider = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.common_location_title_noprovider), shadowOf(noProvider).getTitle());
        // Declining the alert leads to a second dialog whose message is the reminder text.
        noProvider.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle(100);
        assertEquals(a.getString(R.string.common_location_message_remider),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Destroys the first instance before relaunching. It stays in the started list, and
        // teardown skips it through isDestroyed.
        c.pause().stop().destroy();

        // GPS alone: the partial alert, then the wait for a fix, then a fix abroad
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Clears the toasts recorded so far, so showedToast only sees toasts from the second
        // launch.
        ShadowToast.reset();
        a = launch().get();
        Host.idle(100);
        assertEquals(a.getString(R.string.common_location_title_onlygps), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(ShadowToast.showedToast(a.getString(R.string.common_gps_waiting)));
        // A location in Paris, outside Italy. The app should answer with the out-of-bounds toast
        // and keep the GPS marker hidden.
        fix(lm, 48.8566, 2.3522);
        assertTrue(Host.waitUntil(() -> ShadowToast.showedToast(RuntimeEnvironment.getApplication()
                .getString(R.string.common_location_outofbounds)), 3000));
        assertFalse(map(a).getGpsMarker().isVisible());
    }

    @Test
    public void trafficAndSatelliteFromTheDrawerAndTheMenu() throws Exception {
        Activity a = launch().get();
        SeatMap map = map(a);
        ExpandableListView list = drawerList(a);
        Menu menu = ((Toolbar) a.findViewById(R.id.main_toolbar)).getMenu();

        // clickRow position 3 is the traffic row, 2 the satellite row and 1 the weather row, as
        // the icons asserted for each show.
        long trafficStats = Host.statLines("PAG=LAYER&ACTION=TRAFFICO");
        clickRow(list, 3);
        assertTrue(map.isTrafficEnabled());
        // The drawer icon changes asynchronously, so it is polled, while the map's traffic flag is
        // read at once.
        assertTrue(Host.waitUntil(() -> icon(list, 3) == R.drawable.own_nav_traffic_on, 3000));
        assertTrue(menu.findItem(R.id.menu_livelli_traffico).isChecked());
        assertTrue(Host.waitUntil(() -> Host.statLines("PAG=LAYER&ACTION=TRAFFICO") > trafficStats, 10000));

        // Turning satellite on through the menu must also switch the drawer icon, so both entry
        // points stay in step.
        menu.performIdentifierAction(R.id.menu_livelli_satellite, 0);
        assertEquals(SeatMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(Host.waitUntil(() -> icon(list, 2) == R.drawable.own_nav_satellite_on, 3000));

        // Traffic goes off through the menu and satellite through the drawer. The end state checks
        // that each path updates the map, the drawer icons and the menu check.
        menu.performIdentifierAction(R.id.menu_livelli_traffico, 0);
        clickRow(list, 2);
        assertFalse(map.isTrafficEnabled());
        assertEquals(SeatMap.MAP_TYPE_NORMAL, map.getMapType());
        assertTrue(Host.waitUntil(() -> icon(list, 2) == R.drawable.own_nav_satellite_off
                && icon(list, 3) == R.drawable.own_nav_traffic_off, 3000));
        assertFalse(menu.findItem(R.id.menu_livelli_satellite).isChecked());
    }

    @Test
    public void weatherMarkersOpenTheForecastAndItsDays() throws Exception {
        Activity a = launch().get();
        SeatMap map = map(a);
        ExpandableListView list = drawerList(a);

        clickRow(list, 1);
        // The forecast markers arrive from the network, so their appearance is polled for up to 10
        // s.
        assertTrue(Host.waitUntil(() -> forecast().size() > 0, 10000));
        assertTrue(Host.waitUntil(() -> icon(list, 1) == R.drawable.own_nav_weather_on, 3000));
        List<Marker> first = forecast();
        for (Marker m : first) {
            assertNotNull(m.getIcon());
            // Each snippet must look like "-3°C - " followed by a non-empty status: an optional
            // minus, digits, "°C - ", then text.
            assertTrue(m.getSnippet(), m.getSnippet().matches("-?\\d+°C - .+"));
        }

        // a map move asks again for the new box
        a.findViewById(R.id.zoomin).performClick();
        // The list must be non-empty and no longer contain the first marker of the earlier set,
        // which shows the zoom caused a new request and a replaced set.
        assertTrue(Host.waitUntil(() -> !forecast().isEmpty() && !forecast().contains(first.get(0)), 10000));

        MapView mapView = (MapView) a.findViewById(R.id.webview);
        // Projects the first marker's map position to screen pixels and taps there with a down/up
        // pair on the map view.
        Point p = map.getProjection().toScreenLocation(forecast().get(0).getPosition());
        touch(mapView, MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(mapView, MotionEvent.ACTION_UP, p.x, p.y);
        // The info window is added as a child of the map view. It is the last child, and clicking
        // it starts the forecast detail.
        assertTrue(Host.waitUntil(() -> mapView.getChildCount() > 0, 3000));
        // The station is the marker whose info window is open; its title and snippet are compared
        // with the detail screen.
        Marker station = forecast().stream().filter(Marker::isInfoWindowShown).findFirst().get();
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();
        assertTrue(Host.waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 3000));

        Activity detail = this.<WeatherDetailsActivity>follow(a).get();
        assertEquals(station.getTitle(), text(detail, R.id.weather_town));
        // The detail splits the snippet into temperature and status; joined with " - " they must
        // rebuild it exactly.
        assertEquals(station.getSnippet(), text(detail, R.id.weather_temp) + " - " + text(detail, R.id.weather_status));
        ListView days = (ListView) detail.findViewById(R.id.weather_days_list);
        assertEquals(7, days.getCount());
        // The list holds 7 days. Clicking the third (position 2) opens that day's screen.
        days.performItemClick(days.getChildAt(2), 2, days.getItemIdAtPosition(2));

        Activity day = this.<WeatherDetailsDayActivity>follow(detail).get();
        assertEquals(station.getTitle(), text(day, R.id.weather_day_town));
        // The date must read as word, day number, word and a four-digit year.
        assertTrue(text(day, R.id.weather_day_date).matches("\\S+ \\d+ \\S+ \\d{4}"));
        assertEquals(4, ((ListView) day.findViewById(R.id.weather_part_list)).getCount());

        // A second click on the weather row removes all forecast markers and turns the icon off.
        clickRow(list, 1);
        assertTrue(Host.waitUntil(() -> forecast().isEmpty() && icon(list, 1) == R.drawable.own_nav_weather_off, 3000));
    }

    @Test
    public void weatherErrorTurnsTheLayerAndItsDrawerItemOff() throws Exception {
        Activity a = launch().get();
        ExpandableListView list = drawerList(a);
        clickRow(list, 1);
        assertTrue(Host.waitUntil(() -> forecast().size() > 0, 10000));

        // Routes the weather host to a closed port, so the next forecast request fails. The
        // returned selector is put back in finally, so later tests reach the server again.
        ProxySelector system = Host.unreachable("meteo.weather-data.example");
        try {
            // The zoom triggers a new request for the new box. Its failure must clear the markers
            // and turn the drawer icon off.
            a.findViewById(R.id.zoomin).performClick();
            assertTrue(Host.waitUntil(() -> forecast().isEmpty() && icon(list, 1) == R.drawable.own_nav_weather_off, 10000));
        } finally {
            ProxySelector.setDefault(system);
        }
        // the drawer item was reset: one click turns the layer on again
        clickRow(list, 1);
        // Because the failure also reset the drawer item, one click turns the layer back on
        // instead of off.
        assertTrue(Host.waitUntil(() -> forecast().size() > 0 && icon(list, 1) == R.drawable.own_nav_weather_on, 10000));
    }

    @Test
    public void compassTakesTheFreshestFixTurnsToTrueNorthAndStopsWithTheMap() throws Exception {
        LocationManager lm = networkAndSensors();
        // Counts scheduled-executor threads before the launch as a baseline, since other tests or
        // the runtime can leave such threads alive.
        long threads = cameraThreads();
        ActivityController<Activity> c = launch();
        Activity a = c.get();
        SeatMap map = map(a);

        // a precise GPS fix ten minutes old, then a fresh network fix that only the providers hold
        Utm old = fix(lm, LocationManager.GPS_PROVIDER, 45.0703, 7.6869, 5, 600_000);
        // The first location is precise (5 m) but 600_000 ms, ten minutes, old.
        assertTrue(Host.waitUntil(() -> near(map.getCameraPosition().target, old), 5000));
        // The second is a network location, less precise (20 m) but current. The GPS button must
        // centre on it, so freshness wins over accuracy.
        Utm fresh = fix(lm, LocationManager.NETWORK_PROVIDER, 45.0800, 7.7000, 20, 0);
        a.findViewById(R.id.gps).performClick();
        assertTrue(Host.waitUntil(() -> near(map.getCameraPosition().target, fresh) && map.getCameraPosition().tilt == 45, 3000));

        // the phone points at magnetic north: the map turns by the declination, to true north
        compass(0, 30, -40);
        // Declination at Turin, altitude 0, now. The expected bearing is 360 minus it, e.g. a
        // declination of 3 degrees gives 357, with 0.1 degree tolerance.
        float declination = new GeomagneticField(45.0703f, 7.6869f, 0, System.currentTimeMillis()).getDeclination();
        assertTrue(Host.waitUntil(() -> Math.abs(map.getCameraPosition().bearing - (360 - declination)) < 0.1, 3000));

        // leaving the map stops its camera thread
        c.pause().stop().destroy();
        assertTrue(Host.waitUntil(() -> cameraThreads() <= threads, 3000));
    }

    @Test
    public void weatherSwitchedOffBeforeItsForecastArrivesStaysOff() throws Exception {
        Activity a = launch().get();
        ExpandableListView list = drawerList(a);
        clickRow(list, 1); // the forecast is asked, a second later
        clickRow(list, 1);
        // assertFalse on waitUntil requires the forecast to stay empty for the full 5 s, and the
        // icon must read off afterwards.
        assertFalse(Host.waitUntil(() -> !forecast().isEmpty(), 5000));
        assertEquals(R.drawable.own_nav_weather_off, icon(list, 1));
    }

    // ---------------------------------------------------------------- helpers

    /** Live threads of scheduled executors: the map's camera animation runs on one. */
    private static long cameraThreads() {
        // Counts live threads with any ScheduledThreadPoolExecutor frame on their stack, so
        // threads of any scheduled executor are counted, not only the map's.
        return Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace)
                .anyMatch(f -> f.getClassName().startsWith("java.util.concurrent.ScheduledThreadPoolExecutor"))).count();
    }

    /** Turns the network provider on and gives the device its two compass sensors; returns the location manager. */
    private LocationManager networkAndSensors() {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is enabled here; the GPS provider keeps whatever state the
        // shadow manager gives it.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Creates the sensors through Robolectric and adds them to the shadow manager, so the
        // app's sensor lookups find an accelerometer and a magnetometer.
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sm).addSensor(accelerometer);
        shadowOf(sm).addSensor(magnetometer);
        return lm;
    }

    /** A phone lying flat in the given magnetic field, read 20 times. */
    private void compass(float... magnetic) {
        // Each of the 20 rounds sends gravity 9.8 on z (flat, face up) and then the magnetic
        // vector, always in that order.
        for (int i = 0; i < 20; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {0, 0, 9.8f}).build());
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetometer)
                    .setValues(magnetic).build());
        }
    }

    /** A fix from the provider, taken ageMs ago; returns its UTM point. */
    private static Utm fix(LocationManager lm, String provider, double lat, double lon, float accuracy, long ageMs) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        // The wall-clock time is set ageMs in the past, so callers can make a location look old.
        l.setTime(System.currentTimeMillis() - ageMs);
        // The elapsed-realtime stamp advances by the shared sFixClock offset instead, so it keeps
        // increasing even for an old location.
        sFixClock += 10_000_000_000L;
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + sFixClock);
        shadowOf(lm).simulateLocation(l);
        // Converts to UTM in zone 32 whatever the longitude. near compares the result directly
        // with the camera target and the marker centre.
        return ProjectionConversion.LLtoUTM(new LatLng(lat, lon), 32);
    }

    private static SeatMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.webview)).getMap();
    }

    private static ExpandableListView drawerList(Activity a) {
        // The drawer's list is the android.R.id.list inside the sliding menu container.
        return (ExpandableListView) a.findViewById(R.id.slidingmenumain).findViewById(android.R.id.list);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<Marker> forecast() {
        // The forecast markers the app keeps in the shared PointsOnMap registry under the FORECAST
        // group.
        return PointsOnMap.INSTANCE.getPoints(PointsOnMap.PointGroupType.FORECAST);
    }

    /** Taps the drawer row at the given flat position, as a finger does. */
    private static void clickRow(ExpandableListView list, int position) throws Exception {
        // Converts the flat adapter position into a child index by subtracting the first visible
        // position. It works only while the row is on screen.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        Host.idle(100);
    }

    /** The resource of the icon the drawer row shows. */
    private static int icon(ExpandableListView list, int position) {
        // Forces a measure and layout at the current size, so the rows are rebuilt from the
        // adapter's current icons before they are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        ImageView icon = (ImageView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.navigation_item_icon);
        // Returns the resource id the drawable was loaded from, which the tests compare with the
        // on/off icon ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** Runs the drawer's slide to its end, frame by frame. */
    private static void settle(DrawerLayout drawer) {
        // Forty frames of 16 ms, about 640 ms. Each frame computeScroll advances the drawer's
        // slide.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static View homeButton(Activity a) {
        Toolbar toolbar = (Toolbar) a.findViewById(R.id.main_toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The navigation button is taken to be the toolbar's first ImageButton; with none, the
            // test fails with an AssertionError.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation button");
    }

    /** A fresh fix from the GPS provider; returns its UTM point. */
    private static Utm fix(LocationManager lm, double lat, double lon) {
        // Accuracy 10 m and age 0, i.e. a current GPS location.
        return fix(lm, LocationManager.GPS_PROVIDER, lat, lon, 10, 0);
    }

    private static boolean near(Utm a, Utm b) {
        // Within 1 m on both axes. A null first point, such as a missing camera target or marker
        // centre, counts as not near.
        return a != null && Math.abs(a.easting - b.easting) < 1 && Math.abs(a.northing - b.northing) < 1;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, with meta state 0. The event is recycled after
        // dispatch.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void drag(Activity a) throws Exception {
        View mapView = a.findViewById(R.id.webview);
        // Starts at the map's centre and moves twice by (60, 40) px, ending 120, 80 px away, then
        // lifts. The move events make it a drag rather than a tap.
        float x = mapView.getWidth() / 2f;
        float y = mapView.getHeight() / 2f;
        touch(mapView, MotionEvent.ACTION_DOWN, x, y);
        touch(mapView, MotionEvent.ACTION_MOVE, x + 60, y + 40);
        touch(mapView, MotionEvent.ACTION_MOVE, x + 120, y + 80);
        touch(mapView, MotionEvent.ACTION_UP, x + 120, y + 80);
        Host.idle(100);
    }
}
