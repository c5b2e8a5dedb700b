/*
 * Drives the TrovaQui flows under Robolectric, starting from the app's launch screen. Each UI test
 * launches the map screen and opens the TrovaQui browser from its bar. It then picks a service,
 * holiday, event or saved text and hands the browser's result intent back to the running map
 * screen. Finally it checks the markers, info windows, toasts and detail intents that follow. The
 * helpers share the map controller in main and its activity in map, so start must run before any
 * helper that touches the map, and tearDown winds that controller down. The remaining tests call
 * the network service and its response parsers directly, reaching private fields by reflection.
 */
package it.seat.tuttocitta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import it.seat.Constants;
import it.seat.android.opengl.map.CameraUpdateFactory;
import it.seat.android.opengl.map.MapView;
import it.seat.android.opengl.map.model.LatLng;
import it.seat.android.opengl.map.model.Marker;
import it.seat.android.opengl.map.utils.ProjectionConversion;
import it.seat.map.interfaces.enums.PointType;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.ppg.POIResult;
import it.seat.model.ppg.PPGRoot;
import it.seat.model.ppg.TCSeekRoot;
import it.seat.model.ppg.TcSeekPOIResult;
import it.seat.network.NetworkService;
import it.seat.network.marshallers.IMarshaller;
import it.seat.network.task.listener.HTTPListener;
import it.seat.tuttocitta.ui.DetailsActivity;
import it.seat.tuttocitta.ui.MainActivity;
import it.seat.tuttocitta.ui.TrovaQuiActivity;
import it.seat.tuttocitta.ui.fragments.TrovaQuiEventFragment;
import it.seat.utils.PointsOnMap;
import it.seat.utils.PointsOnMap.PointGroupType;

