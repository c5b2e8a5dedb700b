/*
 * Switches the GPS manager between low and high battery modes on broadcasts: ACTION_BATTERY_LOW
 * selects low mode, and any other delivered action selects high mode.
 */
package it.seat.tuttocitta.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import it.seat.sensor.GpsManager;
import it.seat.utils.Ln;

public class PowerStateChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        boolean isBatteryLow = intent.getAction().equals(Intent.ACTION_BATTERY_LOW);
        GpsManager gpsManager = GpsManager.getInstance(context);
        if (isBatteryLow) {
            Ln.d("setting battery low mode");
            // Updates are removed before the mode changes and requested again after, so the new
            // mode applies to a fresh request.
            gpsManager.removeUpdate();
            gpsManager.setBatteryLow();
            gpsManager.requestUpdate();
        } else {
            Ln.d("setting battery high mode");
            gpsManager.removeUpdate();
            gpsManager.setBatteryHigh();
            gpsManager.requestUpdate();
        }
    }
}
