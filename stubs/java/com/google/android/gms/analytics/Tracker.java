// Stand-in for Google Analytics (com.google.android.gms.analytics.Tracker): logs hits locally, sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public void send(Map<String, String> params) {
        Log.d("Tracker", String.valueOf(params));
    }
}
