/*
 * Robolectric tests that run the detail screen from a cold start on an Italian-locale device. Each
 * test opens the map, picks a category or searches, and taps a marker. It follows the started
 * DetailsActivity and checks its texts and the intents its rows start: dial, new contact, web app,
 * route and sharing. Every ActivityController started goes into the started list, and tearDown
 * destroys them newest first. Tests that block hosts keep the proxy selector to restore in system,
 * and tearDown always puts it back.
 */
package it.seat.tuttocitta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.facebook.share.widget.ShareDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import it.seat.android.opengl.map.MapView;
import it.seat.android.opengl.map.model.Marker;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.js.Location;
import it.seat.model.ppg.PGDetail;
import it.seat.model.ppg.PGHolidays;
import it.seat.model.route.Coord;
import it.seat.network.NetworkService;
import it.seat.network.task.listener.HTTPListener;
import it.seat.network.task.listener.ImageListener;
import it.seat.tuttocitta.ui.DetailsActivity;
import it.seat.tuttocitta.ui.ExternalSiteActivity;
import it.seat.tuttocitta.ui.SearchRouteActivity;
import it.seat.tuttocitta.ui.fragments.ExternalSiteFragment;
import it.seat.utils.MsiteUtils;
import it.seat.utils.PointsOnMap;
import it.seat.utils.PointsOnMap.PointGroupType;

