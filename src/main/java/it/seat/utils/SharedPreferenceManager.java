/*
 * Stores string values in two private SharedPreferences files named after the package, one with a
 * "PERSISTENT." prefix. The persistent flag selects the file, and the shorter overloads use the
 * plain one. removeAll clears only the plain file, so persistent values survive it.
 */
package it.seat.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {

    public static void set(Context contesto, String key, String value, boolean persistent) {
        SharedPreferences.Editor pref = contesto.getSharedPreferences((persistent ? "PERSISTENT." : "") + contesto.getPackageName(), Context.MODE_PRIVATE).edit();
        pref.putString(key, value);
        // apply writes to disk in the background, but a later get in this process already sees the
        // value.
        pref.apply();
    }

    public static void set(Context contesto, String key, String value) {
        set(contesto, key, value, false);
    }

    public static String get(Context contesto, String key, boolean persistent) {
        // A missing key reads as "", so an unset key and a stored empty string look the same.
        return contesto.getSharedPreferences((persistent ? "PERSISTENT." : "") + contesto.getPackageName(), Context.MODE_PRIVATE).getString(key, "");
    }

    public static String get(Context contesto, String key) {
        return get(contesto, key, false);
    }

    public static void removeAll(Context contesto) {
        SharedPreferences p = contesto.getSharedPreferences(contesto.getPackageName(), Context.MODE_PRIVATE);


        SharedPreferences.Editor pref = p.edit();
        for (String key : p.getAll().keySet()) {
            pref.remove(key);
        }
        pref.apply();
    }


}
