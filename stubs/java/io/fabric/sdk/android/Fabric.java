// Stand-in for the Fabric SDK (io.fabric.sdk.android.Fabric): keeps the kits it is given, sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static Object[] kits = new Object[0];

    public static void with(Context context, Object... kitsToRegister) {
        kits = kitsToRegister;
    }

    /** The registered kit of the given type, or null if none was registered. */
    public static <T> T getKit(Class<T> type) {
        for (Object kit : kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
