/*
 * Drives the app from its launched main screen through Robolectric. Each test opens the toolbar
 * search, types or submits text, and then checks what reaches the map through the shared
 * PointsOnMap SEARCH group, along with the toasts and dialogs shown. The helpers share static
 * PointsOnMap and ShadowToast state, so submit clears both before every submission. The Contacts
 * provider and gpsFix supply the contact and location data that the other-input flows read.
 * Conditions are polled with a timeout because suggestions, geocoding and result pages arrive
 * asynchronously, and each test tears down its controllers once it is done.
 */
package it.seat.tuttocitta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ProxySelector;
import java.util.List;

import it.seat.android.opengl.map.MapView;
import it.seat.android.opengl.map.model.Marker;
import it.seat.sensor.GpsManager;
import it.seat.tuttocitta.ui.fragments.SearchRouteFragment;
import it.seat.tuttocitta.ui.fragments.SearchWhatWhoResultFragment;
import it.seat.utils.PointsOnMap;
import it.seat.widget.LocationAutoComplete;

/**
 * Address search from the toolbar (J3), the voice result (J4), the "other input" dialog (J5) and
 * the company and person search (J6), each from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Test
    public void addressSearchSuggestsAndPinsTheAddress() throws Exception {
        ActivityController<Activity> main = Host.launch();
        Activity activity = main.get();
        AutoCompleteTextView field = openSearch(activity);

        type(field, "T");
        type(field, "Tor");
        // The boolean from Host.waitUntil is asserted, so a condition still false when the timeout
        // runs out fails the test; only the top suggestion is checked once "Tor" has been typed.
        assertTrue(Host.waitUntil(() -> "Torino (TO)".equals(field.getAdapter().getItem(0)), 5000));
        type(field, "via dant");
        assertTrue(Host.waitUntil(() -> "Milano (MI), Via Dante".equals(field.getAdapter().getItem(0)), 8000));

        submit(field, "via dante milano");
        assertTrue(Host.waitUntil(() -> markers().size() == 1, 8000));
        assertPin("Milano (MI)", "Via Dante");
        // The single pin's position is compared with the map camera's target, so the search must
        // also move the map onto the address it found.
        assertTrue(markers().get(0).getPosition().equals(
                find(activity.getWindow().getDecorView(), MapView.class).getMap().getCameraPosition().target, 1));
        // Teardown goes through pause, stop and destroy in lifecycle order.
        main.pause().stop().destroy();
    }

    @Test
    public void addressSearchChecks() throws Exception {
        ActivityController<Activity> main = Host.launch();
        AutoCompleteTextView field = openSearch(main.get());

        // Blank input must add no pin and show no toast; the 300 ms idle gives any late reaction
        // time to appear before the checks.
        submit(field, "   ");
        Host.idle(300);
        assertTrue(markers().isEmpty());
        assertNull(ShadowToast.getLatestToast());

        // An unknown address produces a toast that quotes the query back.
        submit(field, "xyzzy");
        assertTrue(Host.waitUntil(() -> ShadowToast.getLatestToast() != null, 8000));
        assertEquals("Indirizzo non trovato: xyzzy", ShadowToast.getTextOfLatestToast());

        // Coordinates typed as "lat,lon" become a pin carrying the reverse-geocoded place and
        // street of that point.
        submit(field, "45.0697,7.6880");
        assertTrue(Host.waitUntil(() -> markers().size() == 1, 8000));
        assertPin("Torino (TO)", "Via Po 1");

        // An ambiguous street opens a chooser with three candidate cities; the search field loses
        // focus while the chooser is open and gets it back on cancel.
        submit(field, "via roma");
        assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quale via intendevi per via roma?", shadowOf(dialog).getTitle().toString());
        assertArrayEquals(new String[] {"Torino (TO), Via Roma", "Palermo (PA), Via Roma", "Bari (BA), Via Roma"},
                toStrings(shadowOf(dialog).getItems()));
        assertFalse(field.hasFocus());
        dialog.cancel();
        Host.idle(100);
        assertTrue(field.hasFocus());

        submit(field, "via roma");
        // The same query must raise a new dialog, so waiting on a different instance than the
        // cancelled one avoids reading the old dialog.
        assertTrue(Host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog, 8000));
        // Item 1 is the second entry, Palermo, and both the pin and the field text take that
        // entry's full address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(Host.waitUntil(() -> markers().size() == 1, 8000));
        assertPin("Palermo (PA)", "Via Roma");
        assertEquals("Palermo (PA), Via Roma", field.getText().toString());
        main.pause().stop().destroy();
    }

    @Test
    public void voiceResultFillsTheSearchField() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering a resolver for the speech intent lets the voice button find an activity to
        // start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), resolver("voice.Listen"));
        ActivityController<Activity> main = Host.launch();
        Activity activity = main.get();
        AutoCompleteTextView field = openSearch(activity);

        activity.findViewById(R.id.searchview_search_voice_btn).performClick();
        Intent listen = shadowOf(activity).getNextStartedActivity();
        // The recogniser intent carries a PendingIntent for its results; sending it with a QUERY
        // extra starts an intent that is delivered back to main as a new intent.
        PendingIntent results = listen.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);
        results.send(app, 0, new Intent().putExtra(SearchManager.QUERY, "via po torino"));
        main.newIntent(shadowOf(activity).getNextStartedActivity());
        Host.idle(300);
        assertEquals("via po torino", field.getText().toString());
        // A voice result only fills the field and does not run the search, so no pin appears.
        assertTrue(markers().isEmpty());
        main.pause().stop().destroy();
    }

    @Test
    public void otherInputGivesCurrentPositionOrContactAddress() throws Exception {
        // Queries on the contacts authority reach the Contacts provider below, which serves the
        // picked contact's address.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ActivityController<Activity> main = Host.launch();
        Activity activity = main.get();
        AutoCompleteTextView field = openSearch(activity);
        // The GPS fix has to exist before "current position" is chosen, so the field can show its
        // label.
        gpsFix();

        // Item 0 of the other-input dialog is the current position; its result arrives at main as
        // a new intent.
        shadowOf(otherInput(activity)).clickOnItem(0);
        main.newIntent(shadowOf(activity).getNextStartedActivity());
        Host.idle(300);
        assertEquals("La mia posizione", field.getText().toString());

        // No contact picker: nothing happens.
        shadowOf(otherInput(activity)).clickOnItem(2);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Only after a resolver for picking postal addresses is registered does item 2 start an
        // activity.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK)
                .setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE), resolver("contacts.Pick"));

        pickContact(activity, "1");
        assertTrue(Host.waitUntil(() -> markers().size() == 1, 8000));
        assertPin("Torino (TO)", "Via Po 21");
        assertEquals("Torino (TO), Via Po 21", field.getText().toString());

        // The toast is reset so the check below reads only the toast caused by contact 2, whose
        // address is blank.
        ShadowToast.reset();
        pickContact(activity, "2");
        assertEquals("Il contatto non ha un indirizzo", ShadowToast.getTextOfLatestToast());
        main.pause().stop().destroy();
    }

    @Test
    public void companySearchPinsTheChosenRow() throws Exception {
        ActivityController<Activity> main = Host.launch();
        Activity activity = main.get();
        AutoCompleteTextView field = openSearch(activity);
        // Item 1 of the other-input dialog opens the company and person search form.
        shadowOf(otherInput(activity)).clickOnItem(1);
        ActivityController<Activity> form = Host.follow(activity);
        ActivityController<Activity> results = search(form, "farmacia", "Torino");
        ListView companies = list(results.get(), 0);
        // Farmacia in Torino yields two companies and no people, and the companies tab title shows
        // the count.
        assertTrue(Host.waitUntil(() -> companies.getCount() == 2 && list(results.get(), 1).getCount() == 0
                && Host.visibleTexts(results.get().getWindow().getDecorView()).contains("Aziende (2)"), 8000));

        // Clicking the row at position 1 finishes the results screen and starts an intent that
        // main receives; the pin uses the company name as title and its address as snippet.
        companies.performItemClick(companies.getChildAt(1), 1, 0);
        assertTrue(results.get().isFinishing());
        main.newIntent(shadowOf(results.get()).getNextStartedActivity());
        assertTrue(Host.waitUntil(() -> markers().size() == 1, 3000));
        assertPin("Farmacia Centrale", "Torino (TO), Via Roma 10");
        assertEquals("Torino (TO), Via Roma 10", field.getText().toString());
        // Controllers are destroyed newest first: results, then form, then main.
        destroy(results, form, main);
    }

    @Test
    public void companySearchChecks() throws Exception {
        ActivityController<Activity> main = Host.launch();
        openSearch(main.get());
        // With a GPS fix, the form's "where" field opens on the current-position label.
        gpsFix();
        shadowOf(otherInput(main.get())).clickOnItem(1);
        ActivityController<Activity> form = Host.follow(main.get());
        TextView where = (TextView) form.get().findViewById(R.id.search_autocomplete_where);
        assertEquals("La mia posizione", where.getText().toString());

        // An empty "what" shows a toast and starts no results screen.
        form.get().findViewById(R.id.search_submit).performClick();
        assertEquals("Inserisci cosa cercare", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form.get()).getNextStartedActivity());
        // the keyboard's search action makes the same check
        ShadowToast.reset();
        ((TextView) form.get().findViewById(R.id.search_edittext_what)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("Inserisci cosa cercare", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(form.get()).getNextStartedActivity());

        // GPS off, "where" left empty: submitting switches the GPS mode back on.
        form.get().findViewById(R.id.search_gps).performClick();
        assertEquals("", where.getText().toString());
        // An empty where makes the search helper skip setting the field; submitting restores the
        // label and sends the reverse-geocoded address in extra_query_where.
        ActivityController<Activity> results = search(form, "rossi", "");
        assertEquals("La mia posizione", where.getText().toString());
        assertEquals("Torino (TO), Via Po 1", results.get().getIntent().getStringExtra("extra_query_where"));

        // No company is called Rossi: the pager moves to the people, 20 a page, the next on scroll.
        ViewPager pager = find(results.get().getWindow().getDecorView(), ViewPager.class);
        ListView people = list(results.get(), 1);
        // Pager item 1 is the people tab, and its first page holds 20 rows.
        assertTrue(Host.waitUntil(() -> pager.getCurrentItem() == 1 && people.getCount() == 20, 8000));
        // Selecting the last row, index 19, requests the next page, which adds one row for 21 in
        // all, and the tab title follows that count.
        people.setSelection(19);
        assertTrue(Host.waitUntil(() -> people.getCount() == 21, 8000));
        assertTrue(Host.visibleTexts(results.get().getWindow().getDecorView()).contains("Persone (21)"));
        destroy(results, form, main);
    }

    @Test
    public void companySearchFromTheRouteFormFillsTheField() throws Exception {
        ActivityController<Activity> main = Host.launch();
        // The route menu item opens the route screen, and item 1 of its destination-choice dialog
        // opens the company form from there.
        main.get().onOptionsItemSelected(
                ((Toolbar) main.get().findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.menu_route));
        ActivityController<Activity> route = Host.follow(main.get());
        route.get().findViewById(R.id.search_route_to_choice).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ActivityController<Activity> form = Host.follow(route.get());
        ActivityController<Activity> results = search(form, "pizzeria", "Napoli");
        ListView companies = list(results.get(), 0);
        assertTrue(Host.waitUntil(() -> companies.getCount() == 1, 8000));

        companies.performItemClick(companies.getChildAt(0), 0, 0);
        // The pick goes back to the route screen rather than main; the loop keeps the last
        // SearchRouteFragment found, whose destination field must hold the company address.
        route.newIntent(shadowOf(results.get()).getNextStartedActivity());
        Host.idle(300);
        Fragment form2 = null;
        for (Fragment f : ((FragmentActivity) route.get()).getSupportFragmentManager().getFragments()) {
            form2 = f instanceof SearchRouteFragment ? f : form2;
        }
        TextView to = (TextView) form2.getView().findViewById(R.id.search_route_to_input);
        assertEquals("Napoli (NA), Via Toledo 150", to.getText().toString());
        destroy(results, form, route, main);
    }

    @Test
    public void companySearchKeepsItsPositionFieldReadOnlyAfterARotation() throws Exception {
        ActivityController<Activity> main = Host.launch();
        openSearch(main.get());
        gpsFix();
        shadowOf(otherInput(main.get())).clickOnItem(1);
        ActivityController<Activity> form = Host.follow(main.get());
        // recreate replays a configuration change; the "where" field must stay in current-position
        // mode, with TYPE_NULL input and no touch focus.
        form.recreate();
        LocationAutoComplete where = form.get().findViewById(R.id.search_autocomplete_where);
        assertTrue(where.isCurrPositionEnabled());
        assertEquals(InputType.TYPE_NULL, where.getInputType());
        assertFalse(where.isFocusableInTouchMode());
        destroy(form, main);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-xlarge-land")
    public void companySearchOnTabletShowsTheSelectedTabOnTheMap() throws Exception {
        ActivityController<Activity> main = Host.launch();
        Activity activity = main.get();
        openSearch(activity);
        shadowOf(otherInput(activity)).clickOnItem(1);
        Host.idle(100);
        ((TextView) activity.findViewById(R.id.search_edittext_what)).setText("farmacia");
        ((TextView) activity.findViewById(R.id.search_autocomplete_where)).setText("Torino");
        activity.findViewById(R.id.search_submit).performClick();
        assertTrue(Host.waitUntil(() -> list(activity, 0).isShown() && list(activity, 1).isShown(), 8000));
        // The companies tab shows its two pins; moving to the people tab clears the SEARCH group,
        // and moving back brings the two pins back.
        assertEquals(2, markers().size());

        ViewPager pager = find(activity.findViewById(R.id.fragment_panel), ViewPager.class);
        pager.setCurrentItem(1);
        Host.idle(100);
        assertTrue(markers().isEmpty());
        pager.setCurrentItem(0);
        Host.idle(100);
        assertEquals(2, markers().size());
        main.pause().stop().destroy();
    }

    @Test
    public void aPageArrivingAfterThePickLeavesThePinOnTheMap() throws Exception {
        ActivityController<Activity> main = Host.launch();
        openSearch(main.get());
        shadowOf(otherInput(main.get())).clickOnItem(1);
        ActivityController<Activity> form = Host.follow(main.get());
        ActivityController<Activity> results = search(form, "rossi", "Torino");
        ViewPager pager = find(results.get().getWindow().getDecorView(), ViewPager.class);
        ListView people = list(results.get(), 1);
        assertTrue(Host.waitUntil(() -> pager.getCurrentItem() == 1 && people.getCount() == 20, 8000));
        // a slow connection: the next page comes after the user has picked a row and left
        ProxySelector system = Host.slow("https://m.directory-search.example/");
        try {
            // Scrolling to row 19 requests the next page, then the list goes back to the top and
            // row 1 is picked. After the results screen is destroyed, the 2500 ms idle lets the
            // late page arrive, and the single pin must still be there.
            people.setSelection(19);
            Host.idle(100);
            people.setSelection(0);
            Host.idle(100);
            people.performItemClick(people.getChildAt(1), 1, 0);
            main.newIntent(shadowOf(results.get()).getNextStartedActivity());
            assertTrue(Host.waitUntil(() -> markers().size() == 1, 3000));
            destroy(results);
            Host.idle(2500);
            assertEquals(1, markers().size());
        } finally {
            ProxySelector.setDefault(system);
        }
        destroy(form, main);
    }

    /** Serves the picked contact's postal address: row 1 has one, row 2 is blank. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"data1"});
            // The row id is the last path segment that pickContact appends: "1" returns a Torino
            // address in column data1, and any other id returns a single space.
            cursor.addRow(new Object[] {"1".equals(uri.getLastPathSegment()) ? "Via Po 21, Torino" : " "});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Expands the toolbar search action view, idles so the view can attach, then returns its text
     * field.
     */
    private static AutoCompleteTextView openSearch(Activity activity) throws Exception {
        ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.menu_search).expandActionView();
        Host.idle(100);
        return (AutoCompleteTextView) activity.findViewById(R.id.searchview_search_src_text);
    }

    private static void type(AutoCompleteTextView field, String text) throws Exception {
        field.setText(text);
        // The idle lets each suggestion request for this text run before the next call.
        Host.idle(300);
    }

    /**
     * Clearing toasts and SEARCH pins first means the assertions after a submission see only its
     * own effects; focus is requested before the IME search action fires.
     */
    private static void submit(AutoCompleteTextView field, String text) throws Exception {
        ShadowToast.reset();
        PointsOnMap.INSTANCE.removePoints(PointsOnMap.PointGroupType.SEARCH);
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.idle(100);
    }

    private static List<Marker> markers() {
        return PointsOnMap.INSTANCE.getPoints(PointsOnMap.PointGroupType.SEARCH);
    }

    /**
     * Reads markers().get(0), so a caller must first wait for at least one pin.
     */
    private static void assertPin(String title, String snippet) {
        assertEquals(title, markers().get(0).getTitle());
        assertEquals(snippet, markers().get(0).getSnippet());
    }

    /**
     * Turns dialog items into strings so assertArrayEquals can compare them with literals.
     */
    private static String[] toStrings(CharSequence[] items) {
        String[] s = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            s[i] = items[i].toString();
        }
        return s;
    }

    /**
     * The package is the text before the first dot, so "voice.Listen" gives package "voice" and
     * class "voice.Listen"; a name without a dot makes substring throw.
     */
    private static ResolveInfo resolver(String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = name.substring(0, name.indexOf('.'));
        info.activityInfo.name = name;
        return info;
    }

    /** A fix on Via Po, Torino, and its reverse-geocoded address. */
    private static void gpsFix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.0697);
        fix.setLongitude(7.6880);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(Host.waitUntil(() -> GpsManager.getInstance(app).getReverse() != null, 8000));
    }

    /**
     * Clicks the other-input button and returns the newest dialog; the tests use item 0 for
     * current position, 1 for company search and 2 for contact.
     */
    private static AlertDialog otherInput(Activity activity) {
        activity.findViewById(R.id.searchview_search_other_btn).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Callers register the contact-picker resolver first; otherwise no activity starts and pick
     * would be null. The RESULT_OK data is the Data URI ending in the row id.
     */
    private static void pickContact(Activity activity, String row) {
        shadowOf(otherInput(activity)).clickOnItem(2);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, row)));
    }

    /**
     * An empty where leaves the field as the form set it, so a current-position default stays in
     * place.
     */
    private static ActivityController<Activity> search(ActivityController<Activity> form, String what, String where)
            throws Exception {
        ((TextView) form.get().findViewById(R.id.search_edittext_what)).setText(what);
        if (!where.isEmpty()) {
            ((TextView) form.get().findViewById(R.id.search_autocomplete_where)).setText(where);
        }
        form.get().findViewById(R.id.search_submit).performClick();
        return Host.follow(form.get());
    }

    /** The list of the results tab: 0 companies, 1 people. */
    private static ListView list(Activity activity, int type) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchWhatWhoResultFragment && f.getArguments().getInt("extra_query_type") == type) {
                return ((SearchWhatWhoResultFragment) f).getListView();
            }
        }
        return null;
    }

    @SafeVarargs
    private static void destroy(ActivityController<Activity>... controllers) {
        for (ActivityController<Activity> c : controllers) {
            c.pause().stop().destroy();
        }
    }

    /**
     * Depth-first, pre-order search that returns the first view of the type, v itself included, or
     * null when none is found.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }
}
