package it.seat.utils;

import android.util.Log;

/**
 * Logger with printf-style messages. The message is formatted only when arguments are given, so
 * text holding a '%' can be logged as it is.
 */
public class Ln {

    private static final String TAG = "it.seat";

    private Ln() {
    }

    public static void d(Object msg, Object... args) {
        Log.d(TAG, format(msg, args));
    }

    public static void w(Object msg, Object... args) {
        Log.w(TAG, format(msg, args));
    }

    public static void e(Object msg, Object... args) {
        Log.e(TAG, format(msg, args));
    }

    public static void e(Throwable t) {
        Log.e(TAG, Log.getStackTraceString(t));
    }

    public static void e(Throwable t, Object msg, Object... args) {
        Log.e(TAG, format(msg, args), t);
    }

    private static String format(Object msg, Object... args) {
        String s = String.valueOf(msg);
        return args.length > 0 ? String.format(s, args) : s;
    }
}
