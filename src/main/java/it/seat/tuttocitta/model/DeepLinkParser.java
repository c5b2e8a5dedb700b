/*
 * Turns an incoming Uri into calls on a DeepLinkDelegate: show a single point, start a route, run
 * a search or change map layers. deepLinkHandling picks a handler by scheme and authority: geo and
 * google.navigation URIs, Google Maps web links, site links rewritten to the www authority and
 * matched by the static UriMatcher, and tuttocitta-scheme links whose "type" parameter chooses the
 * branch. Site paths with no fixed route fall through to uriToTrovaQuiItem, which walks the path
 * segments with setTqSection and then getTrovaQuiItemByPath. Those two steps share state through
 * mTqItems and mToken, so they must run in that order within one parse. The delegate and context
 * set by setDelegate are used by every branch.
 */
package it.seat.tuttocitta.model;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.text.TextUtils;

import it.seat.Constants;
import it.seat.map.search.LocationsReader;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.geo.GeoUtils;
import it.seat.model.tq.TrovaQuiSearch;
import it.seat.tuttocitta.R;
import it.seat.utils.Ln;
import it.seat.utils.MsiteUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds per-parse state in mTqItems and mToken, which stay set between calls and are overwritten
 * by the next site-path search.
 */
public class DeepLinkParser {

    final private static String TAG = DeepLinkParser.class.getName();

    private Context mContext;

    private DeepLinkDelegate mDelegate;

    /**
     * Section list chosen by setTqSection for the current path; getTrovaQuiItemByPath searches it,
     * and the event branch of uriToTrovaQuiItem reads its first entry.
     */
    private TrovaQuiItem[] mTqItems;
    /**
     * Last decoded path token consumed by getTrovaQuiItemByPath; after a match it holds the
     * segment that follows the item or child, used as the address, or null when nothing follows.
     */
    private String mToken;

    /**
     * One link can produce more than one call, e.g. handleGMapsLink reports a point or route and
     * then a layer list.
     */
    public interface DeepLinkDelegate {
        /**
         * byDeepLink is true when the route came from two or more waypoints or a parsed from/to
         * query, false for empty or one-point routes and the fixed transit presets.
         */
        void onDlNavigation(RouteModelState routeModel, boolean byDeepLink);
        void onDlSinglePoint(String address);
        void onDlTqSearch(TrovaQuiSearch trovaQuiSearch);
        void onDlMapLayerChange(List<Integer> menuResList);
    }

    public DeepLinkParser(DeepLinkDelegate delegate, Context c) {
        this.setDelegate(delegate, c);
    }

    /**
     * mContext supplies string resources and is passed to GeoUtils.getFullAddress, so it must be
     * set before any handling.
     */
    public void setDelegate(DeepLinkDelegate delegate, Context c) {
        this.mDelegate = delegate;
        this.mContext = c;
    }

