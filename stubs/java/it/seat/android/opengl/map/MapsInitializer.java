/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): MapsInitializer. It
 * keeps the application context, through which BitmapDescriptorFactory.fromResource images are
 * loaded and the screen size is read before any MapView is laid out.
 */
package it.seat.android.opengl.map;

import android.content.Context;

public class MapsInitializer {

    private static volatile Context sContext;

    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
    }

    /** The context given to initialize, or null before it. */
    public static Context getContext() {
        return sContext;
    }
}
