/*
 * Builds tracking query strings for user actions and queues them with NetworkService, and forwards
 * start, resume and pause events to AnalyticsManager. A single shared instance comes from
 * getInstance(), and setContext must run before any call that reads the context, such as GPS
 * lookups or device codes. Each sendStat method puts together a page key (PAG=...) plus optional
 * fields and hands them to makeRequest. makeRequest puts a prefix of fixed device fields in front
 * and joins the non-null parts with "&". The context and the current "where" text are static, so
 * every caller shares them.
 */
package it.seat.utils;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import it.seat.Constants;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.network.NetworkService;
import it.seat.sensor.GpsManager;
import it.seat.tuttocitta.R;
import it.seat.tuttocitta.ui.general.BaseFragmentActivity;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class Statistics {

    /**
     * Tab of a TrovaQui item; its name() is sent as the TR value in sendStatTrovaQui.
     */
    public enum TqStatTab {
        AZIENDE,
        SERVIZI,
        APERTURE,
        EVENTI
    }

    /**
     * Pairs a tab with a tag string. The tag is sent as COSA or ACTION_2 when a TrovaQui item is
     * tracked.
     */
    public static class TqStatInfo implements Serializable {
        private final String mTqStatTag;
        private final TqStatTab mTqStatTab;
        public TqStatInfo(TqStatTab tqStatTab, String tqStatTag) {
            mTqStatTag = tqStatTag;
            mTqStatTab = tqStatTab;

        }
        public TqStatTab getTqStatTab() {
            return mTqStatTab;
        }
        public String getTqStatTag() {
            return mTqStatTag;
        }
    }

    private static Statistics _instance = null;
    private boolean isRestoring = false;
    /**
     * Application context set by setContext. GpsManager, getString and the Utility device helpers
     * all read it.
     */
    private static Context mContext;
    /**
     * A stored place that sendStatTrovaQui prefers over its own where argument when non-empty.
     */
    private static String mWhere;
    private final static HashMap<Constants.SortByValues, String> sSortToStat = new HashMap<Constants.SortByValues, String>();
    public Statistics() {
        sSortToStat.put(Constants.SortByValues.distance, "");
        sSortToStat.put(Constants.SortByValues.alpha, "AZ");
        sSortToStat.put(Constants.SortByValues.scad, "TM");
    }

    /**
     * Lazily creates the shared instance; there is no synchronization, so the first call should
     * come from one thread.
     */
    public static Statistics getInstance() {
        if(_instance == null) {
            _instance = new Statistics();
        }
        return _instance;
    }
    /**
     * Stores the application context and starts AnalyticsManager with it. Call this before any
     * other method that reads mContext.
     */
    public void setContext(Application ctx) {
        mContext = ctx;
        AnalyticsManager.getInstance().init(ctx);
    }
    public void setWhere(String where) {
        mWhere = where;
    }
    public String getWhere() {
        return mWhere;
    }
    public void sendStatLayer(String action) {
        String ret = "PAG=LAYER&ACTION="+action;
        makeRequest(ret);
    }

    public void sendStatCommento(String action) {
        String ret = "PAG=SEGNALA";
        makeRequest(ret,  "ACTION_2="+action);
    }
    public void sendStatRecensione() {
        String ret = "PAG=RECENSIONE";
        makeRequest(ret);
    }
    public void sendStatCondividi(String action) {
        String ret = "PAG=CONDIVIDI";
        makeRequest(ret,  "ACTION_2="+action);
    }
    /**
     * With an intent, takes its source and then overwrites the "source" extra with "". A later
     * call with the same intent still finds the extra, so it reports an empty source instead of
     * the old one.
     */
    public void sendStatStart(String sa, Intent intent) {
        if(intent!=null){
            String source = getStatStartSource(intent);

            sendStatStart(sa, source);
            intent.putExtra("source", "");
        }
        else
            sendStatStart(sa, "");
    }

    /**
     * An explicit "source" extra wins. Otherwise a hierarchical data URI gives its "source" query
     * parameter, or "LNK" if it has none. Any other intent yields "".
     */
    public static String getStatStartSource(Intent intent) {
        String source = "";
        if (intent.hasExtra("source")) {
            source = intent.getStringExtra("source");
        } else {
            if (intent.getData() != null && intent.getData().isHierarchical()) {
                source = intent.getData().getQueryParameter("source");
                if (source == null)
                    source = "LNK";
            }
        }
        return source;
    }

    /**
     * The emulator flag is added as ACTION=EMULATOR next to the FONTE value. Example: source "LNK"
     * on a device gives PAG=START&FONTE=LNK&SA=<sa> after the fixed prefix.
     */
    public void sendStatStart(String sa, String source) {
        String ret = "PAG=START";
        ret+="&FONTE="+source;
        if(Utility.isEmulator())
            ret+="&ACTION=EMULATOR";
        makeRequest(ret, "SA="+sa);
        AnalyticsManager.getInstance().trackStart(sa);
    }
    /**
     * A blank or whitespace-only action adds no ACTION field. With isCurrPosition and a known GPS
     * fix, longitude and latitude are cast to float and sent as X and Y.
     */
    public void sendStatSearchAddress(String action, String type, String what, String where, String se, boolean isCurrPosition) {
        String ret = "PAG=LISTING_Q";
        String tmpXY = null;
        if(action!=null && !action.trim().equals(""))
            ret+="&ACTION="+action;
        if(isCurrPosition) {
            Location loc = GpsManager.getInstance(mContext).getLocation();
            if(loc!=null) {
                tmpXY = "X="+(float)loc.getLongitude()+"&Y="+(float)loc.getLatitude();
            }
        }
        // Null entries (no what, no location) are dropped by makeRequest, so COSA and X/Y simply
        // leave the query.
        makeRequest(ret, "ACTION_2="+type, what!=null ? "COSA="+Uri.encode(what) : null, "DOVE="+Uri.encode(where), "SE="+se, tmpXY, "LISTING=1");
    }
    public void sendStatRouting(String type, String mode) {
        String ret = "PAG=PERCORSO";
        String typ = "ACTION=";
        String mod = "ACTION_2="+Uri.encode(mode);
        // Maps the route type code to a word: "c" to AUTO, "p" to PEDO, "pt" to MEZZI. Any other
        // code leaves ACTION with an empty value.
        if(type.equals("c"))
            typ+="AUTO";
        else if(type.equals("p"))
            typ+="PEDO";
        else if(type.equals("pt"))
            typ+="MEZZI";
        makeRequest(ret, typ, mod);
    }

    /**
     * The sort argument does not reach the query.
     */
    public void sendStatTrovaQui(TrovaQuiItem trovaQuiItem, String where, Calendar from, Calendar to, String se, Constants.SortByValues sort) {
        String ret = "PAG=LISTING_B";
        String tmpXY = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ITALIAN);
        if(trovaQuiItem!=null) {
            // Items whose id starts with "(what)" are free-text searches. They are tracked as a
            // LISTING_Q address search, as MRICERCHE when the item has the tq_tuttieventi color
            // and as LIBERA otherwise. They bypass the rest of this method.
            if(trovaQuiItem.getId().startsWith("(what)")) {
                sendStatSearchAddress(null, trovaQuiItem.getOptionalColorRes()==R.color.tq_tuttieventi?"MRICERCHE":"LIBERA", trovaQuiItem.getText(), where, se, false);
                return;
            }
            TqStatInfo statInfo = trovaQuiItem.getStatInfo();
            if(statInfo!=null) {
                ret+="&TR="+statInfo.getTqStatTab().name();
                // Sub-items whose parent has stat info send the parent's tag as COSA and their own
                // tag as ACTION_2.
                if(trovaQuiItem.getParent()!=null && trovaQuiItem.getParent().getStatInfo()!=null) {
                    ret+="&COSA="+trovaQuiItem.getParent().getStatInfo().getTqStatTag();
                    ret+="&ACTION_2="+statInfo.getTqStatTag();
                } else {
                    // For the top-level pharmacies item, ACTION_2 is ORA when its period text
                    // equals the "today" string, otherwise ALTRA. Supermarkets-open adds FESTA.
                    // The item's own tag becomes COSA either way.
                    if(Constants.getItemPharmacies().getStatInfo().getTqStatTag().equals(statInfo.getTqStatTag())) {
                        if(Constants.getItemPharmacies().getPeriod(mContext).equals(mContext.getString(R.string.trovaqui_bar_date_today)))
                            ret+="&ACTION_2=ORA";
                        else
                            ret+="&ACTION_2=ALTRA";
                    } else {
                        if("SUPERMERCATI_APERTI".equals(statInfo.getTqStatTag()))
                            ret+="&ACTION_2=FESTA";
                    }
                    ret+="&COSA="+statInfo.getTqStatTag();
                }
            }
        }
        // Dates are formatted as year-month-day with the Italian locale, e.g.
        // DA_QUANDO=yyyy-MM-dd.
        if(from!=null)
            ret+="&DA_QUANDO="+formatter.format(from.getTimeInMillis());
        if(to!=null)
            ret+="&A_QUANDO="+formatter.format(to.getTimeInMillis());
        String tmpWhere;
        // A stored non-empty mWhere takes priority and sends no coordinates. Otherwise the given
        // where is used, plus X/Y from the current GPS fix if one exists.
        if(getWhere()!=null && !getWhere().equals("")) {
            tmpWhere = Uri.encode(getWhere());
        } else {
            Location loc = GpsManager.getInstance(mContext).getLocation();
            tmpWhere = Uri.encode(where);
            if(loc!=null) {
                tmpXY = "X="+(float)loc.getLongitude()+"&Y="+(float)loc.getLatitude();
            }
        }
        makeRequest(ret, "DOVE="+tmpWhere, "SE="+se, tmpXY, "LISTING=1");
    }

    public void sendStatTranslate(String action) {
        String ret = "PAG=TRADUCI";
        makeRequest(ret, "ACTION="+action);
    }

    /**
     * Listing codes map to pages: PG to DETAIL_F, PGI to DETAIL_C, PB to DETAIL_B, PPG to
     * DETAIL_P. A null or unknown code sends "PAG=" with no value.
     */
    public void sendStatPoiDetail(String listing, String action, String actionStatus) {
        String ret = "PAG=";
        if(listing!=null) {
            if(listing.equals("PG"))
                ret+="DETAIL_F";
            else if(listing.equals("PGI"))
                ret+="DETAIL_C";
            else if(listing.equals("PB"))
                ret+="DETAIL_B";
            else if(listing.equals("PPG"))
                ret+="DETAIL_P";
        }
        makeRequest(ret, "ACTION="+action, actionStatus!=null ? "ACTION_2="+actionStatus : null);
    }

    /**
     * Tracks the parent's text when the item has a parent, else the item's own text, URL-encoded.
     * A null item sends an empty ACTION.
     */
    public void sendStatEventDetail(TrovaQuiItem pTqItem) {
        String ret = "PAG=EVENTI";
        String action="";
        if (pTqItem!=null) {
            if (pTqItem.getParent() != null) {
                action = pTqItem.getParent().getText();
            } else {
                action = pTqItem.getText();
            }
        }
        makeRequest(ret, "ACTION="+Uri.encode(action));
    }

    public void sendStatMenuAddress(String action, String go) {
        // does nothing
    }

    public void sendStatRoutingPlay() {
        makeRequest("PAG=PLAY");
    }

    public void sendStatGps(String type) {
        String ret = "PAG=MIRINO";
        makeRequest(ret,  "ACTION="+type);
    }

    /**
     * Builds "AAD" + maker letter + T (tablet) or S (other), all replaced by "ABB10" on a
     * non-Android device, then "_TC". Example: a Samsung phone gives "AADSS_TC", and an unknown
     * maker tablet gives "AADAT_TC".
     */
    private String getManufacturerCode() {
        String ret = "AAD";

        if (Build.MANUFACTURER.toLowerCase().contains("samsung"))
            ret+="S";
        else if (Build.MANUFACTURER.toLowerCase().contains("sony"))
            ret+="Y";
        else if (Build.MANUFACTURER.toLowerCase().contains("htc"))
            ret+="H";
        else if (Build.MANUFACTURER.toLowerCase().contains("lg"))
            ret+="L";
        else if (Build.MANUFACTURER.toLowerCase().contains("motorola"))
            ret+="M";
        else
            ret+="A";

        if(Utility.isTablet(mContext))
            ret+="T";
        else
            ret+="S";

        if(!Utility.isAndroidDevice(mContext)) {
            ret = "ABB10";
        }
        return ret+"_TC";
    }

    // version name, "_" and a one-letter store code
    private String getSysOp() {
        // An app id outside the listed stores leaves only the version name and "_".
        String ret = Utility.getVersionName(mContext)+"_";
        if(Utility.getAppID(mContext).equals("playstore"))
            ret+="A";
        else if (Utility.getAppID(mContext).equals("samsungstore"))
            ret+="B";
        else if (Utility.getAppID(mContext).equals("windstore"))
            ret+="C";
        else if (Utility.getAppID(mContext).equals("vodafonestore"))
            ret+="D";
        else if(Utility.getAppID(mContext).equals("mobango"))
            ret+="M";
        else if(Utility.getAppID(mContext).equals("getjar"))
            ret+="G";
        else if(Utility.getAppID(mContext).equals("amazon"))
            ret+="Z";
        else if(Utility.getAppID(mContext).equals("preinstalled"))
            ret+="R";
        return ret;
    }

    /**
     * Builds the fixed field prefix that starts every request, ending in "&". If any helper
     * throws, the error is logged and "" is returned, so the request goes out without device
     * fields.
     */
    private String getStaticParam() {
        try {
            String s = Utility.isRotated(mContext)?"LAND":"PORT";

            return String.format(Locale.US, "UKEY=%s&DEVICE=%s&VERSION=%s&SYSOP=%s&SO=%s&VER=%s&UUID=%s&", Utility.getAndroidID(mContext), getManufacturerCode(), getSysOp(), Utility.getDeviceType(mContext), Utility.getDeviceType(mContext), Build.VERSION.RELEASE, s);
        } catch (Exception e) {
            Ln.e(e);
        }
        return "";
    }

    /**
     * Joins the prefix and every non-null parameter, each followed by "&", then cuts off the final
     * "&". Example: prefix "UKEY=k&...&UUID=PORT&" with "PAG=PLAY" becomes
     * "...&UUID=PORT&PAG=PLAY". Nothing is queued while isRestoring is true.
     */
    private void makeRequest(String... param) {
        String params = getStaticParam();

        for(int i=0; i<param.length; i++) {
            if(param[i]!=null)
                params+=param[i]+"&";
        }
        params = params.substring(0, params.length()-1);
        if(!isRestoring) {
            NetworkService.getInstance().addShinyStatisticRequest(params);
        }
    }

    /**
     * Activity lifecycle hooks passed straight to AnalyticsManager; pair each resume with a pause.
     */
    public void sendResume(FragmentActivity activity) {
        AnalyticsManager.getInstance().activateApp(activity);
    }

    public void sendPause(BaseFragmentActivity activity) {
        AnalyticsManager.getInstance().deactivateApp(activity);
    }
}