/** J15 (detail screen) and J16 (sharing), from the app's start. A phone in Italy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class DetailsTest {

    /**
     * Controllers in start order. started.get(0) is the map activity, because each test launches
     * it before anything else.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private Activity map;
    /**
     * The selector tearDown installs again. It starts as the real default and is replaced by what
     * Host.unreachable returns when a test blocks hosts.
     */
    private ProxySelector system = ProxySelector.getDefault();

    @After
    public void tearDown() {
        // Restores the proxy selector first, so a blocked host cannot leak into the next test even
        // if destroying an activity throws.
        ProxySelector.setDefault(system);
        // Walks backwards so the screen opened last is paused, stopped and destroyed before the
        // screen under it, as a back stack would unwind.
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).pause().stop().destroy();
        }
    }

    @Test
    public void companyMarkerOpensItsDetails() throws Exception {
        Activity details = pickAndOpen(0, 1, "Supermercato Francia"); // Aziende e Servizi, Supermercati
        TextView openings = details.findViewById(R.id.detail_openings_content);
        // The openings row appears only once its download has arrived, so the test polls up to ten
        // seconds instead of reading it at once.
        assertTrue(Host.waitUntil(() -> openings.isShown(), 10000));
        // Expects some text, a four-digit year starting with 2, a two-digit hours-to-hours range
        // such as "08:30-20:00", and a trailing space.
        assertTrue(openings.getText().toString().matches(".+ 2\\d{3} \\d\\d:\\d\\d-\\d\\d:\\d\\d "));
        assertEquals(details.getString(R.string.tq_opening_dates), text(details, R.id.details_openings_title));
        assertTrue(text(details, R.id.details_address_textview).contains("Corso Francia 120"));

        details.findViewById(R.id.details_phone_textview).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI carries the number with its space percent-encoded as %20, while the contact
        // extra below keeps the plain spaced form.
        assertEquals(Uri.parse("tel:011%205551220"), dial.getData());

        details.findViewById(R.id.details_contact_textview).performClick();
        Intent contact = shadowOf(details).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, contact.getAction());
        assertEquals("011 5551220", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        details.findViewById(R.id.details_webapp_button).performClick(); // the advertiser's web app
        Intent web = shadowOf(details).getNextStartedActivity();
        assertEquals(ExternalSiteActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://m.directory-search.example/scheda/PG0003/app", web.getStringExtra(ExternalSiteFragment.EXTRA_URL));

        details.findViewById(R.id.details_linear_routing_tohere).performClick();
        // Asking for a route to here closes the detail screen, and follow picks up the route form
        // it started.
        assertTrue(details.isFinishing());
        Activity route = follow(details);
        assertEquals(SearchRouteActivity.class, route.getClass());
        assertEquals("Torino (TO), Corso Francia 120", text(route, R.id.search_route_to_input));

        // the openings of a three-day period: each day is asked for, and the period stays as set
        TrovaQuiItem period = new TrovaQuiItem("008635600", "Supermercati", 0, 0, null);
        // to is a clone, so moving it two days ahead leaves from untouched. The period covers
        // today plus two more days.
        Calendar from = Calendar.getInstance(), to = (Calendar) from.clone();
        to.add(Calendar.DATE, 2);
        period.setWhenFrom(from);
        period.setWhenTo(to);
        // A one-element array gives the anonymous listener a slot it can write, since a captured
        // local must be effectively final.
        PGDetail[] answer = { null };
        // Sends the same detail parcel the screen was opened with, so the request differs from the
        // screen's own only by the period.
        NetworkService.getInstance().addPgDetail(period, details.getIntent().getParcelableExtra("extra_details_content"),
                new HTTPListener<PGDetail>() {
                    @Override
                    public void onSuccess(PGDetail response) {
                        answer[0] = response;
                    }
                });
        assertTrue(Host.waitUntil(() -> answer[0] != null, 10000));
        List<PGHolidays.DateType> days = answer[0].getDetail().getDates();
        // Takes the time between the first and last returned day. With one day per date in the
        // period this is at least two days.
        long span = days.get(days.size() - 1).getDateFormatted().getTimeInMillis() - days.get(0).getDateFormatted().getTimeInMillis();
        // 2 × 24 × 3600 × 1000 = 172,800,000 ms, two whole days; the L keeps the product a long.
        assertTrue(span >= 2 * 24 * 3600 * 1000L);
        // Checks the hour of from after the request has run.
        assertEquals(0, from.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void eventDetailsSwitchLanguageAndKeepItWhenAReloadFails() throws Exception {
        Activity details = pickAndOpen(2, 0, "Concerto di Primavera"); // Eventi, Concerti
        // The code relies on the list keeping the on-screen order, so the entry right after a
        // label such as "Prezzo" is that label's value.
        List<String> texts = Host.visibleTexts(details.getWindow().getDecorView());
        assertTrue(texts.containsAll(Arrays.asList("Concerto di Primavera", "Torino (TO), Via Po 17", "21:00", "Musiche di Vivaldi e Mozart.")));
        // Turns no-break spaces into plain ones, so the comparison does not depend on which space
        // the formatter put around the euro sign.
        assertEquals("da 10,00 € a 25,00 €", texts.get(texts.indexOf("Prezzo") + 1).replace('\u00a0', ' '));
        // Matches the Italian range form: "dal", a day, a month word and a year, then "al" and the
        // same three parts.
        assertTrue(texts.get(texts.indexOf("Quando") + 1).matches("dal \\d+ \\w+ 2\\d{3} al \\d+ \\w+ 2\\d{3}"));
        assertFalse(details.findViewById(R.id.details_phone_textview).isShown()); // an event has no phone

        // English: the reload brings the English title and labels; it has no English description
        toggleLanguage(details);
        // The title changes only when the reload completes, so the test waits for it instead of
        // reading it at once.
        assertTrue(Host.waitUntil(() -> text(details, R.id.fragment_details_event_item_title).equals("Spring Concert"), 10000));
        assertEquals("Description not available", text(details, R.id.details_description_textview));
        assertEquals("Where", text(details, R.id.details_address_textview_label));
        Menu menu = shadowOf(details).getOptionsMenu();
        assertTrue(menu.findItem(R.id.menu_lang_eng).isChecked());

        // back to Italian without a connection: an error, and the menu stays on the English shown
        system = Host.unreachable("www.city-events.example");
        toggleLanguage(details);
        assertTrue(Host.waitUntil(() -> ShadowToast.showedToast(details.getString(R.string.tq_search_error)), 10000));
        // The failed reload must leave the English item checked and the English title in place, so
        // menu and content still agree.
        assertTrue(menu.findItem(R.id.menu_lang_eng).isChecked());
        assertEquals("Spring Concert", text(details, R.id.fragment_details_event_item_title));
    }

    @Test
    public void streetIsSharedOnFacebookTwitterAndOtherApps() throws Exception {
        map = launch();
        AutoCompleteTextView field = openSearch();
        field.setText("Via Po, Torino");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits until the search has put exactly one marker on the map; its first entry is then
        // the street.
        assertTrue(Host.waitUntil(() -> PointsOnMap.INSTANCE.getPoints(PointGroupType.SEARCH).size() == 1, 10000));
        // tapMarker returns the info window, and clicking it starts the detail screen.
        tapMarker(PointsOnMap.INSTANCE.getPoints(PointGroupType.SEARCH).get(0)).performClick();
        // Lets the click's work run before follow looks for the started activity.
        Host.idle(100);
        Activity details = follow(map);
        assertFalse(details.findViewById(R.id.details_phone_textview).isShown());

        share(details, 0); // Facebook gets the street's page
        // ShareDialog.lastShown holds the content the last share dialog carried, here the street's
        // page URL.
        assertEquals(Uri.parse("https://www.citymap.example/mappa/torino-to/via-po"), ShareDialog.lastShown.contentUrl);

        share(details, 1); // Twitter, with the map image
        Intent twitter = chooserTarget(details);
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).endsWith("#mappa"));
        // The stream extra is a file URI; its path names the image written for the share.
        File image = new File(((Uri) twitter.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(details.getExternalCacheDir(), "sharedImage.png"), image);
        // A zero-length file would mean the map image was created but never filled.
        assertTrue(image.length() > 0);

        share(details, 2); // the other apps
        Intent other = chooserTarget(details);
        assertEquals("image/png", other.getType());
        assertTrue(other.getStringExtra(Intent.EXTRA_TEXT).contains("Via Po"));

        // the external cache can't be written: nothing is shared and the progress goes
        File cache = details.getExternalCacheDir();
        // The image must go first: File.delete removes a directory only when it is empty.
        image.delete();
        // Replaces the cache directory with a plain file of the same name, so writing the share
        // image into it fails.
        assertTrue(cache.delete() && cache.createNewFile());
        share(details, 2);
        // Even with the write failing, the progress dialog must have been shown and then closed,
        // and no chooser started.
        assertProgressDismissed();
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void failedDownloadsHideTheOpeningsAndCloseTheShareProgress() throws Exception {
        map = launch();
        pick(0, 1); // Supermercati
        // Blocks both the listing site and the static-map host before the screen opens, so the
        // openings and the share image both fail to download.
        system = Host.unreachable("m.directory-search.example", "staticmap.example");
        openDetails("Supermercato Toledo");
        Activity details = follow(map);
        // The openings title is still set, but the wrapper below is hidden once the failed
        // download is noticed.
        assertEquals(details.getString(R.string.tq_opening_dates), text(details, R.id.details_openings_title));
        View openings = details.findViewById(R.id.details_openings_wrapper);
        assertTrue(Host.waitUntil(() -> openings.getVisibility() == View.GONE, 10000));

        share(details, 2);
        assertProgressDismissed();
        assertNull(shadowOf(details).getNextStartedActivity());

        // with the connection back, the failed map is downloaded again and shared
        ProxySelector.setDefault(system);
        // The image that failed earlier is fetched again on this share, so a chooser now comes up
        // with a PNG.
        share(details, 2);
        assertEquals("image/png", chooserTarget(details).getType());

        // an image the server doesn't have: its error status is reported
        int[] status = { 0 };
        NetworkService.getInstance().addImage("http://staticmap.example/none", new ImageListener() {
            @Override
            public void onHttpError(int statusCode) {
                status[0] = statusCode;
            }
        });
        // A missing image must reach onHttpError with the server's 404, not a generic failure.
        assertTrue(Host.waitUntil(() -> status[0] == 404, 10000));
    }

    @Test
    public void leavingWhileTheShareImageDownloadsStartsNothing() throws Exception {
        Activity details = pickAndOpen(0, 1, "Supermercato Francia");
        details.findViewById(R.id.details_share_textview).performClick();
        // Picks the row for other apps, which starts downloading the share image.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // the other apps
        // Removes the detail controller from started before destroying it, so tearDown does not
        // destroy it a second time.
        started.remove(started.size() - 1).pause().stop().destroy(); // Back, at once
        // Gives the download three seconds to finish. A chooser started after the screen is gone
        // would show up as a started activity.
        Host.idle(3000);
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void sharedStreetLinkEncodesASlashOnce() {
        Location street = new Location(new Coord(7.69f, 45.07f), "Torino (TO)", "Via Po 12/A", 0f);
        // "Torino (TO)" becomes "torino-to" and "Via Po 12/A" becomes "via-po-12%2Fa": the slash
        // is escaped once as %2F, not again into %252F.
        assertEquals("https://www.citymap.example/mappa/torino-to/via-po-12%2Fa", MsiteUtils.getDetailUrl(street).toString());
    }

    // ---------------------------------------------------------------- helpers

    private Activity launch() throws Exception {
        // Each launch is recorded, so tearDown can destroy it.
        ActivityController<Activity> c = Host.launch();
        started.add(c);
        return c.get();
    }

    /**
     * Records the controller of whatever activity from started last, so tearDown also destroys it.
     */
    private Activity follow(Activity from) throws Exception {
        ActivityController<Activity> c = Host.follow(from);
        started.add(c);
        return c.get();
    }

    /** Starts the app, picks a TrovaQui category, taps the named marker and opens its detail screen. */
    private Activity pickAndOpen(int tab, int row, String title) throws Exception {
        // Stores the map in the field, which pick, openDetails and tapMarker all read.
        map = launch();
        pick(tab, row);
        openDetails(title);
        return follow(map);
    }

    /** The TrovaQui bar, a tab of the browser, a row; the pick goes back to the map. */
    private void pick(int tab, int row) throws Exception {
        map.findViewById(R.id.trovaqui).performClick();
        Activity tq = follow(map);
        ((ViewGroup) ((ViewGroup) tq.findViewById(R.id.fragment_pagersliding)).getChildAt(0)).getChildAt(tab).performClick();
        Host.idle(100);
        // Tab 0 shows the services grid; every other tab shows the events list.
        AbsListView list = tq.findViewById(tab == 0 ? R.id.trovaqui_service_grid : R.id.trovaqui_event_listview);
        // getChildAt(row) works as a position only while the list is scrolled to the top.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        // Hands the intent the browser started back to the map controller as a new intent, which
        // returns the pick to the already running map.
        started.get(0).newIntent(shadowOf(tq).getNextStartedActivity());
        assertTrue(Host.waitUntil(() -> PointsOnMap.INSTANCE.getPoints(PointGroupType.FIND_HERE).size() > 0, 10000));
    }

    /** Taps the named TrovaQui marker and the page its info window shows. */
    private void openDetails(String title) throws Exception {
        // Walks the find-here markers for the first one whose title matches exactly.
        for (Marker m : PointsOnMap.INSTANCE.getPoints(PointGroupType.FIND_HERE)) {
            if (m.getTitle().equals(title)) {
                // The info window's first child is a pager, and its first page is the one clicked.
                ViewPager pages = (ViewPager) ((ViewGroup) tapMarker(m)).getChildAt(0);
                pages.getChildAt(0).performClick();
                Host.idle(100);
                // Peeks instead of taking, so the DetailsActivity intent stays queued for the
                // follow call after this method.
                assertEquals(DetailsActivity.class.getName(), shadowOf(map).peekNextStartedActivity().getComponent().getClassName());
                return;
            }
        }
        // Reached only when no find-here marker has the title.
        throw new AssertionError(title + " not on the map");
    }

    /** Taps the marker's image on the map and returns the info window it opens. */
    private View tapMarker(Marker marker) throws Exception {
        MapView view = map.findViewById(R.id.webview);
        // Projects the marker's map position to screen pixels.
        Point p = view.getMap().getProjection().toScreenLocation(marker.getPosition());
        long t = SystemClock.uptimeMillis();
        // Touches 8 pixels above the projected point. Down and up come 50 ms apart, so the map
        // treats them as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y - 8, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y - 8, 0));
        assertTrue(Host.waitUntil(marker::isInfoWindowShown, 5000));
        Host.idle(100);
        // The info window is taken to be the map view's last child, the one just added.
        return view.getChildAt(view.getChildCount() - 1);
    }

    private AutoCompleteTextView openSearch() throws Exception {
        MenuItem item = ((Toolbar) map.findViewById(R.id.main_toolbar)).getMenu().findItem(R.id.menu_search);
        // Expanding the search item puts its text field into the view tree; idling lets that
        // happen before the lookup.
        item.expandActionView();
        Host.idle(100);
        return (AutoCompleteTextView) map.findViewById(R.id.searchview_search_src_text);
    }

    /** The language item of the detail screen's menu, as a tap on it arrives. */
    private static void toggleLanguage(Activity details) {
        MenuItem toggle = shadowOf(details).getOptionsMenu().findItem(R.id.menu_lang_toggle);
        // Passes the item with FEATURE_OPTIONS_PANEL, the path a real tap on the options menu
        // takes.
        details.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, toggle);
    }

    /** The share row, then the provider at the given row of the dialog. */
    private static void share(Activity details, int provider) throws Exception {
        details.findViewById(R.id.details_share_textview).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the dialog is the share dialog and not some other dialog that happens to be the
        // latest.
        assertEquals(details.getString(R.string.share_title), shadowOf(dialog).getTitle().toString());
        // provider is the row index in the dialog. The tests use 0, 1 and 2 for the three share
        // rows.
        shadowOf(dialog).clickOnItem(provider);
        Host.idle(100);
    }

    /** Waits for the share chooser and returns the intent it offers. */
    private static Intent chooserTarget(Activity details) throws Exception {
        // Polls with peek, so nothing is consumed until the chooser is there; the next line then
        // takes it.
        assertTrue(Host.waitUntil(() -> shadowOf(details).peekNextStartedActivity() != null, 10000));
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertProgressDismissed();
        // The chooser wraps the real share intent in EXTRA_INTENT; that inner intent is returned.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The share's progress dialog has been shown and closed. */
    private static void assertProgressDismissed() throws Exception {
        // Passes only when the latest dialog is a ProgressDialog that is no longer showing. If no
        // progress was ever shown, it fails after ten seconds.
        assertTrue(Host.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing(), 10000));
    }

    private static String text(Activity a, int id) {
        // Assumes the view is a TextView; any other view type throws ClassCastException.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
