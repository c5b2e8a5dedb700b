package it.seat.tuttocitta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.seat.events.Watched;
import it.seat.network.NetworkService;

/**
 * The host's part under Robolectric: keeps the main looper turning while the app's workers and
 * the replacement server answer, and reads what a screen shows.
 */
public final class Host {

    private Host() {
    }

    /**
     * Starts the app as its users do: the launcher activity that the manifest declares, with the
     * launcher intent. Returns once its map has loaded and the map's event handlers listen.
     */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> launch() throws Exception {
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Activity> controller = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        waitUntil(() -> Watched.getInstance().countObservers() >= 6, 10000);
        return controller;
    }

    /**
     * Gives the app a new network service, as a new process would have. Robolectric keeps the
     * app's statics between tests but resets the main looper, so a request still out when the
     * last test ended waits forever for its answer to run there, and blocks the service's worker.
     */
    public static void freshProcess() throws Exception {
        Field instance = NetworkService.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Starts the activity that the given one asked for last, with its intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        ActivityController<T> controller = Robolectric.buildActivity(
                (Class<T>) Class.forName(next.getComponent().getClassName()), next).setup();
        idle(200);
        return controller;
    }

    /** Idles the main looper until the condition holds; false after the timeout. */
    public static boolean waitUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Idles the main looper for the given time. */
    public static void idle(long ms) throws Exception {
        waitUntil(() -> false, ms);
    }

    /** The texts of the visible TextViews under root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** How many lines of the replacement server's statistics log hold the text. */
    public static long statLines(String text) throws IOException {
        File log = new File(new File(System.getProperty("jdk.net.hosts.file")).getParentFile(), "stats.log");
        return log.exists() ? Files.readAllLines(log.toPath()).stream().filter(l -> l.contains(text)).count() : 0;
    }

    /**
     * Makes the hosts unreachable: their connections go to a closed port, the others as before.
     * Returns the selector to put back.
     */
    public static ProxySelector unreachable(String... hosts) throws IOException {
        ProxySelector others = ProxySelector.getDefault();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Proxy dead = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Arrays.asList(hosts).contains(uri.getHost()) ? Collections.singletonList(dead) : others.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        return others;
    }

    /** Makes the connections to one address (scheme, host and "/") wait 1.5 s. Returns the selector to put back. */
    public static ProxySelector slow(String address) {
        ProxySelector others = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (address.equals(uri.toString())) {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return others.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        return others;
    }

    /** Draws the activity's window into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
