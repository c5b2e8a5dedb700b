/*
 * Plans routes through the route form and checks how the map screen shows, lists and plays them.
 * Tests launch the map with Host.launch and open the form from the menu. They type into the
 * LocationAutoComplete fields and submit, then pass the intent the form starts back to the map
 * controller with newIntent, as the system would deliver it to the running activity. The parsed
 * route is read back from TuttoCittaApp.getRouteRoot and compared with PointsOnMap markers, the
 * camera and the views. launch (or showRoute) sets mainController and main, which the helpers
 * read, so it must run first in each test.
 */
package it.seat.tuttocitta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;

import it.seat.android.opengl.map.MapView;
import it.seat.android.opengl.map.SeatMap;
import it.seat.android.opengl.map.model.CameraPosition;
import it.seat.android.opengl.map.model.Marker;
import it.seat.model.route.RouteRoot;
import it.seat.model.route.RouteStep;
import it.seat.sensor.GpsManager;
import it.seat.tuttocitta.model.RouteModelState;
import it.seat.tuttocitta.ui.DetailsActivity;
import it.seat.tuttocitta.ui.MainActivity;
import it.seat.tuttocitta.ui.SearchRouteListActivity;
import it.seat.tuttocitta.ui.fragments.SearchRouteFragment;
import it.seat.utils.PointsOnMap;
import it.seat.utils.Route;
import it.seat.widget.LocationAutoComplete;

