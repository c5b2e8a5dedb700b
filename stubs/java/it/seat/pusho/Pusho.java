// Stand-in for the Pusho push SDK (it.seat.pusho.Pusho): registers for nothing.
package it.seat.pusho;

import android.content.Context;

public class Pusho {
    public static void start(Context context) {
    }
}
