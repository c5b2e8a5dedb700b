/*
 * Robolectric tests for the main screen's drawer rows, the in-app web page and links that reach
 * the app from outside. Links are resolved through the manifest's intent filters, as the system
 * would do. They are delivered to the running MainActivity as new intents. A java.util.Observer
 * added to Watched collects what the app broadcasts, and search picks out the search request a
 * link produced. Hosts and schemes are read from the manifest instead of being written into the
 * tests.
 */
package it.seat.tuttocitta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import it.seat.android.opengl.map.MapView;
import it.seat.android.opengl.map.SeatMap;
import it.seat.events.Watched;
import it.seat.events.enums.WatchedStatus;
import it.seat.events.wrapper.WatchedWrapper;
import it.seat.model.adapter.NavigationAdapter;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.tq.TrovaQuiSearch;
import it.seat.tuttocitta.model.RouteModelState;
import it.seat.tuttocitta.ui.ExternalSiteActivity;
import it.seat.tuttocitta.ui.InfoActivity;
import it.seat.tuttocitta.ui.MainActivity;
import it.seat.tuttocitta.ui.SearchRouteActivity;
import it.seat.utils.PointsOnMap;

/** J17 drawer (info, review, feedback), J18 in-app web page, J19 deep links. */
@RunWith(RobolectricTestRunner.class)
public class DrawerLinksTest {

