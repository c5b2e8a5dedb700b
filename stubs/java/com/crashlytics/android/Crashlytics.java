// Stand-in for the Crashlytics SDK (com.crashlytics.android.Crashlytics): logs locally, reports nothing.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Fabric;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public final Core core = new Core();

    /** The instance registered with Fabric.with. */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static class Core {
        public void log(String msg) {
            Log.d(TAG, msg);
        }

        public void logException(Throwable throwable) {
            Log.w(TAG, throwable);
        }
    }
}
