// Stand-in for the Flurry Android SDK (com.flurry.android.FlurryAgent): logs events locally, sends nothing.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean sessionActive;

    /** A session is active once the agent has been built. */
    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, eventId + " " + parameters);
    }

    public static class Builder {
        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean captureUncaughtExceptions) {
            return this;
        }

        public void build(Context context, String apiKey) {
            sessionActive = true;
        }
    }
}