    /**
     * Opens the info page from the drawer, checks its version line, then opens each legal row and
     * checks the page loaded into its WebView.
     */
    @Test
    public void infoRowsOpenTheirPagesInTheWebView() throws Exception {
        ActivityController<Activity> main = Host.launch();
        clickDrawer(main.get(), R.string.navigation_app_info);
        ActivityController<Activity> info = Host.follow(main.get());
        assertTrue(info.get() instanceof InfoActivity);
        String version = ((TextView) info.get().findViewById(R.id.fragment_info_version)).getText().toString();
        Calendar built = Calendar.getInstance();
        // The expected year comes from the build time, so the check still holds for builds made in
        // another year.
        built.setTime(BuildConfig.BUILD_TIME);
        assertTrue(version, version.startsWith("Versione 2.3.8 del ") && version.endsWith(" " + built.get(Calendar.YEAR)));

        // rows and urls are paired by index; each row must load the URL at the same position.
        int[] rows = { R.id.fragment_info_legalnote, R.id.fragment_info_trademark, R.id.fragment_info_privacy };
        String[] urls = { "https://www.app.example/static/mobile/note-legali.html", "http://brand.example",
                "https://www.app.example/static/mobile/privacy.html" };
        for (int i = 0; i < rows.length; i++) {
            info.get().findViewById(rows[i]).performClick();
            ActivityController<Activity> site = Host.follow(info.get());
            assertTrue(site.get() instanceof ExternalSiteActivity);
            WebView web = find(site.get().getWindow().getDecorView(), WebView.class);
            assertEquals(urls[i], shadowOf(web).getLastLoadedUrl());
            // Each page is destroyed before the next row is clicked, so Host.follow sees only the
            // page just started.
            site.pause().stop().destroy();
        }
        // Destroys the info page before the main screen, the reverse of their start order.
        info.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void reviewAndFeedbackStartTheirIntentsAndTheCommentIsCounted() throws Exception {
        ActivityController<Activity> main = Host.launch();
        ShadowActivity shadow = shadowOf(main.get());
        clickDrawer(main.get(), R.string.navigation_review);
        Intent store = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is built from the app's own package name, so it holds for any build
        // flavour.
        assertEquals("market://details?id=" + main.get().getPackageName(), store.getDataString());

        clickDrawer(main.get(), R.string.navigation_send_comment);
        ShadowActivity.IntentForResult mail = shadow.getNextStartedActivityForResult();
        // The mail intent is started for a result with request code 1, and that result is fed back
        // below.
        assertEquals(1, mail.requestCode);
        assertEquals(Intent.ACTION_SENDTO, mail.intent.getAction());
        assertEquals("mailto", mail.intent.getData().getScheme());

        // Counts the matching stat lines before the result, so lines written by earlier runs don't
        // satisfy the check.
        final long before = Host.statLines("PAG=SEGNALA&ACTION_2=OK");
        // Returns RESULT_OK for the mail request, as if the message had been sent; the sent
        // comment is counted only then.
        shadow.receiveResult(mail.intent, Activity.RESULT_OK, null);
        assertTrue(Host.waitUntil(() -> Host.statLines("PAG=SEGNALA&ACTION_2=OK") > before, 5000));
        main.pause().stop().destroy();
    }

    @Test
    public void deepLinksReachTheMapTheRouteFormAndTheSearch() throws Exception {
        // Cold start from a geo link: it waits until the map has loaded, then the J3 lookup.
        Intent geo = resolve(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Via Dante 12, Milano")));
        // Resets app state, so the geo link meets a cold start and has to wait for the map to
        // load.
        Host.freshProcess();
        @SuppressWarnings("unchecked")
        ActivityController<Activity> main = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(geo.getComponent().getClassName()), geo).setup();
        Activity activity = main.get();
        assertTrue(Host.waitUntil(() -> !PointsOnMap.INSTANCE.getPoints(PointsOnMap.PointGroupType.SEARCH).isEmpty(), 10000));
        assertTrue(PointsOnMap.INSTANCE.getPoints(PointsOnMap.PointGroupType.SEARCH).get(0).getSnippet().contains("Dante"));

        final List<Object> sent = new ArrayList<>();
        // Records every payload Watched sends to observers; search later picks the search request
        // out of this list.
        Observer spy = (o, data) -> sent.add(data);
        Watched.getInstance().addObserver(spy);
        // finally removes the observer even when an assertion fails, so it cannot keep collecting
        // in later tests.
        try {
            link(main, "google.navigation:q=Via Po 21, Torino&mode=w");
            Intent route = shadowOf(activity).peekNextStartedActivity();
            // mode=w in the navigation link becomes route type "p" in the plan passed to the route
            // form.
            assertEquals("p", ((RouteModelState) route.getParcelableExtra("extra_route_plan")).getRouteType());
            ActivityController<Activity> form = Host.follow(activity);
            assertTrue(form.get() instanceof SearchRouteActivity);
            // The form shows the link's address in lower case.
            assertTrue(Host.visibleTexts(form.get().getWindow().getDecorView()).contains("via po 21, torino"));
            form.pause().stop().destroy();

            String site = "http://" + siteHost() + "/";
            // a province map looks up the province, not the word "provincia"
            link(main, site + "mappa/provincia/torino");
            // Reads the text of the search view in the toolbar's search item after the province
            // link.
            String province = ((it.seat.widget.SearchView) MenuItemCompat.getActionView(
                    menu(activity).findItem(R.id.menu_search))).getText();
            assertTrue(province, province.toLowerCase().startsWith("torino"));
            // Cleared before each link, so search finds the request from that link and not an
            // older one.
            sent.clear();
            link(main, site + "dove-mangiare/milano");
            assertEquals("milano", search(sent).getAddress());
            assertTrue(MenuItemCompat.isActionViewExpanded(menu(activity).findItem(R.id.menu_search)));
            assertTrue(Host.waitUntil(() -> !PointsOnMap.INSTANCE.getPoints(PointsOnMap.PointGroupType.FIND_HERE).isEmpty(), 10000));

            // layer=t turns traffic on, t=k picks the satellite map, and the traffic item in the
            // menu gets checked as well.
            link(main, "http://maps.google.it/maps?layer=t&t=k");
            SeatMap map = find(activity.getWindow().getDecorView(), MapView.class).getMap();
            // Polls for up to three seconds, because the map settings are applied asynchronously.
            assertTrue(Host.waitUntil(() -> map.isTrafficEnabled() && map.getMapType() == SeatMap.MAP_TYPE_SATELLITE, 3000));
            assertTrue(menu(activity).findItem(R.id.menu_livelli_traffico).isChecked());

            // Checks: no match is ignored; "italia" collapses the search view; bad dates give the
            // default range; open pharmacies search the pharmacies item in the linked town.
            sent.clear();
            link(main, site + "nessuna-categoria/milano");
            assertTrue(sent.isEmpty());
            // An unknown category sends no search and starts no screen.
            assertNull(shadowOf(activity).getNextStartedActivity());

            link(main, site + "uffici-postali-italia");
            assertEquals("italia", search(sent).getAddress());
            assertFalse(MenuItemCompat.isActionViewExpanded(menu(activity).findItem(R.id.menu_search)));

            sent.clear();
            // Dates in words: the range runs from the 1st to the 5th of the month in the link.
            link(main, site + "eventi/concerti/milano/1-marzo-2030_5-marzo-2030");
            TrovaQuiItem event = search(sent).getSearchedItem();
            assertEquals("concerti", event.getId());
            assertEquals(2030, event.getWhenFrom().get(Calendar.YEAR));
            assertEquals(5, event.getWhenTo().get(Calendar.DAY_OF_MONTH));
            sent.clear();
            // the numeric form that the app's own event links (MsiteUtils.getDetailUrl) write
            link(main, site + "eventi/concerti/torino/17-12-2030_22-12-2030");
            event = search(sent).getSearchedItem();
            // %tF prints each Calendar as year-month-day, so both ends are checked in one string.
            assertEquals("2030-12-17_2030-12-22", String.format("%tF_%tF", event.getWhenFrom(), event.getWhenTo()));
            sent.clear();
            // a subcategory with nothing after it: no address, and the app's own type-2 link
            // without "dv" searches its item without one too
            link(main, site + "eventi/concerti/jazz");
            assertEquals("jazz", search(sent).getSearchedItem().getId());
            assertNull(search(sent).getAddress());
            sent.clear();
            link(main, appScheme() + "://link?type=2&what=dove-mangiare");
            // The app's type-2 link maps a category word to a compound id of three codes joined by
            // @.
            assertEquals("007585100@007590600@009152600", search(sent).getSearchedItem().getId());
            assertNull(search(sent).getAddress());
            sent.clear();
            // Day 32 and month 13 can't be parsed, nor can the word after the underscore, so the
            // default range is used.
            link(main, site + "eventi/concerti/milano/32-13-2030_ieri");
            event = search(sent).getSearchedItem();
            Calendar day = Calendar.getInstance();
            assertEquals(day.get(Calendar.DAY_OF_YEAR), event.getWhenFrom().get(Calendar.DAY_OF_YEAR));
            // The default range ends 13 days after today. Both ends are compared by day of year.
            day.add(Calendar.DAY_OF_MONTH, 13);
            assertEquals(day.get(Calendar.DAY_OF_YEAR), event.getWhenTo().get(Calendar.DAY_OF_YEAR));

            sent.clear();
            link(main, site + "farmacie-aperte/milano");
            TrovaQuiSearch pharmacies = search(sent);
            // The pharmacy link searches its own fixed item id, together with the linked town as
            // address.
            assertEquals("003405100", pharmacies.getSearchedItem().getId());
            assertEquals("milano", pharmacies.getAddress());
        } finally {
            Watched.getInstance().deleteObserver(spy);
        }
        main.pause().stop().destroy();
    }

    /** Clicks the drawer row whose text is the given string, as the drawer list does. */
    private static void clickDrawer(Activity activity, int textId) {
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.slidingmenumain)
                .findViewById(android.R.id.list);
        NavigationAdapter adapter = (NavigationAdapter) list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Rows are matched by the string resource id their items carry, not by the text
                // shown.
                if (adapter.getChild(g, c).getId() == textId) {
                    // Turns the group and child pair into a flat list position, which counts the
                    // group rows above it.
                    int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    // The view index is the flat position minus the first visible position, since
                    // child views exist only for visible rows.
                    list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat,
                            adapter.getChildId(g, c));
                    return;
                }
            }
        }
        // Reached when no child in any group carries the string id.
        throw new AssertionError("no drawer row " + textId);
    }

    /** Resolves a VIEW intent through the manifest's filters, as Android would. */
    private static Intent resolve(Intent intent) {
        // Flag 0 applies no extra matching; a null result means the manifest has no activity for
        // this link.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(intent.getDataString(), info);
        // Names the resolved activity on the intent, so it can be built or delivered as an
        // explicit intent.
        return intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /** Delivers a link to the running (singleTask) activity. */
    static void link(ActivityController<Activity> main, String uri) throws Exception {
        Intent intent = resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        // Every link these tests send must resolve to MainActivity, not to another screen.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // newIntent hands the link to the running instance instead of creating a new one.
        main.newIntent(intent);
        Host.idle(100);
    }

    /** The web-site host the manifest declares for MainActivity (not the maps one). */
    static String siteHost() throws Exception {
        ComponentName main = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (IntentFilter f : shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getIntentFiltersForActivity(main)) {
            // authoritiesIterator returns null for a filter that declares no host, so such filters
            // are skipped.
            for (Iterator<IntentFilter.AuthorityEntry> it = f.authoritiesIterator(); it != null && it.hasNext();) {
                String host = it.next().getHost();
                // Skips hosts beginning "maps.", which the map links use; the first other host is
                // the site.
                if (!host.startsWith("maps.")) {
                    return host;
                }
            }
        }
        throw new AssertionError("no site host");
    }

    /** The app's own link scheme, the one the manifest's filters name besides the web and map ones. */
    private static String appScheme() throws Exception {
        ComponentName main = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (IntentFilter f : shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getIntentFiltersForActivity(main)) {
            for (int i = 0; i < f.countDataSchemes(); i++) {
                // Returns the first scheme that is none of geo, the navigation scheme, http or
                // https.
                if (!f.getDataScheme(i).matches("geo|google\\.navigation|https?")) {
                    return f.getDataScheme(i);
                }
            }
        }
        throw new AssertionError("no app scheme");
    }

    private static TrovaQuiSearch search(List<Object> sent) {
        for (Object data : sent) {
            // Only wrappers with status SEARCHEVENT_ON carry a search; their data is the
            // TrovaQuiSearch.
            if (data instanceof WatchedWrapper && ((WatchedWrapper) data).getStatus() == WatchedStatus.SEARCHEVENT_ON) {
                return (TrovaQuiSearch) ((WatchedWrapper) data).getData();
            }
        }
        // Lists everything collected, to show what was sent instead of a search.
        throw new AssertionError("no search sent: " + sent);
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first and in child order, so the first match found is the one returned.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        // null when neither the view nor any view below it has the type.
        return null;
    }
}
