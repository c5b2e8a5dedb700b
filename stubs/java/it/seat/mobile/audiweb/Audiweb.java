// Stand-in for the Audiweb audience SDK (it.seat.mobile.audiweb.Audiweb): does nothing.
package it.seat.mobile.audiweb;

import android.content.Context;

public class Audiweb {
    private static Audiweb instance;

    public static synchronized Audiweb getInstance() {
        if (instance == null) {
            instance = new Audiweb();
        }
        return instance;
    }

    public void appIntializeAppSdk(Context context) {
    }
}