    private static final UriMatcher sDlMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sDlMatcher.addURI("www.tuttocitta.it", "mappa", 1);
        sDlMatcher.addURI("www.tuttocitta.it", "mappa/provincia/*", 2);
        sDlMatcher.addURI("www.tuttocitta.it", "mappa/regione/*", 17);
        sDlMatcher.addURI("www.tuttocitta.it", "mappa/*", 2);
        sDlMatcher.addURI("www.tuttocitta.it", "mappa/*/*", 3);
        sDlMatcher.addURI("www.tuttocitta.it", "meteo", 12);
        sDlMatcher.addURI("www.tuttocitta.it", "meteo-italia", 12);
        sDlMatcher.addURI("www.tuttocitta.it", "meteo/*", 12);
        sDlMatcher.addURI("www.tuttocitta.it", "traffico", 13);
        sDlMatcher.addURI("www.tuttocitta.it", "traffico-italia", 13);
        sDlMatcher.addURI("www.tuttocitta.it", "traffico/*", 13);
        sDlMatcher.addURI("www.tuttocitta.it", "percorso", 4);
        sDlMatcher.addURI("www.tuttocitta.it", "percorsi-italia", 4);
        sDlMatcher.addURI("www.tuttocitta.it", "percorsi", 4);
        sDlMatcher.addURI("www.tuttocitta.it", "percorsi/atm-milano", 14);
        sDlMatcher.addURI("www.tuttocitta.it", "percorsi/gtt-torino", 15);
        sDlMatcher.addURI("www.tuttocitta.it", "percorsi/*", 5);
        sDlMatcher.addURI("www.tuttocitta.it", "percorso/pedonale/*", 16);
        sDlMatcher.addURI("www.tuttocitta.it", "percorso/*", 5);
        sDlMatcher.addURI("www.tuttocitta.it", "eventi", 6);
        sDlMatcher.addURI("www.tuttocitta.it", "dove-mangiare/", 8);
        sDlMatcher.addURI("www.tuttocitta.it", "farmacie-aperte/", 9);
        sDlMatcher.addURI("www.tuttocitta.it", "uffici-postali/", 10);
        sDlMatcher.addURI("www.tuttocitta.it", "supermercati-e-centri-commerciali/", 11);
    }

    /**
     * Whole-string matches: "w" or "b" give "p", "r" gives "pt", and anything else, null or a
     * longer value such as "wb", gives "c".
     */
    private static String googleDirFlgToTcRouteType(String dirflg) {
        if (dirflg != null) {
            if (dirflg.matches("[wb]")) {
                return "p";
            }
            if (dirflg.matches("r")) {
                return "pt";
            }
        }
        return "c";
    }

    public void deepLinkHandling(Uri linkUri) {
        if ("geo".equals(linkUri.getScheme())) {
            if (linkUri.isOpaque()) {
                linkUri = Uri.parse(linkUri.toString().replace(linkUri.getScheme() + ":", linkUri.getScheme() + "://"));
            }
            handleIntentGeo(linkUri);
        } else if ("google.navigation".equals(linkUri.getScheme())) {
            if (linkUri.isOpaque()) {
                // The opaque part, e.g. "q=Milano&mode=w", is reused as the encoded query under a
                // placeholder authority, so q and mode become readable parameters.
                linkUri = new Uri.Builder()
                        .scheme(linkUri.getScheme())
                        .authority("tc")
                        .encodedQuery(linkUri.getEncodedSchemeSpecificPart())
                        .build();
            }
            handleIntentNavigation(linkUri);
        } else {
            if (linkUri.getAuthority() != null) {
                if (linkUri.getAuthority().matches("maps.google.[^.]*")) {
                    handleGMapsLink(linkUri);
                } else if ("m.tuttocitta.it".matches(linkUri.getAuthority())
                        || "www.tuttocitta.it".matches(linkUri.getAuthority())
                        || "test-geo.mi.seat.it".matches(linkUri.getAuthority())) {
                    // Mobile, www and test hosts are all mapped to the single authority the
                    // matcher knows.
                    handleSiteLink(linkUri.buildUpon().authority("www.tuttocitta.it").build());
                } else if ("tuttocitta".matches(linkUri.getScheme())) {
                    // Reached only when the authority is none of the hosts above.
                    handleDeepLink(linkUri);
                }
            }
        }
    }

    /**
     * Zero waypoints open empty navigation; one becomes the origin only. With two or more, the
     * first is the origin and the last the destination, and middle ones are ignored. If first and
     * last are equal, the origin is dropped: ["Roma","Napoli","Roma"] gives (null, "Roma").
     */
    private void launchRouteSearch(String[] wpts, String dirType) {
        switch (wpts.length) {
            case 0:
                mDelegate.onDlNavigation(null, false);
                break;
            case 1:
                RouteModelState r = new RouteModelState(wpts[0], null, dirType);
                mDelegate.onDlNavigation(r, false);
                break;
            default:
                int lastAddrIndex = wpts.length - 1;
                if (TextUtils.equals(wpts[lastAddrIndex], wpts[0])) {
                    r = new RouteModelState(null, wpts[lastAddrIndex], dirType);
                } else {
                    r = new RouteModelState(wpts[0], wpts[lastAddrIndex], dirType);
                }
                mDelegate.onDlNavigation(r, true);
                break;
        }
    }

    private void handleIntentNavigation(Uri linkUri) {
        String q = MsiteUtils.decodeSitePath(linkUri.getQueryParameter("q"));
        String dirType = linkUri.getQueryParameter("mode");
        dirType = DeepLinkParser.googleDirFlgToTcRouteType(dirType);
        if (!TextUtils.isEmpty(q)) {
            // A null origin with q as destination: TextUtils.equals(q, null) is false for
            // non-empty q, so this yields (null, q) with byDeepLink true.
            launchRouteSearch(new String[]{null, q}, dirType);
        }
    }

    private void handleIntentGeo(Uri linkUri) {
        String q = linkUri.getQueryParameter("q");
        // q is passed undecoded and may be null when the link has no q parameter.
        mDelegate.onDlSinglePoint(q);
    }

    private void handleDeepLink(Uri linkUri) {
        int type = 0;
        try {
            // A missing or non-numeric "type" makes parseInt throw, leaving type 0, a single
            // location.
            type = Integer.parseInt(linkUri.getQueryParameter("type"));
        } catch (NumberFormatException ignored) {
        }

        String addressString = linkUri.getQueryParameter("dv");
        switch (type) {
            case 0:
                // single location
                mDelegate.onDlSinglePoint(addressString);
                break;
            case 1:
                // point to point
                if (addressString != null) {
                    // "Roma~Firenze~Milano" becomes a car route from Roma to Milano; Firenze is
                    // dropped by launchRouteSearch.
                    String[] wpts = addressString.split("~");
                    launchRouteSearch(wpts, "c");
                }
                break;
            case 2:
                // search by what and address
                String what = linkUri.getQueryParameter("what");
                if (!TextUtils.isEmpty(what)) {
                    // No scheme is set, and none is needed: the matcher only looks at the
                    // authority and the path. Without "dv" the address segment is empty, which
                    // getPathSegments drops, so the search has no address.
                    Uri uri = new Uri.Builder()
                            .authority("www.tuttocitta.it")
                            .appendPath(what.toLowerCase())
                            .appendPath(addressString == null ? "" : addressString.toLowerCase())
                            .build();
                    // The rebuilt "what/address" path usually matches no matcher entry and so
                    // reaches the TrovaQui search fallback in handleSiteLink.
                    this.handleSiteLink(uri);
                }
                break;
            default:
                break;
        }
    }

    private void handleSiteLink(Uri linkUri) {
        TrovaQuiSearch foundItem;
        String city, street;

        int pathTokens = sDlMatcher.match(linkUri);
        switch (pathTokens) {
            case 1: // map it
                break;
            case 2: // city map
                // The last segment: mappa/<city> or mappa/provincia/<province>.
                city = linkUri.getPathSegments().get(linkUri.getPathSegments().size() - 1);
                street = null;
                handleSiteLinkMapCity(linkUri, city, street);
                break;
            case 17: // region map
                // For mappa/regione/<name> the name is at index 2.
                city = linkUri.getPathSegments().get(2);
                street = null;
                handleSiteLinkMapCity(linkUri, city, street);
                break;
            case 3: // street search
                // mappa/<city>/<street>: city at index 1, street at index 2.
                city = linkUri.getPathSegments().get(1);
                street = linkUri.getPathSegments().get(2);
                handleSiteLinkMapCity(linkUri, city, street);
                break;
            case 4: // routing from scratch
                launchRouteSearch(new String[]{}, "c");
                break;
            case 5: // routing from site path
                // percorsi/<from_to>: "roma_milano" is split on "_" into Roma to Milano; a single
                // name gives an origin-only route.
                String qAddressString = MsiteUtils
                        .decodeSitePath(linkUri.getPathSegments().get(1));
                launchRouteSearch(qAddressString.split("_"), "c");
                break;
            case 16: // walking routing from site path
                // Index 1 is the literal "pedonale", so the waypoints are at index 2.
                qAddressString = MsiteUtils
                        .decodeSitePath(linkUri.getPathSegments().get(2));
                launchRouteSearch(qAddressString.split("_"), "p");
                break;
            case 14: // routing from ATM
                // Both ends are set to the same town constant, bypassing launchRouteSearch, so the
                // origin is not dropped and byDeepLink is false.
                mDelegate.onDlNavigation(new RouteModelState(LocationsReader.PT_ATM_TOWN, LocationsReader.PT_ATM_TOWN, "pt"), false);
                break;
            case 15: // routing from GTT
                mDelegate.onDlNavigation(new RouteModelState(LocationsReader.PT_T5T_TOWN, LocationsReader.PT_T5T_TOWN, "pt"), false);
                break;
            case 12: // weather map it
                activateLayer(linkUri, R.id.menu_livelli_meteo);
                break;
            case 13: // traffic map it
                activateLayer(linkUri, R.id.menu_livelli_traffico);
                break;
            default:
                // Covers event and category codes and unmatched paths; a null result means the
                // link is ignored.
                foundItem = uriToTrovaQuiItem(linkUri);
                if (foundItem != null) {
                    mDelegate.onDlTqSearch(foundItem);
                }
                break;
        }
    }

    /**
     * City and street are decoded and joined by GeoUtils.getFullAddress. With a "what" query the
     * method re-enters handleSiteLink with path what/address to search in that place; otherwise
     * the address is shown as a point. The rebuilt Uri carries no query, so a second pass through
     * here cannot recurse again. An empty address reports nothing.
     */
    private void handleSiteLinkMapCity(Uri linkUri, String city, String street) {
        city = MsiteUtils.decodeSitePath(city);
        street = MsiteUtils.decodeSitePath(street);
        String address = GeoUtils.getFullAddress(mContext, city, street);
        String what = MsiteUtils.decodeSitePath(linkUri.getQueryParameter("what"));
        if (!TextUtils.isEmpty(address)) {
            if (!TextUtils.isEmpty(what)) {
                linkUri = new Uri.Builder()
                        .authority("www.tuttocitta.it")
                        .appendPath(what)
                        .appendPath(address)
                        .build();
                this.handleSiteLink(linkUri);
            } else {
                mDelegate.onDlSinglePoint(address);
            }
        }
    }

    /**
     * For meteo/<place> or traffico/<place> the optional second segment centres the map on that
     * place; the layer is turned on either way.
     */
    private void activateLayer(Uri linkUri, int layerResId) {
        List<String> segments = linkUri.getPathSegments();
        if (segments.size() > 1) {
            String address = MsiteUtils.decodeSitePath(segments.get(1));
            if (!TextUtils.isEmpty(address)) {
                mDelegate.onDlSinglePoint(address);
            }
        }
        List<Integer> l = new ArrayList<>();
        l.add(layerResId);
        mDelegate.onDlMapLayerChange(l);
    }

    /**
     * Builds a search from a site path such as <what>/<place>[/<street>] or
     * eventi/<place>/<from_to>/<name>. Returns null for an empty path, or when no item is found
     * and the first segment has no matcher code.
     */
    private TrovaQuiSearch uriToTrovaQuiItem(Uri linkUri) {
        String qAddressString;
        String what, when = null;
        Iterator<String> pathIterator;
        ArrayList<String> pathSegments;
        TrovaQuiItem tqItem;
        int type;

        if (linkUri.getPathSegments().size() == 0) {
            return null;
        }

        // A mutable copy, because splitWhatAddress and setTqSection rewrite the segments.
        pathSegments = new ArrayList<>(linkUri.getPathSegments());
        what = pathSegments.get(0);

        what = splitWhatAddress(pathSegments, what);

        // Created only after splitWhatAddress, whose add would make an earlier ArrayList iterator
        // fail. setTqSection later uses set only, which keeps this iterator valid and lets it see
        // the replaced first segment.
        pathIterator = pathSegments.iterator();

        // rebuild a uri, map path tokens on dictionaries
        Uri simplifiedUri = linkUri.buildUpon()
                .path(what)
                .build();

        // get navigation type
        type = sDlMatcher.match(simplifiedUri);
        // get correct section list
        setTqSection(pathSegments, pathIterator, type);

        // get correct item on its section
        tqItem = getTrovaQuiItemByPath(pathIterator);

        if (tqItem == null) {

            // generic search
            switch (type) {
                case 6: // event search
                    assert mTqItems != null;
                    qAddressString = mToken;
                    tqItem = mTqItems[0];
                    break;
                case UriMatcher.NO_MATCH:
                    return null;
                default: // free search
                    qAddressString = null;
                    // Free search re-reads the raw first segment as the search text below.
                    type = 7;
                    break;
            }

        } else {
            // An item was found, so mToken is the segment after it, the place.
            qAddressString = mToken;
            switch (type) {
                case 6:
                    break;
                default:
                    if (pathIterator.hasNext()) {
                        // A further segment is treated as a street and joined to the place, e.g.
                        // .../roma/via-po gives the full address of via po in Roma.
                        when = pathIterator.next();
                        qAddressString = GeoUtils.getFullAddress(mContext, qAddressString, MsiteUtils.decodeSitePath(when));
                    }
                    break;
            }
        }
        switch (type) {
            case 6: // event search
                // Dates start from the default interval, so a missing or bad date segment still
                // leaves a usable range.
                tqItem.resetDatesToInterval();
                // date interval
                if (pathIterator.hasNext()) {
                    when = MsiteUtils.decodeSitePath(pathIterator.next());
                    parseUriDates(tqItem, when);
                }

                // event name from path
                if (pathIterator.hasNext()) {
                    when = pathIterator.next();
                    // String.matches needs the whole segment to match, so only "page-" followed by
                    // digits is skipped as a page marker.
                    if (!when.matches("page-[0-9]+")) {
                        // A named event gets its own item copied from the first Eventi entry, with
                        // the name as both id and text and the parsed dates, searched with the
                        // extra true flag.
                        qAddressString = mToken;
                        when = MsiteUtils.decodeSitePath(when);
                        TrovaQuiItem itemByName = new TrovaQuiItem(mTqItems[0],
                                when,
                                when,
                                mTqItems[0].getOptionalColorRes(),
                                null);
                        itemByName.setIsEvent(true);
                        itemByName.setWhenFrom(tqItem.getWhenFrom());
                        itemByName.setWhenTo(tqItem.getWhenTo());
                        return new TrovaQuiSearch(itemByName, qAddressString, true);
                    }
                }

                break;
            case 7: // free search
                if (pathIterator.hasNext()) {
                    // After the failed lookup only the first segment was consumed, so the next one
                    // is the place: "pizzeria-italia", split earlier, gives what "pizzeria" and
                    // place "italia".
                    qAddressString = MsiteUtils.decodeSitePath(pathIterator.next());
                }
                tqItem = getTrovaQuiItemFreeSearch(what);
                break;
            default:
                break;
        }

        return new TrovaQuiSearch(tqItem, qAddressString);
    }

    private TrovaQuiItem getTrovaQuiItemFreeSearch(String what) {
        TrovaQuiItem tqItem;
        // The first "Ricerche Salvate" entry is reused with its text set to what, its id to
        // "(what)"+what, e.g. "(what)pizza", and its dates reset.
        tqItem = Constants.TQSECTION.get("Ricerche Salvate")[0];
        tqItem.setText(what);
        tqItem.setId(String.format("(what)%s", what));
        tqItem.resetDates();
        return tqItem;
    }

    /**
     * Picks the list getTrovaQuiItemByPath searches. For the fixed category codes the first
     * segment is replaced with an item id, so the lookup matches by id rather than by the site's
     * word.
     */
    private void setTqSection(ArrayList<String> pathSegments, Iterator<String> pathIterator, int type) {
        switch (type) {
            case 6: // event search
                // The iterator still sits on the first segment here, so this consumes "eventi"
                // itself; the next segment is then tried as an event category.
                if (pathIterator.hasNext()) {
                    // skip location
                    pathIterator.next();
                }
                mTqItems = Constants.TQSECTION.get("Eventi");
                break;
            case 8: // where to eat
                mTqItems = Constants.TQSECTION.get("Aziende e Servizi");
                pathSegments.set(0, "007585100@007590600@009152600");
                break;
            case 9: // open pharmacies
                TrovaQuiItem tqItem = Constants.getItemPharmacies();
                tqItem.resetDates();
                mTqItems = new TrovaQuiItem[]{tqItem};
                pathSegments.set(0, tqItem.getId());
                break;
            case 10: // post offices
                mTqItems = Constants.TQSECTION.get("Aziende e Servizi");
                pathSegments.set(0, "001931200");
                break;
            case 11: // shopping centres
                mTqItems = Constants.TQSECTION.get("Aziende e Servizi");
                pathSegments.set(0, "008635600");
                break;
            default:
                mTqItems = Constants.TQSECTION.get("Aziende e Servizi");
                break;
        }
    }

    /**
     * "ristoranti-italia" or "ristoranti+italia" becomes segments ["ristoranti","italia",...] and
     * returns "ristoranti"; other values pass through unchanged.
     */
    private String splitWhatAddress(ArrayList<String> pathSegments, String what) {
        if (what.matches(".*[-+]italia$")) { // split segments if present
            what = what.replaceAll("[-+]italia$", "").trim();
            pathSegments.set(0, what);
            pathSegments.add(1, "italia");
        }
        return what;
    }

    /**
     * Matches the next token by id or case-insensitive text. When more follows, that segment
     * becomes mToken; if it is a child key, the child replaces the item and the next segment, or
     * null, becomes mToken. A match with nothing after it sets mToken to null. Without a match,
     * mToken is the unmatched token.
     */
    private TrovaQuiItem getTrovaQuiItemByPath(Iterator<String> pathIterator) {
        TrovaQuiItem tqItem = null;
        if (pathIterator.hasNext()) {
            mToken = MsiteUtils.decodeSitePath(pathIterator.next());
            if (mTqItems != null) {
                for (TrovaQuiItem item : mTqItems) {
                    if (item.getId().equals(mToken) || item.getText().equalsIgnoreCase(mToken)) {
                        tqItem = item;
                        if (pathIterator.hasNext()) {
                            mToken = MsiteUtils.decodeSitePath(pathIterator.next());
                            if (item.hasChildren()) {
                                if (item.getChildren().containsKey(mToken)) {
                                    tqItem = item.getChildren().get(mToken);
                                    if (pathIterator.hasNext()) {
                                        mToken = MsiteUtils.decodeSitePath(pathIterator.next());
                                    } else {
                                        // Nothing follows the child, so there is no address token.
                                        mToken = null;
                                    }
                                    break;
                                }
                            }
                        } else {
                            mToken = null;
                            break;
                        }
                    }
                }
            }
        }
        return tqItem;
    }

    /**
     * Expects "from_to". Each half is tried in Italian long date form, then as dd-MM-yyyy (its "-"
     * already spaces, as decodeSitePath leaves it), and a failure resets the default interval.
     * Input without exactly two parts leaves the dates untouched.
     */
    private static void parseUriDates(TrovaQuiItem tqItem, String when) {
        String[] when_split = when.split("_");
        if (when_split.length == 2) {
            Date dateFrom, dateTo;
            DateFormat standardDate = DateFormat.getDateInstance(DateFormat.LONG, Locale.ITALY);
            try {
                dateFrom = standardDate.parse(when_split[0]);
                dateTo = standardDate.parse(when_split[1]);
                // Both halves are parsed before either is written, so a failure on the second half
                // leaves both dates untouched before the fallback.
                tqItem.getWhenFrom().setTime(dateFrom);
                tqItem.getWhenTo().setTime(dateTo);
            } catch (ParseException e) {
                try {
                    standardDate = new SimpleDateFormat("dd MM yyyy", Locale.ITALY);
                    dateFrom = standardDate.parse(when_split[0]);
                    dateTo = standardDate.parse(when_split[1]);
                    tqItem.getWhenFrom().setTime(dateFrom);
                    tqItem.getWhenTo().setTime(dateTo);
                } catch (ParseException e1) {
                    Ln.e(e1, "failed to parse deeplink dates");
                    tqItem.resetDatesToInterval();
                }
            }
        }
    }

    private void handleGMapsLink(Uri linkUri) {
        // With saddr or daddr present, a route is started from whichever is set; only daddr gives
        // a route with an open origin.
        String from = MsiteUtils.decodeSitePath(linkUri.getQueryParameter("saddr"));
        String to = MsiteUtils.decodeSitePath(linkUri.getQueryParameter("daddr"));
        String mapType = linkUri.getQueryParameter("t");
        String showTrafficLayer = linkUri.getQueryParameter("layer");
        String directionType = linkUri.getQueryParameter("dirflg");

        // more points ?
        if ((from != null) || (to != null)) {
            launchRouteSearch(new String[]{from, to}, googleDirFlgToTcRouteType(directionType));
        } else {

            String q = MsiteUtils.decodeSitePath(linkUri.getQueryParameter("q"));
            String near = MsiteUtils.decodeSitePath(linkUri.getQueryParameter("near"));
            String address;
            // near is preferred as the place unless q is a lat,lon pair, in which case q is the
            // address.
            if (!TextUtils.isEmpty(near) && !GeoUtils.isLatLon(q))
                address = near;
            else
                address = q;

            if (!TextUtils.isEmpty(address)) {

                if (!TextUtils.isEmpty(near)) {

                    // A non-empty near makes this a free search for q around near; the early
                    // return skips the layer update.
                    mDelegate.onDlTqSearch(new TrovaQuiSearch(this.getTrovaQuiItemFreeSearch(q), near));
                    return;

                } else {
                    // location breakdown single Location / Routing
                    // 3 scenarios: geo:lat,lon , routing, place name
                    if (GeoUtils.isLatLon(q) && directionType == null) {
                        mDelegate.onDlSinglePoint(q);
                    } else {
                        // routing request or single location search
                        this.parseDetectRoutingRequest(q);
                    }
                }
            }
        }

        // The layer list is reported even when empty, after any route or point call above.
        List<Integer> layerList = new ArrayList<>();
        if ("t".equalsIgnoreCase(showTrafficLayer)) {
            layerList.add(R.id.menu_livelli_traffico);
        }
        if ("k".equalsIgnoreCase(mapType) || "h".equalsIgnoreCase(mapType) || "p".equalsIgnoreCase(mapType)) {
            layerList.add(R.id.menu_livelli_satellite);
        }
        mDelegate.onDlMapLayerChange(layerList);
    }

    /**
     * Looks for a travel-mode word and for "from"/"to" words, all read as regexes from string
     * resources and matched case-insensitively. Walk, car and public transport are tried in that
     * order; the first found sets the type, is removed once and counts as one token. Each of
     * "from" and "to" adds one, and two tokens are needed for routing.
     */
    private void parseDetectRoutingRequest(String q) {

        String origQ = q;
        final String FIND_FROM = "(^|\\s+)"+mContext.getString(R.string.tc_address_dirreq_rex_from)+"(\\s+|$)";
        final String FIND_TO = "(^|\\s+)"+mContext.getString(R.string.tc_address_dirreq_rex_to)+"(\\s+|$)";
        final String REX_C = mContext.getString(R.string.tc_address_dirreq_rex_mode_car);
        final String REX_W = mContext.getString(R.string.tc_address_dirreq_rex_mode_walk);
        final String REX_PT = mContext.getString(R.string.tc_address_dirreq_rex_mode_pt);

        String directionType;
        int foundTokens = 0;

        if (q.matches("(?i).*" + REX_W + ".*")) {
            directionType = "p";
            q = q.replaceFirst("(?i)" + REX_W, "");
            foundTokens++;
        } else if (q.matches("(?i).*" + REX_C + ".*")) {
            directionType = "c";
            q = q.replaceFirst("(?i)" + REX_C, "");
            foundTokens++;
        } else if (q.matches("(?i).*" + REX_PT + ".*")) {
            directionType = "pt";
            q = q.replaceFirst("(?i)" + REX_PT, "");
            foundTokens++;
        } else {
            directionType = "c";
        }
        // FIND_FROM and FIND_TO need whitespace or a string end on each side, so they only count
        // as separate words.
        foundTokens += (q.matches("(?i).*"+FIND_FROM+".*") ? 1 : 0);
        foundTokens += (q.matches("(?i).*"+FIND_TO+".*") ? 1 : 0);

        if (foundTokens >= 2) {

            q = q.replaceFirst("(?i)" + FIND_TO, " !FINISH! ");
            q = q.replaceFirst("(?i)" + FIND_FROM, " !START! ");
            // "<to> B <from> A" becomes " !FINISH! B !START! A" and is reordered to " !START! A
            // !FINISH! B".
            q = q.replaceFirst("(?i) !FINISH! (.+) !START! (.+)$", " !START! $2 !FINISH! $1");
            // The START part is optional: "<walk> <to> B" gives a null source and destination B.
            // With no FINISH marker, e.g. mode plus "from" only, nothing matches and nothing is
            // reported.
            Pattern p = Pattern.compile("^.*?(( !START! (.+)))?( !FINISH! (.+))$", Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(q);
            if (m.matches()) {
                String src, dst;
                src = m.group(3);
                dst = m.group(5);
                mDelegate.onDlNavigation(new RouteModelState(src, dst, directionType), true);
            }

        } else {

            // Fewer than two tokens: the original, unmodified text is shown as one point.
            mDelegate.onDlSinglePoint(origQ);
        }
    }

}
