/*
 * Starts the Crashlytics, Facebook, Flurry, Caldalin and Audiweb SDKs through init, then reports
 * app events from one shared instance. Each Event is sent as a Google Analytics hit on the
 * APP_TRACKER tracker. On the public path it also goes to Flurry while a Flurry session is active.
 * Event renders its category, action and label for both backends: the category becomes the Flurry
 * event id, and action and label become its parameters. Trackers are created on first request and
 * kept in a map for later calls.
 */
package it.seat.utils;

import android.app.Application;
import android.support.v4.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.caldalin.webtrekksdk.Caldalin;

import io.fabric.sdk.android.Fabric;

import it.seat.mobile.audiweb.Audiweb;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.TuttoCittaApp;
import it.seat.utils.social.FacebookDelegate;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * <ul>
 * <li>Caldalin SDK</li>
 * <li>Flurry Android SDK</li>
 * <li>Google Analytics su Android</li>
 * </ul>
 */
class AnalyticsManager {

    /**
     * Keys for the tracker cache; each name gets its own Tracker, but all of them are built from
     * the same global_tracker configuration.
     */
    public enum TrackerName {
        APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER
    }

    private static AnalyticsManager instance;

    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<AnalyticsManager.TrackerName, Tracker>();

    private AnalyticsManager() {
    }

    /**
     * Init all SDK (crashlytics, facebook, flurry, caldalin, audiweb)
     *
     * @param app
     */
    public void init(final Application app) {
        Fabric.with(app, new Crashlytics(), new CrashlyticsNdk());

        FacebookDelegate.sdkInitialize(app);
        FacebookDelegate.activateApp(app);

        // Flurry logging and Flurry's own uncaught-exception capture are both turned off, and the
        // API key is read from string resources.
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withCaptureUncaughtExceptions(false)
                .build(app, app.getString(R.string.flurry_application_key));

        // Caldalin SDK
        final Caldalin caldalin = Caldalin.getInstance();
        caldalin.initCaldalin(app);

        // Audiweb SDK
        Audiweb.getInstance().appIntializeAppSdk(app);
    }

    public void trackStart(final String eventId) {
        // "Lancio" is used only when eventId is exactly "1"; any other id gives "Risveglio". The
        // category is START and there is no label, and a null eventId throws NullPointerException.
        final Event event = Event.event("START", eventId.equals("1") ? "Lancio" : "Risveglio", null);
        traceEvent(event);
    }

    public void activateApp(final FragmentActivity activity) {
    }

    public void deactivateApp(final FragmentActivity activity) {
    }

    public void traceEvent(final Event event) {
        traceEvent(event, false);
    }

    /**
     * Google Analytics always receives the event first, and the flag only decides whether Flurry
     * is skipped; the public overload always passes false.
     */
    private void traceEvent(final Event event, final boolean onlyGoogleAnalytics) {
        getDefaultTracker().send(event.toAnalyticsEvent());

        // log to Flurry only while a Flurry session is active
        if (!onlyGoogleAnalytics && FlurryAgent.isSessionActive()) {
            FlurryAgent.logEvent(event.flurryEventId(), event.flurryParams());
        }

    }

    private synchronized Tracker getDefaultTracker() {
        return getTracker(TrackerName.APP_TRACKER);
    }

    /**
     * Creates one tracker per name on its first request and returns the cached one afterwards. It
     * is synchronized, so two first calls for the same name cannot both create and store a
     * tracker. The context comes from TuttoCittaApp, not from the Application passed to init.
     */
    public synchronized Tracker getTracker(final TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            final Tracker t = GoogleAnalytics.getInstance(TuttoCittaApp.getContext()).
                    newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    public static class Event {
        /**
         * Nel caso di Flurry, la category viene usata come event id.
         */
        private String category;
        private String action;
        private String label; //opzionale, "nome" dell'elemento cliccato
        private String value;

        public Event(final String category, final String action, final String label) {
            this.category = category;
            this.action = action;
            this.label = label;
        }

        static Event event(final String category, final String action, final String label) {
            return new Event(category, action, label);
        }

        String flurryEventId() {
            return category;
        }

        /**
         * action e label vengono passati come parametri dell'evento flurry
         *
         * @return
         */
        Map<String, String> flurryParams() {
            // label is optional, so the map may hold null under the "label" key.
            final Map<String, String> map = new HashMap<String, String>();
            map.put("action", action);
            map.put("label", label);
            return map;
        }

        /**
         * Only category, action and label go into the hit; value is not sent.
         */
        Map<String, String> toAnalyticsEvent() {
            final HitBuilders.EventBuilder evt = new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label);
            return evt.build();
        }

        @Override
        public String toString() {
            return "Event{"
                    + "category='"
                    + category
                    + '\''
                    + ", action='" + action
                    + '\'' + ", label='"
                    + label + '\'' + ", value='"
                    + value + '\'' + '}';
        }
    }

    /**
     * Creates the single shared instance on the first call.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null)
            instance = new AnalyticsManager();
        return instance;
    }

}