/** Route planning (J7), the route on the map (J8), the step list (J9) and step-by-step play (J10). */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

    /**
     * Every controller a test starts, in start order. tearDown destroys them in reverse so each
     * form goes before the map.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private ActivityController<Activity> mainController;
    private MainActivity main;

    @After
    public void tearDown() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> c = controllers.get(i);
            // Skips controllers that are already destroyed.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    /** A GPS fix on Via Po, Torino. */
    private void fixOnViaPo() {
        // Via Po, Turin, with 10 m accuracy and the current wall-clock time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.0675);
        fix.setLongitude(7.6904);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private void launch() throws Exception {
        // Keeps the controller both for newIntent calls and for teardown, and keeps its activity
        // cast to MainActivity.
        mainController = Host.launch();
        controllers.add(mainController);
        main = (MainActivity) mainController.get();
    }

    /** The route item of the main menu opens the route form. */
    private Activity openForm() throws Exception {
        // Clicking the menu item only records the started intent; Host.follow builds that form and
        // idles it.
        shadowOf(main).clickMenuItem(R.id.menu_route);
        ActivityController<Activity> form = Host.follow(main);
        controllers.add(form);
        return form.get();
    }

    private static LocationAutoComplete field(Activity form, int id) {
        return form.findViewById(id);
    }

    private static void type(Activity form, int id, String text) {
        LocationAutoComplete f = field(form, id);
        // Turns the field's current-position mode off before the text is set, so the typed address
        // is what the form searches.
        f.disableCurrPositionMode();
        f.setText(text, true);
    }

    /** Submits the form and waits for the intent that brings the route to the map. */
    private Intent submit(Activity form) throws Exception {
        form.findViewById(R.id.search_route_submit).performClick();
        // Waits up to 15 s for an intent carrying extra_route_plan. getNextStartedActivity then
        // consumes it, so it cannot be read twice.
        assertTrue(Host.waitUntil(() -> routeIntent(form) != null, 15000));
        return shadowOf(form).getNextStartedActivity();
    }

    private static Intent routeIntent(Activity form) {
        // Peeks without consuming. Started intents without the route-plan extra give null, so
        // polling waits for the route intent itself.
        Intent next = shadowOf(form).peekNextStartedActivity();
        return next != null && next.hasExtra("extra_route_plan") ? next : null;
    }

    /** Plans a route between two typed addresses and hands it to the map as Android would. */
    private void showRoute(String from, String to) throws Exception {
        showRoute(from, to, false);
    }

    /** The same, by public transport with the fewest changes if asked. */
    private void showRoute(String from, String to, boolean publicTransport) throws Exception {
        launch();
        Activity form = openForm();
        type(form, R.id.search_route_from_input, from);
        type(form, R.id.search_route_to_input, to);
        if (publicTransport) {
            // Selects public transport and then spinner index 1. The idle lets the selection
            // callbacks run before submission.
            form.findViewById(R.id.search_route_type_subway).performClick();
            ((Spinner) form.findViewById(R.id.search_route_mode_spinner)).setSelection(1);
            Host.idle(200);
        }
        // Delivers the form's route intent to the already running map activity, then idles so it
        // draws the route.
        mainController.newIntent(submit(form));
        Host.idle(200);
    }

    private SeatMap map() {
        return ((MapView) main.findViewById(R.id.webview)).getMap();
    }

    private static List<RouteStep> steps() {
        // Steps of the first alternative's first leg, as the application holds them after parsing
        // the server's answer.
        RouteRoot root = ((TuttoCittaApp) RuntimeEnvironment.getApplication()).getRouteRoot();
        return root.getAlternatives().get(0).getLegs().get(0).getSteps();
    }

    private static Marker only(PointsOnMap.PointGroupType group) {
        List<Marker> markers = PointsOnMap.INSTANCE.getPoints(group);
        // Fails unless the group holds exactly one marker.
        assertEquals(1, markers.size());
        return markers.get(0);
    }

    private boolean visible(int menuItem) {
        return shadowOf(main).getOptionsMenu().findItem(menuItem).isVisible();
    }

    private void assertCameraOnStep(RouteStep step) {
        CameraPosition camera = map().getCameraPosition();
        // The step view shows a step at tilt 45 and zoom 17, with the target within 1 m of the
        // step's x/y.
        assertEquals(45f, camera.tilt, 0f);
        assertEquals(17f, camera.zoom, 0f);
        assertEquals(step.getX(), camera.target.easting, 1);
        assertEquals(step.getY(), camera.target.northing, 1);
    }

    private static void assertToast(String text) throws Exception {
        // The waitUntil result is ignored. The assertEquals that follows then reports the actual
        // latest toast if the wait timed out.
        Host.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void planRouteFromCurrentPositionToAnAmbiguousStreet() throws Exception {
        launch();
        fixOnViaPo();
        // Waits until the reverse geocoding of the location names Via Po, so the form opens with
        // its start set to the current position.
        assertTrue(Host.waitUntil(() -> GpsManager.getInstance(main).getReverseString(true).contains("Via Po"), 10000));
        Activity form = openForm();
        assertTrue(field(form, R.id.search_route_from_input).isCurrPositionEnabled());
        type(form, R.id.search_route_to_input, "via roma");
        form.findViewById(R.id.search_route_submit).performClick();

        // "via roma" is in several towns: the form asks which one
        // (the form's progress dialog is an AlertDialog too: wait for the one with the list)
        assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000));
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The first choice of the town list is Turin's Via Roma; picking it lets the search go on.
        assertEquals("Torino (TO), Via Roma", choice.getListView().getAdapter().getItem(0).toString());
        shadowOf(choice).clickOnItem(0);
        assertTrue(Host.waitUntil(() -> routeIntent(form) != null, 15000));

        Intent route = shadowOf(form).getNextStartedActivity();
        // The route goes back to MainActivity with the chosen destination and route type "c", and
        // the form closes itself.
        assertEquals(MainActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("Torino (TO), Via Roma", route.getStringExtra("extra_route_to"));
        assertEquals("c", route.getStringExtra("extra_route_type"));
        assertTrue(form.isFinishing());
        // the parsed route is kept by the application, in UTM metres
        RouteStep start = steps().get(0);
        // Easting 390 000 to 400 000 and northing 4 990 000 to 5 000 000; values in degrees (about
        // 7 and 45) would fail both ranges.
        assertTrue(start.getX() > 390000 && start.getX() < 400000);
        assertTrue(start.getY() > 4990000 && start.getY() < 5000000);
    }

    @Test
    public void routeOnMapAndCancel() throws Exception {
        showRoute("Via Po, Torino", "Via Garibaldi, Torino");

        View title = main.getSupportActionBar().getCustomView();
        // The action bar's custom view shows both ends as normalised by the server, start first.
        assertEquals("[Torino (TO), Via Po, Torino (TO), Via Garibaldi]", Host.visibleTexts(title).toString());
        List<String> texts = Host.visibleTexts(main.findViewById(R.id.search_route_play_linear));
        // The play bar's first two texts are the duration and the distance.
        assertTrue(texts.toString(), texts.get(0).startsWith("Durata: ") && texts.get(1).startsWith("Distanza: "));

        List<RouteStep> steps = steps();
        Marker a = only(PointsOnMap.PointGroupType.ROUTE_START);
        Marker b = only(PointsOnMap.PointGroupType.ROUTE_END);
        // Marker A sits on the first step's easting and marker B on the last step's northing, each
        // within 1 m.
        assertEquals(steps.get(0).getX(), a.getPosition().easting, 1);
        assertEquals(steps.get(steps.size() - 1).getY(), b.getPosition().northing, 1);
        // With a route shown, cancel-route replaces the route item in the menu.
        assertTrue(visible(R.id.menu_cancel_route) && !visible(R.id.menu_route));
        // the camera frames the route
        CameraPosition camera = map().getCameraPosition();
        assertTrue(camera.zoom > 10);
        // The camera's easting must be within 100 m of the midpoint between the first and third
        // steps.
        assertEquals((steps.get(0).getX() + steps.get(2).getX()) / 2, camera.target.easting, 100);
        // the title opens the form again on this route
        title.performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        // Clicking the title starts the form with the current plan, so its destination is the
        // route's end.
        assertEquals("Torino (TO), Via Garibaldi", ((RouteModelState) edit.getParcelableExtra("extra_route_plan")).getRouteTo());

        // marker A's info window opens the street's details
        MapView mapView = (MapView) main.findViewById(R.id.webview);
        // Taps 10 px above marker A's screen point, with the up event 50 ms after the down event,
        // then idles for the info window.
        Point p = map().getProjection().toScreenLocation(a.getPosition());
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 10, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 10, 0));
        Host.idle(300);
        // The info window is the map view's last child; clicking it starts DetailsActivity.
        mapView.getChildAt(mapView.getChildCount() - 1).performClick();
        Host.idle(200);
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        it.seat.model.js.Location street = details.getParcelableExtra("extra_details_street_content");
        // The street detail carries the start address and a longitude of about 7.69, within 0.01.
        assertEquals("Via Po 30", street.getAddress());
        // in degrees, as the share's static map and every other street detail take it
        assertEquals(7.69, street.getPosition().getX(), 0.01);

        // Cancelling removes both end markers and the play bar, and brings the route menu item
        // back.
        shadowOf(main).clickMenuItem(R.id.menu_cancel_route);
        assertTrue(PointsOnMap.INSTANCE.getPoints(PointsOnMap.PointGroupType.ROUTE_START).isEmpty());
        assertTrue(PointsOnMap.INSTANCE.getPoints(PointsOnMap.PointGroupType.ROUTE_END).isEmpty());
        assertNull(main.findViewById(R.id.search_route_play_linear));
        assertTrue(visible(R.id.menu_route) && !visible(R.id.menu_cancel_route));
    }

    @Test
    public void stepListBackToTheMap() throws Exception {
        // Passing true selects public transport, so the step list's first text names public
        // transport.
        showRoute("Torino, Via Po", "Torino, Corso Francia", true);
        shadowOf(main).clickMenuItem(R.id.menu_route_list);
        ActivityController<Activity> listController = Host.follow(main);
        controllers.add(listController);
        Activity list = listController.get();
        assertTrue(list instanceof SearchRouteListActivity);
        assertTrue(Host.visibleTexts(list.getWindow().getDecorView()).get(0).startsWith("Con i mezzi pubblici"));

        ListView rows = list.findViewById(R.id.search_route_result_listview);
        // One list row per step of the parsed route.
        assertEquals(steps().size(), rows.getAdapter().getCount());
        // one row per step; the bus icon comes from the server
        assertTrue(Host.waitUntil(() -> rows.getChildCount() >= 3
                && ((ImageView) rows.getChildAt(2).findViewById(R.id.search_route_listview_item_image))
                        .getDrawable() instanceof BitmapDrawable, 10000));
        // The fourth visible text of the rows is the bus step with its number and boarding stop.
        assertTrue(Host.visibleTexts(rows).get(3).startsWith("3 . Prendi BUS da Fermata Via Po"));

        // Clicking the third row starts MainActivity again; that intent goes to the running map.
        shadowOf(rows).performItemClick(2);
        Intent back = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        mainController.newIntent(back);
        Host.idle(200);
        // the map opens the step-by-step view on that step
        ViewPager pager = (ViewPager) main.findViewById(R.id.search_route_play_pager);
        // The map opens the play pager on the same step (item 2), and the camera is on that step.
        assertEquals(2, pager.getCurrentItem());
        assertCameraOnStep(steps().get(2));
    }

    @Test
    public void playStepByStep() throws Exception {
        showRoute("Via Po, Torino", "Via Garibaldi, Torino");
        List<RouteStep> steps = steps();
        // The play item opens the pager with one page per step and hides itself from the menu.
        shadowOf(main).clickMenuItem(R.id.menu_route_play);
        ViewPager pager = (ViewPager) main.findViewById(R.id.search_route_play_pager);
        assertEquals(steps.size(), pager.getAdapter().getCount());
        assertFalse(visible(R.id.menu_route_play));
        View prev = main.findViewById(R.id.search_route_play_prev);
        View next = main.findViewById(R.id.search_route_play_next);
        // prev starts invisible, and the camera is expected on the second step.
        assertEquals(View.INVISIBLE, prev.getVisibility());
        assertTrue(pager.isShown());
        assertCameraOnStep(steps.get(1));

        // Two next clicks reach item 2. next then hides, so this is the last page; one prev click
        // returns to item 1.
        next.performClick();
        next.performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.INVISIBLE, next.getVisibility());
        assertCameraOnStep(steps.get(2));
        prev.performClick();
        assertEquals(1, pager.getCurrentItem());

        // Back closes the play view and keeps the route; a second Back leaves route mode
        main.onBackPressed();
        assertFalse(pager.isShown());
        // After the first Back the pager is hidden, and the play and cancel items are back in the
        // menu.
        assertTrue(visible(R.id.menu_route_play) && visible(R.id.menu_cancel_route));
        main.onBackPressed();
        // The second Back cancels the route, so the route item returns.
        assertTrue(visible(R.id.menu_route) && !visible(R.id.menu_cancel_route));
    }

    @Test
    public void planningChecks() throws Exception {
        launch();
        Activity form = openForm();
        LocationAutoComplete from = field(form, R.id.search_route_from_input);
        LocationAutoComplete to = field(form, R.id.search_route_to_input);
        View submit = form.findViewById(R.id.search_route_submit);
        View pt = form.findViewById(R.id.search_route_type_subway);

        // an empty field is marked, nothing is asked
        submit.performClick();
        // Submitting with the start empty puts the blank-field error on the start field. With the
        // start filled, the error moves to the destination field.
        assertEquals(form.getString(R.string.common_blank_field), from.getError().toString());
        type(form, R.id.search_route_from_input, "Via Po, Torino");
        submit.performClick();
        assertEquals(form.getString(R.string.common_blank_field), to.getError().toString());

        // public transport only inside the ATM (Milano) or T5 (Torino) area
        assertFalse(pt.isEnabled());
        type(form, R.id.search_route_from_input, "Milano, Via Dante");
        type(form, R.id.search_route_to_input, "Milano, Corso Buenos Aires");
        assertTrue(pt.isEnabled());
        type(form, R.id.search_route_to_input, "Torino, Via Po");
        assertFalse(pt.isEnabled());
        type(form, R.id.search_route_from_input, "Torino, Via Roma");
        assertTrue(pt.isEnabled());
        // The swap button exchanges the two fields' texts.
        form.findViewById(R.id.search_route_revert).performClick();
        assertEquals("Torino, Via Po", from.getText().toString());
        assertEquals("Torino, Via Roma", to.getText().toString());

        // an address the server doesn't know
        type(form, R.id.search_route_to_input, "Via Inesistente, Xyz");
        submit.performClick();
        // The toast quotes the address the server could not find.
        assertToast("Indirizzo non trovato: Via Inesistente, Xyz");

        // a route the server can't compute
        type(form, R.id.search_route_from_input, "45.07,7.68");
        type(form, R.id.search_route_to_input, "45.07,7.68");
        submit.performClick();
        assertToast(form.getString(R.string.search_route_generic_error));
        assertNull(shadowOf(form).getNextStartedActivity());

        // the form brought to the top again by a new intent shows one form, not two
        controllers.get(controllers.size() - 1).newIntent(new Intent(form.getIntent()));
        Host.idle(200);
        assertEquals(1, ((FragmentActivity) form).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SearchRouteFragment).count());
    }

    @Test
    public void newRouteWhileOneIsActiveAsksFirst() throws Exception {
        showRoute("Via Po, Torino", "Via Garibaldi, Torino");
        // A maps link carrying both a start and a destination while a route is already shown.
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.it/maps?saddr=Via+Dante,+Milano&daddr=Corso+Buenos+Aires,+Milano"));
        mainController.newIntent(link);
        Host.idle(200);
        // The map first asks to reset the current navigation. Confirming clears the route markers
        // and starts the form.
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(reset);
        assertEquals(main.getString(R.string.search_route_reset_navigation_message),
                shadowOf(reset).getMessage().toString());
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(200);
        assertTrue(PointsOnMap.INSTANCE.getPoints(PointsOnMap.PointGroupType.ROUTE_START).isEmpty());

        // the form opens on the new ends and searches at once
        ActivityController<Activity> formController = Host.follow(main);
        controllers.add(formController);
        Activity form = formController.get();
        // The form opens on the link's ends and searches without a submit click; the route intent
        // names the start as normalised by the server.
        assertTrue(Host.waitUntil(() -> routeIntent(form) != null, 15000));
        Intent route = shadowOf(form).getNextStartedActivity();
        assertEquals("Milano (MI), Via Dante", route.getStringExtra("extra_route_from"));
        mainController.newIntent(route);
        Host.idle(200);
        // Delivering that route to the map shows exactly one start marker again.
        assertEquals(1, PointsOnMap.INSTANCE.getPoints(PointsOnMap.PointGroupType.ROUTE_START).size());
    }

    @Test
    public void stepsNameTheMotorwayTheyEnterAndTakeAMissingStateAsATurn() {
        Context ctx = RuntimeEnvironment.getApplication();
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create(); // as the route form reads them
        // A step entering a controlled-access road is described with the road it enters, through
        // the access-in string.
        RouteStep entry = gson.fromJson("{\"state\":\"CONTROLLED_ACCESS_IN\",\"dsc\":\"Corso Giulio Cesare\",\"dest_st\":\"A4 Torino-Milano\"}", RouteStep.class);
        assertEquals(ctx.getString(R.string.routing_manouvre_access_in_add, "A4 Torino-Milano"), Route.getManoeuvre(ctx, entry, false));
        // A step without a state still yields an image URL built from its manoeuvre image name, as
        // a turn does.
        RouteStep noState = gson.fromJson("{\"dir\":1,\"cross\":17,\"turn\":13}", RouteStep.class);
        assertEquals("http://img.mapsite.example/tc/img/android/incroci/" + Route.getManoeuvreImage(noState),
                Route.getImageUrl(null, noState, false));
    }

    @Test
    public void routeModeIsTheLastChosen() throws Exception {
        launch();
        Activity form = openForm();
        type(form, R.id.search_route_from_input, "Via Po, Torino");
        type(form, R.id.search_route_to_input, "Via Garibaldi, Torino");
        // "Evita autostrade", then "Percorso più breve": the search sends the last one
        Spinner mode = (Spinner) form.findViewById(R.id.search_route_mode_spinner);
        // Index 2 and then index 1 are selected; the submitted intent must carry "s", the mode of
        // the last selection.
        mode.setSelection(2);
        Host.idle(100);
        mode.setSelection(1);
        Host.idle(100);
        assertEquals("s", submit(form).getStringExtra("extra_route_mode"));
    }

    @Test
    public void routeFromHereWaitsForAFixAcrossARestart() throws Exception {
        launch();
        // a link with no start searches from the current position, which has no fix yet
        mainController.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.it/maps?daddr=Via+Garibaldi,+Torino")));
        Host.idle(200);
        ActivityController<Activity> formController = Host.follow(main);
        controllers.add(formController);
        Activity form = formController.get();
        Host.idle(500);
        // Restarts the form with a saved state while it waits. No route may be started until a
        // location arrives.
        formController.pause().saveInstanceState(new Bundle()).stop().start().resume();
        Host.idle(200);
        assertNull(routeIntent(form));
        fixOnViaPo();
        // After the location, the pending search completes with the link's destination.
        assertTrue(Host.waitUntil(() -> routeIntent(form) != null, 15000));
        assertEquals("Torino (TO), Via Garibaldi", shadowOf(form).getNextStartedActivity().getStringExtra("extra_route_to"));
    }

    @Test
    public void bothEndsAmbiguousWhileTheScreenRestarts() throws Exception {
        launch();
        Activity form = openForm();
        // The form's controller is the last one registered, as openForm just added it.
        ActivityController<?> formController = controllers.get(controllers.size() - 1);
        type(form, R.id.search_route_from_input, "via roma");
        type(form, R.id.search_route_to_input, "via garibaldi");
        // slow lookups: the destination's answers after the screen has restarted over the first choice
        ProxySelector system = Host.slow("http://geo.directory-maps.example/");
        try {
            form.findViewById(R.id.search_route_submit).performClick();
            assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000));
            AlertDialog from = ShadowAlertDialog.getLatestAlertDialog();
            // Restarts the form while the start's choice dialog is shown. The 2500 ms idle
            // outlasts the 1.5 s delay, so the destination's answer arrives after the restart.
            formController.pause().saveInstanceState(new Bundle()).stop().start().resume();
            Host.idle(2500);
            // Chooses on the dialog captured before the restart.
            shadowOf(from).clickOnItem(0);
            // Waits for a different dialog with a list, i.e. the destination's choice.
            assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != from
                    && ShadowAlertDialog.getLatestAlertDialog().getListView() != null, 10000));
            AlertDialog to = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Torino (TO), Via Garibaldi", to.getListView().getAdapter().getItem(0).toString());
            shadowOf(to).clickOnItem(0);
            assertTrue(Host.waitUntil(() -> routeIntent(form) != null, 15000));
            // The finished route keeps the start chosen before the restart.
            assertEquals("Torino (TO), Via Roma", shadowOf(form).getNextStartedActivity().getStringExtra("extra_route_from"));
        } finally {
            ProxySelector.setDefault(system);
        }
    }
}