/** J13 (TrovaQui browser) and J14 (TrovaQui map search), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class TrovaQuiTest {

    /**
     * Controller of the launched map screen. tearDown uses it to pause, stop and destroy the
     * screen, and backToMap uses it to deliver new intents. It stays null in tests that never call
     * start.
     */
    private ActivityController<Activity> main;
    /**
     * The map screen's activity, taken from main in start. Every view lookup on the map and every
     * check of an intent started from the map goes through it.
     */
    private Activity map;

    /**
     * Runs after every test. The null check covers the parsing tests, which launch nothing.
     */
    @After
    public void tearDown() {
        // JUnit builds a fresh instance for each test, so a non-null main here always comes from
        // the current test.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /**
     * Must come first in any UI test, since openBrowser, moveMap, barText, tapMarker and openPage
     * all read map.
     */
    private void start() throws Exception {
        main = Host.launch();
        map = main.get();
    }

    /** Taps the map's TrovaQui bar and starts the browser it asks for. */
    private ActivityController<TrovaQuiActivity> openBrowser() throws Exception {
        // Under Robolectric the click only records the intent the map screen starts. Host.follow
        // is what turns that recorded intent into a running browser controller.
        map.findViewById(R.id.trovaqui).performClick();
        return Host.follow(map);
    }

    /**
     * Tabs are found by position, because the pager strip's first child holds one view per tab. As
     * the tests use them, 0 is services, 1 is pharmacies and holidays, 2 is events and 3 is saved
     * searches.
     */
    private void showTab(Activity tq, int tab) throws Exception {
        ((ViewGroup) ((ViewGroup) tq.findViewById(R.id.fragment_pagersliding)).getChildAt(0)).getChildAt(tab).performClick();
        // Lets the pager settle on the new page before its views are looked up.
        Host.idle(100);
    }

    /**
     * performItemClick needs the row's view, but getChildAt counts only rows on screen, so the
     * adapter position is shifted by the first visible one. For example, position 3 with first
     * visible 1 uses child 2. Only rows currently on screen can be clicked this way.
     */
    private static void clickRow(AbsListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }

    /** Hands the browser's pick to the running (singleTask) map screen and waits for the bar. */
    private TrovaQuiItem backToMap(ActivityController<TrovaQuiActivity> tq) throws Exception {
        // The browser returns its pick by starting MainActivity, not through a result. It must
        // also be finishing itself, which the next check requires.
        Intent pick = shadowOf(tq.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), pick.getComponent().getClassName());
        assertTrue(tq.get().isFinishing());
        // Destroys the browser before the pick reaches the map, in the same order as a finishing
        // browser on a device.
        tq.pause().stop().destroy();
        // The picked item travels as a serializable extra.
        // browserChecksDatesSavedSearchesAndHolidayErrors reads the same key.
        TrovaQuiItem item = (TrovaQuiItem) pick.getSerializableExtra("extra_trovaqui_catselected");
        // newIntent delivers the pick to the existing map activity instead of creating a second
        // one.
        main.newIntent(pick);
        // The bar shows the item's text once the map has applied the pick. The test waits up to 10
        // s for that before callers look at markers.
        assertTrue(Host.waitUntil(() -> barText().equals(item.getText()), 10000));
        return item;
    }

    /**
     * Returns an empty string while the bar's text is hidden. Callers can then treat "no bar" as
     * isEmpty, as the cancel checks do.
     */
    private String barText() {
        TextView text = map.findViewById(R.id.trovaqui_text);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /**
     * Reads the PointsOnMap singleton's FIND_HERE group. The count therefore reflects whatever the
     * map last placed there, not a list owned by the test.
     */
    private static List<Marker> markers() {
        return PointsOnMap.INSTANCE.getPoints(PointGroupType.FIND_HERE);
    }

    /**
     * The camera takes UTM positions, so latitude and longitude are converted with LLtoUTM first.
     */
    private void moveMap(double lat, double lon, float zoom) throws Exception {
        ((MapView) map.findViewById(R.id.webview)).getMap().moveCamera(
                CameraUpdateFactory.newUtmZoom(ProjectionConversion.LLtoUTM(new LatLng(lat, lon), 32), zoom));
        // In the tests, moving the map while a pick is active reruns its search, so the camera
        // change has to be processed before waiting on markers.
        Host.idle(100);
    }

    /** Taps the marker on the map and returns the info window it opens. */
    private ViewGroup tapMarker(Marker marker) throws Exception {
        // Finds the marker's screen point through the map's projection, so the tap follows any
        // camera move made earlier in the test.
        MapView mapView = map.findViewById(R.id.webview);
        Point p = mapView.getMap().getProjection().toScreenLocation(marker.getPosition());
        // Both events share the down time t, and the up comes 50 ms later, so the view receives a
        // short tap rather than a long press.
        long t = SystemClock.uptimeMillis();
        // The touch lands 4 px above the marker's projected position; the same offset is used for
        // the down and the up.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 4, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 4, 0));
        // The marker itself reports when its info window is shown; the test waits up to 5 s for
        // it.
        assertTrue(Host.waitUntil(() -> marker.isInfoWindowShown(), 5000));
        Host.idle(100);
        // Relies on the info window being the map view's last child once it is shown.
        return (ViewGroup) mapView.getChildAt(mapView.getChildCount() - 1);
    }

    /** Taps the shown page of the info window and returns the detail screen's intent. */
    private Intent openPage(ViewGroup window) throws Exception {
        // The window's first child is a pager holding one page per result at that marker.
        ViewPager pages = (ViewPager) window.getChildAt(0);
        // The click goes to the pager's first child view. The detail screen it starts is only
        // recorded on the map activity, where the next lines read it.
        pages.getChildAt(0).performClick();
        Host.idle(100);
        Intent details = shadowOf(map).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        return details;
    }

    /**
     * Scans the current markers by exact title. A missing title throws an AssertionError that
     * names it, instead of a null showing up later.
     */
    private static Marker marker(String title) {
        for (Marker m : markers()) {
            if (m.getTitle().equals(title)) {
                return m;
            }
        }
        throw new AssertionError(title + " not on the map");
    }

    /**
     * Service path: a services-grid pick pins matching companies nationwide, a map move narrows
     * them, a marker opens its details, and cancel clears everything.
     */
    @Test
    public void servicePickPinsCompaniesAndOpensTheirDetails() throws Exception {
        start();
        ActivityController<TrovaQuiActivity> tq = openBrowser();
        ViewPager pager = (ViewPager) tq.get().findViewById(R.id.fragment_pagers);
        // The browser pager holds four tabs, matching the indices showTab is given.
        assertEquals(4, pager.getAdapter().getCount());
        AbsListView grid = (AbsListView) tq.get().findViewById(R.id.trovaqui_service_grid);
        clickRow(grid, 2); // Uffici postali
        TrovaQuiItem item = backToMap(tq);
        assertEquals("001931200", item.getId());
        // Before any camera move, the pick yields two markers.
        assertTrue(Host.waitUntil(() -> markers().size() == 2, 10000)); // Torino and Roma

        // moving the map searches again: only Torino's office is left
        moveMap(45.0703, 7.6869, 10);
        // After centring on Torino at zoom 10, the rerun search leaves one marker.
        assertTrue(Host.waitUntil(() -> markers().size() == 1, 10000));
        ViewGroup window = tapMarker(marker("Ufficio Postale Torino Centro"));
        assertTrue(Host.visibleTexts(window).contains("Ufficio Postale Torino Centro"));
        Intent details = openPage(window);
        // Company details arrive as a POIResult parcelable under extra_details_content. Events use
        // extra_details_event_content instead.
        assertEquals("Ufficio Postale Torino Centro", ((POIResult) details.getParcelableExtra("extra_details_content")).getName());

        // cancel clears the markers and the bar
        map.findViewById(R.id.trovaqui_cancel).performClick();
        // Cancel has to clear both the markers and the bar's text; either one left over fails the
        // wait.
        assertTrue(Host.waitUntil(() -> markers().isEmpty() && barText().isEmpty(), 5000));
    }

    /**
     * Event path: an event pick pins events and shows a period line. Reopening the browser returns
     * to that category, and a shared marker pages between two events.
     */
    @Test
    public void eventPickPinsEventsAndReopensOnItsCategory() throws Exception {
        start();
        ActivityController<TrovaQuiActivity> tq = openBrowser();
        showTab(tq.get(), 2);
        clickRow((AbsListView) tq.get().findViewById(R.id.trovaqui_event_listview), 3); // Eventi locali
        TrovaQuiItem item = backToMap(tq);
        assertTrue(item.isEvent());
        assertTrue(Host.waitUntil(() -> markers().size() == 3, 10000)); // Napoli, Mestre, Torino
        // Event picks also show the period text on the map bar, which service picks do not need.
        assertEquals(View.VISIBLE, map.findViewById(R.id.trovaqui_period_text).getVisibility());

        ViewGroup window = tapMarker(marker("Mercatino del Gusto"));
        assertTrue(Host.visibleTexts(window).contains("Mercatino del Gusto"));
        Intent details = openPage(window);
        assertEquals("Mercatino del Gusto", ((POIResult) details.getParcelableExtra("extra_details_event_content")).getName());

        // the bar opens the browser again on the picked category, its group open
        tq = openBrowser();
        // Reopening from the bar lands on tab 2 with group 3 expanded, the same row picked
        // earlier.
        assertEquals(2, ((ViewPager) tq.get().findViewById(R.id.fragment_pagers)).getCurrentItem());
        ExpandableListView events = (ExpandableListView) tq.get().findViewById(R.id.trovaqui_event_listview);
        assertTrue(events.isGroupExpanded(3));
        // Mercatini is one of the child rows shown under the expanded group.
        assertTrue(Host.visibleTexts(events).contains("Mercatini"));
        // Leaves through the exit menu item. The browser must be finishing before its controller
        // is destroyed.
        shadowOf(tq.get()).clickMenuItem(R.id.menu_exit);
        assertTrue(tq.get().isFinishing());
        tq.pause().stop().destroy();

        // two concerts in one hall share a marker: its window pages to the second one's details
        assertEquals("Concerti", pickEvent(0));
        // Uses anyMatch rather than a count, because the test does not fix how many concert
        // markers this pick places.
        assertTrue(Host.waitUntil(() -> markers().stream().anyMatch(m -> m.getTitle().equals("Concerto di Primavera")), 10000));
        window = tapMarker(marker("Concerto di Primavera"));
        TextView index = window.findViewById(R.id.info_window_pager_index);
        // The index reads current over total, counted from 1. Two results at one marker show
        // "1/2", and moving the pager to item 1 shows "2/2".
        assertEquals("1/2", index.getText().toString());
        ((ViewPager) window.getChildAt(0)).setCurrentItem(1);
        Host.idle(100);
        assertEquals("2/2", index.getText().toString());
        details = openPage(window);
        assertEquals("Gala Lirico", ((POIResult) details.getParcelableExtra("extra_details_event_content")).getName());
    }

    @Test
    public void emptyAreaFallsBackToTheNearestOrTellsWhy() throws Exception {
        start();
        // over Bari, where no company is: a holiday's open supermarkets are the nearest ones
        moveMap(41.1171, 16.8719, 14);
        ActivityController<TrovaQuiActivity> tq = openBrowser();
        showTab(tq.get(), 1);
        AbsListView holidays = (AbsListView) tq.get().findViewById(R.id.holidays_gridview);
        // The holiday grid fills from a network request, so the test waits for at least two
        // entries before clicking row 0.
        assertTrue(Host.waitUntil(() -> holidays.getCount() >= 2, 10000)); // Sundays at least
        clickRow(holidays, 0);
        TrovaQuiItem item = backToMap(tq);
        assertEquals("008635600", item.getId());
        assertTrue(Host.waitUntil(() -> !markers().isEmpty(), 10000));
        MapView mapView = map.findViewById(R.id.webview);
        // The fallback widens the view to reach the nearest results, so the zoom ends below the 14
        // set earlier.
        assertTrue(mapView.getMap().getCameraPosition().zoom < 14);

        // events: none in Bari's box nor in Bari
        map.findViewById(R.id.trovaqui_cancel).performClick();
        // Cancel came first, so this move reruns nothing; it only sets the area for the next event
        // pick.
        moveMap(41.1171, 16.8719, 14);
        assertEquals("Sport", pickEvent(4));
        assertTrue(ShadowToast.showedToast(map.getString(R.string.tq_no_data_found)));
        // Checking both toasts tells an empty answer apart from a failed fallback.
        assertFalse(ShadowToast.showedToast(map.getString(R.string.tq_search_error)));
        assertTrue(markers().isEmpty());

        // over the sea no town is found for the fallback: an error
        map.findViewById(R.id.trovaqui_cancel).performClick();
        // A point at sea, where the fallback finds no town and the error toast is expected
        // instead.
        moveMap(39.5, 11.0, 14);
        assertEquals("Sport", pickEvent(4));
        assertTrue(ShadowToast.showedToast(map.getString(R.string.tq_search_error)));
    }

    @Test
    public void boxedEventSearchPagesAndSendsABouncedRequestOnce() throws Exception {
        start();
        List<TCSeekRoot> answers = new ArrayList<>();
        // Collects every successful answer in arrival order; only onSuccess is overridden.
        HTTPListener<TCSeekRoot> listener = new HTTPListener<TCSeekRoot>() {
            @Override
            public void onSuccess(TCSeekRoot response) {
                answers.add(response);
            }
        };
        LatLng sw = new LatLng(45.0, 7.6), ne = new LatLng(45.15, 7.75); // Torino's events
        // The two calls differ only in the tenth argument, 0 here and 1 below. The first uses no
        // bounce.
        NetworkService.getInstance().addMDREvents(sw, ne, "", Calendar.getInstance(), Calendar.getInstance(), 0, listener,
                false, 0, "", Constants.SortByValues.distance);
        assertTrue(Host.waitUntil(() -> answers.size() == 1, 10000));
        NetworkService.getInstance().addMDREvents(sw, ne, "", Calendar.getInstance(), Calendar.getInstance(), 0, listener,
                false, 1, "", Constants.SortByValues.distance);
        assertTrue(Host.waitUntil(() -> answers.size() == 2, 10000));
        List<TcSeekPOIResult> first = answers.get(0).getResults(), next = answers.get(1).getResults();
        assertTrue(first.size() > 1);
        // With 1, the answer is the first one shifted by one result: 5 results would become 4, and
        // the first's second event is the next answer's first.
        assertEquals(first.size() - 1, next.size());
        assertEquals(first.get(1).getEe(), next.get(0).getEe());

        // a bounce of 2 s: once 2 s have passed since the last one the request goes out at once, once
        answers.clear();
        // The earlier calls used no bounce, so this 2000 ms one is answered right away.
        NetworkService.getInstance().addMDREvents(sw, ne, "", Calendar.getInstance(), Calendar.getInstance(), 2000, listener,
                false, 0, "", Constants.SortByValues.distance);
        assertTrue(Host.waitUntil(() -> answers.size() == 1, 10000));
        NetworkService.getInstance().addMDREvents(sw, ne, "", Calendar.getInstance(), Calendar.getInstance(), 2000, listener,
                false, 0, "", Constants.SortByValues.distance);
        // The second bounced call also gets its answer, within 1 s.
        assertTrue(Host.waitUntil(() -> answers.size() == 2, 1000));
        Host.idle(3000);
        // After 3 s of idling there is still no third answer, so the bounced request was sent only
        // once.
        assertEquals(2, answers.size());
    }

    /**
     * Pure parser checks; nothing is launched, so start is not called.
     */
    @Test
    public void eventAnswersKeepTheGoodEventsAndTheirNoonTimesAndFailWhenCutShort() throws Exception {
        // Two events: one has a clock time and the other has a time that is not in that form. The
        // parser keeps only the first.
        String body = "{\"tot\":2,\"ds\":[{\"ee\":\"EV1\",\"orario\":\"12:30\"},{\"ee\":\"EV2\",\"orario\":\"alle 9\"}]}";
        TCSeekRoot root = parse("mTcSeekMarshaller", body);
        assertEquals(1, root.getResults().size());
        Calendar time = Calendar.getInstance();
        time.setTime(root.getResults().get(0).getOrario());
        // "12:30" must come back as hour 12 on the 24-hour clock.
        assertEquals(12, time.get(Calendar.HOUR_OF_DAY));
        try {
            // A body cut short must throw. fail runs only if the parser returns an answer anyway.
            parse("mTcSeekMarshaller", "{\"tot\":2,\"ds\":[");
            fail("a body cut short was read as an answer");
        } catch (Exception expected) {
        }
    }

    /**
     * Needs start. Opens the browser, picks an event group by row and hands the pick back to the
     * map. It returns the bar text the pick sets.
     */
    private String pickEvent(int group) throws Exception {
        ActivityController<TrovaQuiActivity> tq = openBrowser();
        showTab(tq.get(), 2);
        clickRow((AbsListView) tq.get().findViewById(R.id.trovaqui_event_listview), group);
        return backToMap(tq).getText();
    }

    @Test
    public void browserChecksDatesSavedSearchesAndHolidayErrors() throws Exception {
        start();
        // the holidays request fails (no connection): the grid says so
        ProxySelector saved = Host.unreachable("m.directory-search.example");
        // Declared outside the try so the browser opened while offline is reused after the
        // connection returns.
        ActivityController<TrovaQuiActivity> tq;
        try {
            tq = openBrowser();
            showTab(tq.get(), 1);
            View error = tq.get().findViewById(R.id.holidays_gridview_networkerror);
            assertTrue(Host.waitUntil(() -> error.getVisibility() == View.VISIBLE, 10000));
        } finally {
            ProxySelector.setDefault(saved);
        }
        // a pharmacy time in the past becomes now, with a warning, and is searched
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        tq.get().findViewById(R.id.trovaqui_pharmacies_picker_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(yesterday.get(Calendar.YEAR),
                yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertTrue(ShadowToast.showedToast(map.getString(R.string.trovaqui_event_olddates_warning)));
        // The pharmacies picker starts the map directly, so the pick is read straight from the
        // browser without backToMap.
        TrovaQuiItem pharmacies = (TrovaQuiItem) shadowOf(tq.get()).getNextStartedActivity()
                .getSerializableExtra("extra_trovaqui_catselected");
        assertEquals("003405100", pharmacies.getId());
        // The past date was replaced with a time after yesterday, as the warning toast announces.
        assertTrue(pharmacies.getWhenFrom().after(yesterday));
        tq.pause().stop().destroy();

        // events: a past start date becomes today, with a warning
        ShadowToast.reset();
        // Toasts were reset first, so this warning check cannot match the pharmacy warning.
        tq = openBrowser();
        showTab(tq.get(), 2);
        tq.get().findViewById(R.id.trovaqui_event_pickerfrom).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        assertTrue(ShadowToast.showedToast(map.getString(R.string.trovaqui_event_olddates_warning)));
        // a start after the end is refused (the pickers keep the two in order, so they are set here)
        Fragment events = null;
        // Keeps the last TrovaQuiEventFragment found among the search fragment's child fragments.
        for (Fragment f : ((FragmentActivity) tq.get()).getSupportFragmentManager().findFragmentById(R.id.search_fragment)
                .getChildFragmentManager().getFragments()) {
            events = f instanceof TrovaQuiEventFragment ? f : events;
        }
        // The date pickers keep mFrom and mTo in order, so the private fields are written
        // directly.
        Field from = TrovaQuiEventFragment.class.getDeclaredField("mFrom"), to = TrovaQuiEventFragment.class.getDeclaredField("mTo");
        from.setAccessible(true);
        to.setAccessible(true);
        // Clones before subtracting a day, so mFrom's own Calendar is left unchanged and mTo ends
        // one day before it.
        Calendar before = (Calendar) ((Calendar) from.get(events)).clone();
        before.add(Calendar.DATE, -1);
        to.set(events, before);
        // Clicking an event group with the end before the start must show the period error and
        // start nothing.
        clickRow((AbsListView) tq.get().findViewById(R.id.trovaqui_event_listview), 4);
        assertTrue(ShadowToast.showedToast(map.getString(R.string.trovaqui_period_error)));
        assertNull(shadowOf(tq.get()).getNextStartedActivity());

        // saved searches: blank text is ignored, a saved text is searched, listed and deleted
        showTab(tq.get(), 3);
        EditText text = (EditText) tq.get().findViewById(R.id.edt_search);
        // Whitespace-only text starts no search.
        text.setText("   ");
        tq.get().findViewById(R.id.btn_search).performClick();
        assertNull(shadowOf(tq.get()).getNextStartedActivity());
        text.setText("pizza");
        // The save toggle is switched before searching, so the text is stored as a saved search.
        tq.get().findViewById(R.id.tgl_save_as_bookmark).performClick();
        tq.get().findViewById(R.id.btn_search).performClick();
        Intent pick = shadowOf(tq.get()).getNextStartedActivity();
        // A text search's item id is the text with "(what)" in front of it.
        assertEquals("(what)pizza", ((TrovaQuiItem) pick.getSerializableExtra("extra_trovaqui_catselected")).getId());
        tq.pause().stop().destroy();

        // The browser reopens on the saved-searches tab used last.
        tq = openBrowser(); // back on the saved searches
        ListView list = (ListView) tq.get().findViewById(R.id.lst_bookmarks);
        // getCount includes footer views, so they are subtracted to count saved entries only.
        assertTrue(Host.waitUntil(() -> list.getCount() - list.getFooterViewsCount() == 1, 5000));
        assertEquals("pizza", list.getItemAtPosition(0));
        // In edit mode the row click selects the entry instead of searching.
        tq.get().findViewById(R.id.tgl_edit_mode).performClick();
        clickRow(list, 0);
        Host.idle(100);
        // The delete item is looked up from the window's decor view.
        tq.get().getWindow().getDecorView().findViewById(R.id.menu_delete_bookmarks).performClick();
        Host.idle(100);
        assertEquals(0, list.getCount() - list.getFooterViewsCount());
        tq.pause().stop().destroy();
    }

    @Test
    public void pharmaciesNowAfterAPharmaciesLinkSearchesFromNowOnly() throws Exception {
        start();
        // Opens a pharmacies link for Palermo, which sets the bar to the pharmacies item.
        DrawerLinksTest.link(main, "http://" + DrawerLinksTest.siteHost() + "/farmacie-aperte/palermo");
        assertTrue(Host.waitUntil(() -> barText().equals("Farmacie di turno"), 10000));
        ActivityController<TrovaQuiActivity> tq = openBrowser();
        showTab(tq.get(), 1);
        tq.get().findViewById(R.id.trovaqui_pharmacies_now_btn).performClick();
        // the link's whole-day end date is not left on the item that the button searches
        assertNull(Constants.getItemPharmacies().getWhenTo());
        tq.pause().stop().destroy();
    }

    /** Parses a response with the app's own parser for it, as its search requests do. */
    @SuppressWarnings("unchecked")
    private static <T> T parse(String marshaller, String body) throws Exception {
        // Reads the private marshaller field by name from the NetworkService singleton, so parsing
        // uses the same instance that search requests use.
        Field f = NetworkService.class.getDeclaredField(marshaller);
        f.setAccessible(true);
        return ((IMarshaller<T>) f.get(NetworkService.getInstance())).unmarshal(
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void resultsWithOptionalPartsMissingParseMatchAndRestore() throws Exception {
        // two events in one hall on one day, without ee, ep and macroCat, and only the second
        // with a time: they sort into one marker, which a new search of the same area matches
        String events = "{\"tot\":2,\"ds\":[{\"title\":\"Prova aperta\",\"title2\":\"Sala Grande\",\"dtEvent\":\"20300101\","
                + "\"lat\":45.06,\"lon\":7.69},{\"title\":\"Concerto\",\"title2\":\"Sala Grande\",\"dtEvent\":\"20300101\","
                + "\"orario\":\"09:00\",\"lat\":45.06,\"lon\":7.69}]}";
        // Parses the same body twice, so the match is checked between two separate parses rather
        // than one object with itself.
        TCSeekRoot first = parse("mTcSeekMarshaller", events), again = parse("mTcSeekMarshaller", events);
        // Two events at one hall on one day collapse into a single cluster.
        assertEquals(1, first.getClusteredResults().size());
        assertEquals(PointType.POI, first.getClusteredResults().get(0).getPointType());
        assertEquals(first.getClusteredResults().get(0).getAggregatedChildren(), again.getClusteredResults().get(0).getAggregatedChildren());

        // a company answer without its results element survives the saved state's parcel
        PPGRoot none = parse("mPpgMarshaller", "<response><longitude>7.69</longitude><latitude>45.06</latitude></response>");
        Parcel parcel = Parcel.obtain();
        none.writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 before reading, or createFromParcel would start past
        // the written data.
        parcel.setDataPosition(0);
        // The missing results must come back as null after the round trip.
        assertNull(PPGRoot.CREATOR.createFromParcel(parcel).getResults());
        // Returns the parcel to its pool once the check is done.
        parcel.recycle();
    }
}
