/*
 * On each connectivity broadcast, reads the active network. If there is none, or it is not
 * connected, it logs and shows a long toast with the no-connection message. A connected network is
 * only logged. The toast therefore appears on every broadcast that finds no network.
 */
package it.seat.tuttocitta.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import it.seat.tuttocitta.R;
import it.seat.utils.Ln;

/**
 * Enabled only while a BaseSlidingActivity is resumed (Utility.manageManifest). Warns the user
 * when the network connection is lost.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, hence the null check before isConnected.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        if (isConnected) {
            Ln.d("network connected");
        } else {
            Ln.d("network disconnected");
            Toast.makeText(context, R.string.screens_no_connection, Toast.LENGTH_LONG).show();
        }
    }
}
