/*
 * Robolectric tests that launch the app's main activity through Host and check three things.
 * Battery broadcasts move location updates between the network and GPS providers. The connectivity
 * receiver stays enabled only while the activity is resumed. Statistics lines carrying this run's
 * device id show up in a stats.log file. Recreating the activity keeps the map type, the search
 * markers and the route replay. Each ActivityController passed to started is closed in tearDown,
 * and the helpers read shared state such as PointsOnMap.INSTANCE and SharedPreferenceManager to
 * compare values before and after a recreation.
 */
package it.seat.tuttocitta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import it.seat.android.opengl.map.MapView;
import it.seat.android.opengl.map.SeatMap;
import it.seat.android.opengl.map.model.Utm;
import it.seat.events.Watched;
import it.seat.tuttocitta.receivers.ConnectivityChangedReceiver;
import it.seat.utils.PointsOnMap;
import it.seat.utils.PointsOnMap.PointGroupType;
import it.seat.utils.SharedPreferenceManager;
import it.seat.widget.LocationAutoComplete;

/** J20: battery and connectivity receivers, statistics, state kept across recreation. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller that goes through started is recorded here so that tearDown can close it
     * even when an assertion fails partway.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @After
    public void tearDown() {
        // The list is walked in reverse, so screens started later are closed before the main
        // activity that opened them.
        for (int i = controllers.size() - 1; i >= 0; i--) {
            try {
                controllers.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
    }

    @Test
    public void receiversFollowBatteryAndConnectivity() throws Exception {
        // A device whose network provider is as fine as GPS but needs little power: the battery
        // mode then decides which of the two the updates come from.
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The shadow lets the test set provider properties and inspect the location requests that
        // the app registers.
        ShadowLocationManager slm = shadowOf(lm);
        Criteria lowFine = new Criteria();
        lowFine.setAccuracy(Criteria.ACCURACY_FINE);
        lowFine.setPowerRequirement(Criteria.POWER_LOW);
        // The network provider is declared with fine accuracy and low power.
        slm.setProviderProperties(LocationManager.NETWORK_PROVIDER, new ShadowLocationManager.ProviderProperties(lowFine));
        slm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<Activity> mc = started(Host.launch());

        // Exactly one receiver must be registered for ACTION_BATTERY_LOW once the activity has
        // started.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_LOW)).size());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        Host.idle(50);
        // While the battery is low, a single request goes to the network provider, asking for 5000
        // ms intervals and a 1 m minimum distance, and none goes to GPS.
        assertEquals(1, slm.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        assertEquals(5000, slm.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
        assertEquals(1f, slm.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0);
        assertTrue(slm.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        Host.idle(50);
        // After ACTION_BATTERY_OKAY the request moves over: the network list is empty and GPS
        // holds exactly one request.
        assertTrue(slm.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertEquals(1, slm.getLocationRequests(LocationManager.GPS_PROVIDER).size());

        // The connectivity receiver is on only while the activity is in front.
        ComponentName receiver = new ComponentName(app, ConnectivityChangedReceiver.class);
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Toasts are counted as a baseline, since the first connectivity broadcast must not add
        // one.
        int toasts = ShadowToast.shownToastCount();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle(50);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // Marks the active Wi-Fi network as disconnected, so the next connectivity broadcast has
        // to show the no-connection toast.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle(50);
        assertEquals(app.getString(R.string.screens_no_connection), ShadowToast.getTextOfLatestToast());
        mc.pause();
        // Pausing disables the receiver component, and resuming enables it again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
        mc.resume();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));
    }

    @Test
    public void statisticsReachTheServer() throws Exception {
        // This run's own device id marks its lines in the server's log.
        String id = "bg" + System.nanoTime();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
        ActivityController<Activity> mc = started(Host.launch());
        // statLogged matches this id as the UKEY value at the start of a line; the launch line
        // must appear within 10000 ms.
        assertTrue(Host.waitUntil(() -> statLogged(id, "&PAG=START&FONTE=&SA=1"), 10000));
        // A message containing "Lancio" must also be logged under the Tracker tag.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("Lancio")));

        Activity main = mc.get();
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.menu_search).expandActionView();
        Host.idle(100);
        AutoCompleteTextView field = (AutoCompleteTextView) main.findViewById(R.id.searchview_search_src_text);
        field.setText("Torino, Via Roma");
        // Submits the query the same way the keyboard's search key does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The address appears URL-encoded in the expected line: the comma in "Torino, Via Roma"
        // becomes %2C and each space becomes %20.
        assertTrue(Host.waitUntil(() -> statLogged(id,
                "&PAG=LISTING_Q&ACTION_2=MANUALE&DOVE=Torino%2C%20Via%20Roma&SE=TC&LISTING=1"), 10000));
        // The lookup's answer is let in, so no request is left waiting for the main thread.
        assertTrue(Host.waitUntil(() -> !points(PointGroupType.SEARCH).isEmpty(), 10000));
    }

    @Test
    public void recreationRestoresLayerSearchAndRoute() throws Exception {
        ActivityController<Activity> mc = started(Host.launch());
        AppCompatActivity main = (AppCompatActivity) mc.get();
        // Switches to the satellite layer, which both recreations below must keep.
        shadowOf(main).clickMenuItem(R.id.menu_livelli_satellite);

        // A TrovaQui search: the first holiday in the category browser.
        main.findViewById(R.id.trovaqui).performClick();
        // Main is paused before the screen it started runs under its own controller, and started
        // records that controller for teardown.
        mc.pause();
        ActivityController<Activity> tc = started(Host.follow(main));
        GridView grid = find(tc.get().getWindow().getDecorView(), GridView.class);
        assertTrue(Host.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 10000));
        // Clicks the grid item at position 0.
        grid.performItemClick(null, 0, 0);
        back(tc, mc);
        assertTrue(Host.waitUntil(() -> !points(PointGroupType.FIND_HERE).isEmpty(), 10000));
        // The marker count and the bar's visible texts are recorded so they can be compared after
        // recreation.
        int found = points(PointGroupType.FIND_HERE).size();
        List<String> bar = Host.visibleTexts(main.findViewById(R.id.trovaqui));

        main = recreate(mc);
        assertEquals(SeatMap.MAP_TYPE_SATELLITE, map(main).getMapType());
        assertTrue(Host.waitUntil(() -> points(PointGroupType.FIND_HERE).size() == found, 5000));
        assertEquals(bar, Host.visibleTexts(main.findViewById(R.id.trovaqui)));

        // A route from the route form, played to its second step.
        shadowOf(main).clickMenuItem(R.id.menu_route);
        mc.pause();
        ActivityController<Activity> rc = started(Host.follow(main));
        Activity form = rc.get();
        LocationAutoComplete from = (LocationAutoComplete) form.findViewById(R.id.search_route_from_input);
        // With current-position mode off, the start field uses the typed address.
        from.disableCurrPositionMode();
        from.setText("Torino, Via Roma", true);
        ((LocationAutoComplete) form.findViewById(R.id.search_route_to_input)).setText("Torino, Corso Francia", true);
        form.findViewById(R.id.search_route_submit).performClick();
        // peekNextStartedActivity leaves the intent in place, so back can still take it later with
        // getNextStartedActivity.
        assertTrue(Host.waitUntil(() -> {
            Intent next = shadowOf(form).peekNextStartedActivity();
            return next != null && next.hasExtra("extra_route_plan");
        }, 10000));
        back(rc, mc);
        // The form's start field is kept under the plain preference key extra_route_from.
        assertFalse(SharedPreferenceManager.get(app, "extra_route_from").isEmpty());
        // The route's end marker is recorded for comparison after recreation.
        Utm end = points(PointGroupType.ROUTE_END).get(0).getPosition();
        shadowOf(main).clickMenuItem(R.id.menu_route_play);
        ((ViewPager) main.findViewById(R.id.search_route_play_pager)).setCurrentItem(2);
        Host.idle(100);
        List<String> title = Host.visibleTexts(main.getSupportActionBar().getCustomView());
        assertFalse(title.isEmpty());

        main = recreate(mc);
        assertEquals(SeatMap.MAP_TYPE_SATELLITE, map(main).getMapType());
        assertEquals(title, Host.visibleTexts(main.getSupportActionBar().getCustomView()));
        assertEquals(2, ((ViewPager) main.findViewById(R.id.search_route_play_pager)).getCurrentItem());
        Utm restored = points(PointGroupType.ROUTE_END).get(0).getPosition();
        // Easting and northing may differ by at most 1 unit after restoring.
        assertEquals(end.easting, restored.easting, 1);
        assertEquals(end.northing, restored.northing, 1);
        // Recreation kept the plain preferences (the form's fields); the app's exit drops them,
        // not the persistent route.
        assertFalse(SharedPreferenceManager.get(app, "extra_route_from").isEmpty());
        // Finishing and destroying the activity clears extra_route_from to the empty string, while
        // extra_route_plan, read through get with true, is still there.
        main.finish();
        mc.pause().stop().destroy();
        assertEquals("", SharedPreferenceManager.get(app, "extra_route_from"));
        assertFalse(SharedPreferenceManager.get(app, "extra_route_plan", true).isEmpty());
    }

    private ActivityController<Activity> started(ActivityController<Activity> c) {
        controllers.add(c);
        return c;
    }

    /** Returns from the given screen to MainActivity with the intent it started. */
    private static void back(ActivityController<Activity> from, ActivityController<Activity> main) throws Exception {
        // getNextStartedActivity consumes the intent that the screen started. That intent goes to
        // main through newIntent, and main resumes before the other screen stops, the same order
        // Android uses.
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        from.pause();
        main.newIntent(next).resume();
        from.stop();
        Host.idle(200);
    }

    private static AppCompatActivity recreate(ActivityController<Activity> mc) throws Exception {
        mc.recreate();
        // Waits up to 10000 ms until Watched has at least 6 observers, then idles for 200 ms
        // before returning the new activity instance.
        assertTrue(Host.waitUntil(() -> Watched.getInstance().countObservers() >= 6, 10000));
        Host.idle(200);
        return (AppCompatActivity) mc.get();
    }

    private static List<it.seat.android.opengl.map.model.Marker> points(PointGroupType type) {
        // PointsOnMap.INSTANCE outlives activity recreation, which is why marker counts and
        // positions taken before a recreation can be compared after it.
        return PointsOnMap.INSTANCE.getPoints(type);
    }

    private static SeatMap map(Activity activity) {
        // Uses the first MapView found in the window's view tree; if there is none, find returns
        // null and getMap throws.
        return find(activity.getWindow().getDecorView(), MapView.class).getMap();
    }

    private static boolean statLogged(String id, String params) throws Exception {
        // stats.log is looked up in the directory of the file named by the jdk.net.hosts.file
        // system property, and the whole file is read again on every poll.
        File log = new File(new File(System.getProperty("jdk.net.hosts.file")).getParentFile(), "stats.log");
        return Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).stream()
                .anyMatch(l -> l.startsWith("UKEY=" + id + "&") && l.contains(params));
    }

    /**
     * A pre-order depth-first search that returns v itself when it matches, otherwise the first
     * match among its descendants in child order, or null if nothing matches.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
