/*
 * Application entry point that runs app-wide setup once per process and keeps shared state.
 * onCreate stores the instance in a static field so that getContext can serve the application
 * context. It also initialises the statistics, map and language singletons and installs an HTTP
 * response cache. It then registers itself as the map's remote logger, which forwards text to
 * Crashlytics. onTerminate reverses the logger registration, deletes the map factory and flushes
 * the cache, and a RouteRoot is held for sharing across screens.
 */
package it.seat.tuttocitta;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.Build;

import com.crashlytics.android.Crashlytics;

import it.seat.android.opengl.map.MapsInitializer;
import it.seat.android.opengl.map.SeatMap;
import it.seat.android.opengl.map.jni.OpenGlMapFactory;
import it.seat.events.Watched;
import it.seat.map.search.LocationsReader;
import it.seat.model.route.RouteRoot;
import it.seat.pusho.Pusho;
import it.seat.utils.LangManager;
import it.seat.utils.Statistics;
import it.seat.utils.Utility;

import java.io.File;

public class TuttoCittaApp extends Application implements SeatMap.RemoteLoggerDelegate {

    public static final String TAG = TuttoCittaApp.class.getName();
    /**
     * Set at the start of onCreate, so getContext throws a NullPointerException if called before
     * then.
     */
    private static TuttoCittaApp instance;

    /**
     * Null until setRouteRoot is called.
     */
    private RouteRoot routeRoot;


    /**
     * Returns the Context of the application
     */
    public static Context getContext() {
        return TuttoCittaApp.instance.getApplicationContext();

    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate and every initializer, so getContext works for any code
        // that runs after this line.
        instance = this;
        super.onCreate();
        Statistics.getInstance().setContext(this);
        MapsInitializer.initialize(getApplicationContext());
        installHttpCache(getApplicationContext());

        SeatMap.setRemoteLoggerDelegate(this);
        // Removes any observers held by the Watched singleton before startup continues.
        Watched.getInstance().deleteObservers();
        LocationsReader.setAssets(getAssets());
        LocationsReader.initFile();

        LangManager.getInstance().setContext(getApplicationContext());

        Pusho.start(this);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SeatMap.setRemoteLoggerDelegate(null);
        OpenGlMapFactory.delete();
        // Paired with @TargetApi on flushHttpCache, whose HttpResponseCache calls need that API
        // level.
        if (Utility.hasICS()) {
            flushHttpCache();

        }

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void flushHttpCache() {
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        // Null when no cache is installed, for example when the reflective install failed.
        if (null != cache) {
            cache.flush();


        }
    }

    /**
     * Prefers the external cache directory with 10 MiB (10 * 1024 * 1024 = 10485760 bytes) and
     * falls back to the internal cache directory with 5 MiB.
     */
    private static void installHttpCache(Context context) {
        try {
            File externalCacheDir = context.getExternalCacheDir();
            if (null != externalCacheDir && externalCacheDir.exists()) {
                File httpCacheDir = new File(externalCacheDir, "http");
                long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
                installHttpCacheReflection(httpCacheDir, httpCacheSize);
                return;
            }
        } catch (Exception e) {
            // fall back to the internal cache directory
        }
        // Reached when the external directory is null, does not exist, or its lookup threw.
        File httpCacheDir = new File(context.getCacheDir(), "http");
        long httpCacheSize = 5 * 1024 * 1024; // 5 MiB
        installHttpCacheReflection(httpCacheDir, httpCacheSize);
    }

    /**
     * Reflection lets a missing class or method be caught and printed instead of crashing; install
     * is static, so the invoke target is null.
     */
    private static void installHttpCacheReflection(File httpCacheDir, long httpCacheSize) {

        try {
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception httpResponseCacheNotAvailable) {
            httpResponseCacheNotAvailable.printStackTrace();
        }

    }

    @Override
    public void logHint(String textLog) {
        // Adds a breadcrumb line to later Crashlytics reports without creating one.
        Crashlytics.getInstance().core.log(textLog);

    }

    @Override
    public void sendLog(String textLog) {
        //setta un non fatal report a crashalitics
        Crashlytics.getInstance().core.logException(new NonFatalMapException(textLog));

    }

    /**
     * Gives Crashlytics a non-fatal exception carrying the map's text as its message.
     */
    public class NonFatalMapException extends RuntimeException {

        public NonFatalMapException(String test) {
            super(test);
        }
    }

    public void setRouteRoot(RouteRoot routeRoot) {
        this.routeRoot = routeRoot;
    }

    public RouteRoot getRouteRoot() {
        return routeRoot;
    }
}
