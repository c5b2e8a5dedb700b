package it.seat.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Locale;

/**
 * String helpers.
 */
public class Strings {

    private Strings() {
    }

    /**
     * Upper-cases the first character only: "arte e cultura" gives "Arte e cultura".
     */
    public static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Joins the elements with delim; a null element is written as "".
     */
    public static String join(String delim, Collection<?> objs) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object o : objs) {
            if (!first) {
                sb.append(delim);
            }
            sb.append(o != null ? o.toString() : "");
            first = false;
        }
        return sb.toString();
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String toString(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = input.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Each string resource in resIds resolved in the given locale, keyed by its id.
     */
    public static SparseArray<String> getLocalizedStringMap(Context ctx, int[] resIds, Locale locale) {
        Configuration conf = new Configuration(ctx.getResources().getConfiguration());
        conf.setLocale(locale);
        Context localized = ctx.createConfigurationContext(conf);
        SparseArray<String> ret = new SparseArray<String>();
        for (int id : resIds) {
            ret.put(id, localized.getString(id));
        }
        return ret;
    }
}
