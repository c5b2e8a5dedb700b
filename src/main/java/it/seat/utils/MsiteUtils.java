/*
 * Builds mobile-site links for an event or a map location by turning directories, dates, names,
 * cities and addresses into lower-case hyphenated path segments with encodeSitePath.
 * decodeSitePath turns such a segment back into words.
 */
package it.seat.utils;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import it.seat.model.adapter.wrapper.PopupWindowEvent;
import it.seat.model.js.Location;
import it.seat.model.ppg.IEvent;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.TuttoCittaApp;

import java.text.SimpleDateFormat;

public class MsiteUtils {

    public static Uri getDetailUrl(IEvent event) {
        Context ctx = TuttoCittaApp.getContext();
        SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
        SparseArray<String> localeStrings = new SparseArray<String>();

        // These strings take the place of the display texts in the period builder. The today entry
        // holds the start date as dd-MM-yyyy, a single day is the bare date, and an interval joins
        // two dates with "_", giving dd-MM-yyyy_dd-MM-yyyy.
        dateFormat.applyPattern("dd-MM-yyyy");
        localeStrings.put(R.string.trovaqui_bar_date_today, dateFormat.format(event
                .getDtStart()));
        localeStrings.put(R.string.trovaqui_bar_date_day, "%s");
        localeStrings.put(R.string.trovaqui_bar_date_interval, "%s_%s");

        String periodString = PopupWindowEvent.getPeriodString(ctx, event,
                event.getDtStart(), event.getDtFinish(), dateFormat,
                localeStrings);
        Uri.Builder builder = new Uri.Builder();
        // The path is eventi, then the directory, then the period, then the event name. The
        // directory keeps "/" unencoded, so it can span several segments.
        builder.scheme("https")
                .authority("www.citymap.example")
                .appendPath("eventi")
                .appendEncodedPath(
                        MsiteUtils.encodeSitePath(event.getDirectory(), "/"))
                .appendEncodedPath(MsiteUtils.encodeSitePath(periodString, null))
                .appendEncodedPath(MsiteUtils.encodeSitePath(event.getName(), null));

        return builder.build();

    }

    public static Uri getDetailUrl(Location poi) {
        Uri.Builder builder = new Uri.Builder();
        // The path is mappa, then the city, then the address, each normalized by encodeSitePath.
        builder.scheme("https")
                .authority("www.citymap.example")
                .appendPath("mappa")
                .appendEncodedPath(encodeSitePath(poi.getCity(), null))
                .appendEncodedPath(encodeSitePath(poi.getAddress(), null));

        return builder.build();
    }


    /**
     * Turns a site path token back into lower-case words: "-" and "+" become spaces.
     */
    public static String decodeSitePath(String qPathToken) {
        if (qPathToken == null)
            return null;
        // For example, "Via-Roma+12" becomes "via roma 12", and null stays null.
        return qPathToken.replaceAll("[-+]", " ")
                .trim().toLowerCase();
    }

    /**
     * Normalizes a token to the site's path format (lower case, spaces as "-",
     * only a-z, 0-9, "/", "_" and "-" kept) and URL-encodes it.
     */
    public static String encodeSitePath(String qPathToken, String safeCharSet) {
        if (qPathToken == null)
            return null;
        // Spaces become "-" before the filter runs, so "Teatro alla Scala!" becomes
        // "teatro-alla-scala". Letters outside a-z, such as accented ones, are dropped.
        String res = qPathToken.trim()
                .replaceAll(" ", "-")
                .toLowerCase()
                .replaceAll("[^/a-z0-9_-]", "");
        // Characters in safeCharSet stay unencoded; with null, a "/" kept by the filter is encoded
        // as %2F.
        return Uri.encode(res, safeCharSet);
    }

}
