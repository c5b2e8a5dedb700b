/*
 * Builds request URLs for place search, events, holidays, weather, reverse geocoding, routing and
 * statistics, and runs them as HTTPTask objects that parse the response with a per-type marshaller
 * and report to an HTTPListener. Most requests go through addTask onto one single-thread executor,
 * so they run one at a time in the order queued. Bounced requests first wait on a Timer, and each
 * new bounced request drops the previous pending one. Images use a separate four-thread pool and a
 * 30-entry LRU map whose entries queue listeners until the download finishes. Statistics pings use
 * their own executor, and one shared instance is obtained through getInstance.
 */
package it.seat.network;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import it.seat.Constants;
import it.seat.android.opengl.map.model.LatLng;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.model.forecast.PGAriaRoot;
import it.seat.model.forecast.PGMeteoRoot;
import it.seat.model.lbs.LBSRoot;
import it.seat.model.ppg.PGDetail;
import it.seat.model.ppg.PGHolidays;
import it.seat.model.ppg.PPGPOIResult;
import it.seat.model.ppg.PPGRoot;
import it.seat.model.ppg.TCSeekRoot;
import it.seat.model.reverse.RevGeoData;
import it.seat.model.reverse.ReverseRoot;
import it.seat.model.route.Coord;
import it.seat.network.marshallers.IMarshaller;
import it.seat.network.marshallers.JsonMarshaller;
import it.seat.network.marshallers.StringMarshaller;
import it.seat.network.marshallers.TcSeekRootTypeAdapterFactory;
import it.seat.network.marshallers.XmlMarshaller;
import it.seat.network.task.HTTPTask;
import it.seat.network.task.ImageTask;
import it.seat.network.task.listener.HTTPListener;
import it.seat.network.task.listener.ImageListener;
import it.seat.utils.DateUtils;
import it.seat.utils.Ln;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NetworkService {

    // Instance field
    private static NetworkService _instance;

    private static final String TAG = NetworkService.class.getName();

    /**
     * Used for fromwhen, towhen and holiday dates. The static block sets its time zone, and the Z
     * in the pattern is a literal character, not a zone offset.
     */
    private static final SimpleDateFormat mFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    /**
     * Route dates. No time zone is set, so it formats in the device's default zone and writes no
     * zone suffix.
     */
    private static final SimpleDateFormat mFormatterRoute = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * Day-only date for event searches: eight digits for year, month and day with no separators.
     * Its pattern is also handed to the event JSON marshaller.
     */
    private static final SimpleDateFormat mFormatterTcSeek = new SimpleDateFormat("yyyyMMdd", Locale.ITALIAN);

    /**
     * Single thread: searches run one after another in submission order, and a slow request delays
     * the ones queued behind it.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Kept apart so statistics pings never wait behind search requests and are never cancelled
     * along with bounced ones.
     */
    private ExecutorService mStatisticExecutor = Executors.newSingleThreadExecutor();
    /**
     * Up to four image downloads run at once.
     */
    private ExecutorService mImageExecutor = Executors.newFixedThreadPool(4);

    /**
     * Holds at most the latest bounced request. addTask replaces it with a fresh Timer on each
     * bounced call, because a cancelled Timer cannot schedule again.
     */
    private Timer mTimer = new Timer();
    /**
     * Future of the last bounced task submitted to mExecutor. It is cancelled with interruption
     * when the next bounced task fires.
     */
    private Future<?> mFutureBounced;
    /**
     * Map view size in pixels, sent as xpix and ypix by addRoute; both are zero until setMapsize
     * is called.
     */
    private int mWidth, mHeight;

    /**
     * Posts callbacks to the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Access-ordered (third constructor argument true), so get moves an entry to the end and the
     * least recently used entry is the eldest. With the removal rule below, the map keeps at most
     * 30 URLs.
     */
    @SuppressWarnings("serial")
    private LinkedHashMap<String, QueuedImageListener> mImageCache = new LinkedHashMap<String, NetworkService.QueuedImageListener>(
            30, 0.75f, true) {

        @Override
        protected boolean removeEldestEntry(
                Map.Entry<String, QueuedImageListener> eldest) {
            // Called after each put, so a 31st entry evicts the least recently used one.
            return size() > 30; // "super" returns false
        }

        @Override
        public QueuedImageListener remove(Object key) {
            // The removed bitmap is not recycled: views it was handed to may still draw it.
            return super.remove(key);
        }

    };

    /**
     * Stands in for every caller waiting on one URL: ImageTask reports to it once, and it fans the
     * result out to each queued listener. After a success it keeps the bitmap so later callers are
     * served from it.
     */
    private class QueuedImageListener extends ImageListener {

        /**
         * Listeners waiting for the download; null once a result has been delivered.
         */
        private List<ImageListener> list;
        /**
         * Set only by a successful bitmap result. Non-null means later addListener calls are
         * answered at once.
         */
        private Bitmap bitmap;

        /**
         * Once a bitmap has arrived, the listener is called on the main thread with isCached true.
         * Until then it is queued and called when ImageTask reports.
         */
        public void addListener(final ImageListener listener) {
            if (bitmap != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        listener.onSuccess(bitmap, true);
                    }
                });
            } else {
                if (list == null) {
                    list = new ArrayList<ImageListener>();
                }
                list.add(listener);
            }
        }

        /**
         * Drops the queue after delivery. An entry with list == null and bitmap == null marks a
         * download that ended without a bitmap.
         */
        private void clearQueue() {
            list.clear();
            list = null;
        }

        @Override
        public void onSuccess(Bitmap image, boolean isCached) {
            // Stored before notifying so the entry can serve later callers from memory.
            bitmap = image;
            for (ImageListener il : list) {
                il.onSuccess(image, isCached);
            }
            clearQueue();
        }

        @Override
        public void onSuccess(Uri _uri) {
            // A Uri result does not set bitmap, so this URL is downloaded again on its next
            // request.
            for (ImageListener il : list) {
                il.onSuccess(_uri);
            }
            clearQueue();
        }

        @Override
        public void onException(Exception e) {
            for (ImageListener il : list) {
                il.onException(e);
            }
            clearQueue();
        }

        @Override
        public void onHttpError(int statusCode) {
            for (ImageListener il : list) {
                il.onHttpError(statusCode);
            }
            clearQueue();
        }

        @Override
        public void onInterrupted() {
            for (ImageListener il : list) {
                il.onInterrupted();
            }
            clearQueue();
        }
    }

    /**
     * One marshaller per response type, reused across requests: XML for the search, holiday,
     * weather, reverse and detail services, and JSON for events.
     */
    private final IMarshaller<LBSRoot> mLbsMarshaller = new XmlMarshaller<LBSRoot>(LBSRoot.class);
    private final IMarshaller<PPGRoot> mPpgMarshaller = new XmlMarshaller<PPGRoot>(PPGRoot.class);
    private final IMarshaller<TCSeekRoot> mTcSeekMarshaller = new JsonMarshaller<TCSeekRoot>(TCSeekRoot.class,
            mFormatterTcSeek.toPattern(), new TcSeekRootTypeAdapterFactory());
    private final IMarshaller<PGHolidays> mPgHolidaysMarshaller = new XmlMarshaller<PGHolidays>(PGHolidays.class);
    private final IMarshaller<PGAriaRoot> mPgAreaMarshaller = new XmlMarshaller<PGAriaRoot>(PGAriaRoot.class);
    private final IMarshaller<PGMeteoRoot> mPgMeteoMarshaller = new XmlMarshaller<PGMeteoRoot>(PGMeteoRoot.class);
    private final IMarshaller<ReverseRoot> mReverseMarshaller = new XmlMarshaller<ReverseRoot>(ReverseRoot.class);
    private final IMarshaller<PGDetail> mPgDetailMarshaller = new XmlMarshaller<PGDetail>(PGDetail.class);

    /**
     * Returns the body as text; used for routes and statistics.
     */
    private final IMarshaller<String> mStatMarshaller = new StringMarshaller();

    static {
        // Runs once at class load, before any request formats a date.
        mFormatter.setTimeZone(TimeZone.getTimeZone("Z"));
    }

    /**
     * Lazily creates the shared instance on the first call.
     */
    public static NetworkService getInstance() {
        if (_instance == null) {
            _instance = new NetworkService();
        }
        return _instance;
    }

    /**
     * Location autocomplete. The key is URL-encoded, fixed topotipo -1 and nresout 10 are added,
     * and the request runs at once.
     */
    public void addLBSKey(String key, HTTPListener<LBSRoot> listener) {
        String search = String.format("http://geo.directory-maps.example/lbs?st=it&dv=%s", Uri.encode(key));
        search += String.format("&topotipo=%d&nresout=%d&sito=appAndroid", -1, 10);
        addTask(new HTTPTask<LBSRoot>(mLbsMarshaller, search, listener), false);
    }

    /**
     * Searches a map box given by its longitude/latitude corners. It is always bounced with the
     * given delay, so a burst of calls sends only the last box. Locale.US keeps the decimal
     * separator a dot.
     */
    public void addPGBound(LatLng southwest, LatLng northeast, TrovaQuiItem categoryItem, int delay,
            HTTPListener<PPGRoot> listener, boolean byGridResult) {
        String search = String.format(Locale.US,
                "https://m.directory-search.example/searchpg?apikey=YOUR_API_KEY&&xmin=%f&ymin=%f&xmax=%f&ymax=%f",
                southwest.longitude, southwest.latitude, northeast.longitude, northeast.latitude, 0);
        // groupby is sent with an empty value when grid grouping is off.
        search += String.format("&groupby=%s", byGridResult ? "grid" : "");
        search += String.format("&categories=%s&client=tcmobile&version=1.0&sortby=%s&device=android",
                replaceParamCategory(categoryItem.getId()), Constants.DEFAULT_SORTBY_VALUE);

        // Appends date filters only if the item has dates.
        search += prepareFromToWhenParam(categoryItem);
        addTask(new HTTPTask<PPGRoot>(mPpgMarshaller, search, listener, 5000, 7000), delay);
    }

    /**
     * The same search around one point, sent at once rather than bounced. pagesize is added only
     * when positive.
     */
    public void addPGGeo(LatLng currPtn, TrovaQuiItem categoryItem, int pagesize, HTTPListener<PPGRoot> listener,
            boolean byGridResult) {

        String search = String.format(Locale.US,
                "https://m.directory-search.example/searchpg?apikey=YOUR_API_KEY&lon=%f&lat=%f&groupby=%s",
                currPtn.longitude, currPtn.latitude, byGridResult ? "grid" : "");
        search += String.format("&categories=%s&client=tcmobile&version=1.0&sortby=%s&device=android",
                replaceParamCategory(categoryItem.getId()), Constants.DEFAULT_SORTBY_VALUE);
        if (pagesize > 0)
            search += String.format("&pagesize=%d", pagesize);

        search += prepareFromToWhenParam(categoryItem);
        addTask(new HTTPTask<PPGRoot>(mPpgMarshaller, search, listener, 5000, 7000), false);
    }

    /**
     * Builds the optional fromwhen/towhen query part. It returns an empty string when the item has
     * no start date, and adds towhen only when both ends are set.
     */
    private String prepareFromToWhenParam(TrovaQuiItem categoryItem) {
        String fromWhen = "";
        // removeTime is given the item's own start Calendar, and only when both ends are set.
        if (categoryItem.getWhenFrom() != null && categoryItem.getWhenTo() != null) {
            DateUtils.removeTime(categoryItem.getWhenFrom());
        }
        if (categoryItem.getWhenFrom() != null) {
            fromWhen += "&"
                    + String.format("fromwhen=%s",
                            Uri.encode(mFormatter.format(categoryItem.getWhenFrom().getTimeInMillis())));
        }
        if (categoryItem.getWhenTo() != null && categoryItem.getWhenFrom() != null) {
            // towhen is the end date's day, forced to 23:59:59 on a copy, so the item's dates are
            // left as they are.
            Calendar toWhen = (Calendar) categoryItem.getWhenTo().clone();
            toWhen.set(Calendar.HOUR_OF_DAY, 23);
            toWhen.set(Calendar.MINUTE, 59);
            toWhen.set(Calendar.SECOND, 59);
            fromWhen += "&"
                    + String.format("towhen=%s", Uri.encode(mFormatter.format(toWhen.getTimeInMillis())));
        }
        return fromWhen;
    }

    /**
     * Splits a category id at the literal marker (what): the part before it becomes categories and
     * the part after it a separate what parameter, e.g. restaurants(what)pizza gives
     * restaurants&what=pizza. Text after a second marker is dropped. A trailing marker with
     * nothing after it adds no what, because split removes trailing empty strings.
     */
    private String replaceParamCategory(String category) {

        String[] tmp = category.split("\\(what\\)");
        String paramCategory = Uri.encode(tmp[0]);

        if (tmp.length > 1) {
            paramCategory = Uri.encode(tmp[0]) + String.format("&what=%s", Uri.encode(tmp[1]));
        }

        return paramCategory;

    }

    /**
     * Public holidays between two days. resetDates changes the caller's Calendars in place.
     */
    public void addHolidays(Calendar fromWhen, Calendar toWhen, HTTPListener<PGHolidays> listener) {
        resetDates(fromWhen, toWhen);

        String search = String.format(Locale.US,
                "https://m.directory-search.example/searchdates?apikey=YOUR_API_KEY&");
        // Formatted with mFormatter, so the widened bounds are written in that formatter's zone.
        search += String.format("&filterby=holiday&fromwhen=%s&towhen=%s", mFormatter.format(fromWhen.getTimeInMillis()),
                mFormatter.format(toWhen.getTimeInMillis()));

        addTask(new HTTPTask<PGHolidays>(mPgHolidaysMarshaller, search, listener, 5000, 7000), false);
    }

    /**
     * Event search by named place (city, province, region), with sf fixed at 0 and no pagesize.
     */
    public void addMDREvents(RevGeoData where, String event, Calendar fromWhen, Calendar toWhen, String lang,
            HTTPListener<TCSeekRoot> listener) {

        resetDates(fromWhen, toWhen);

        String search = String
                        .format(Locale.US,
                                "https://www.city-events.example/tcseek?type=%d&nchampions=0&lchampions=%d&flagnationalchampionspercat=1&format=javascript&where=%s&prov=%s&regione=%s&sf=%d",
                                5, 12,
                                Uri.encode(where.getCity()), Uri.encode(where.getProvince()),
                                Uri.encode(where.getRegione()), 0);
        search += String.format("&l=%s", lang);
        search += String.format("&from=%s&to=%s&client=tcmobile&version=1.0&sortby=%s&device=android",
                mFormatterTcSeek.format(fromWhen.getTimeInMillis()),
                mFormatterTcSeek.format(toWhen.getTimeInMillis()), Constants.DEFAULT_SORTBY_VALUE);
        // Here the event text goes in qs, whereas the other overloads send it as cat.
        search += String.format("&qs=%s", Uri.encode(event));

        addTask(new HTTPTask<TCSeekRoot>(mTcSeekMarshaller, search, listener, 5000, 7000), false);
    }

    /**
     * Event search in a map box, bounced with the given delay. offsetPage goes in sf, and sortBy
     * is written with its toString.
     */
    public void addMDREvents(LatLng southwest, LatLng northeast, String event, Calendar fromWhen, Calendar toWhen,
            int delay, HTTPListener<TCSeekRoot> listener, boolean byGridResult, int offsetPage, String lang,
            Constants.SortByValues sortBy) {

        resetDates(fromWhen, toWhen);

        String search = String
                        .format(Locale.US,
                                "https://www.city-events.example/tcseek?type=%d&nchampions=0&lchampions=%d&flagnationalchampionspercat=1&format=javascript&xmin=%f&ymin=%f&xmax=%f&ymax=%f&sf=%d",
                                6, 12,
                                southwest.longitude, southwest.latitude, northeast.longitude, northeast.latitude,
                                offsetPage);
        search += String.format("&groupGrid=%d", byGridResult ? 1 : 0);
        search += String.format("&l=%s", lang);
        search += String.format("&cat=%s", Uri.encode(event));

        search += String.format("&from=%s&to=%s&client=tcmobile&version=1.0&sortby=%s&device=android",
                mFormatterTcSeek.format(fromWhen.getTimeInMillis()),
                mFormatterTcSeek.format(toWhen.getTimeInMillis()), sortBy);
        addTask(new HTTPTask<TCSeekRoot>(mTcSeekMarshaller, search, listener, 5000, 7000), delay);
    }

    /**
     * Event search near a point, done in two steps: reverse geocode the point, then on success run
     * the place-name search with offset 0 and the default sort. The listener's result therefore
     * arrives only after two requests have run on mExecutor.
     */
    public void addMDREvents(LatLng currPtn, String event, Calendar fromWhen, Calendar toWhen, int pagesize,
            HTTPListener<TCSeekRoot> listener, String lang, boolean byGridResult /* DO NOTHING */) {

        resetDates(fromWhen, toWhen);

        HTTPListener<ReverseRoot> reverseRootHTTPListener = new HTTPListener<ReverseRoot>() {

            @Override
            public void onSuccess(ReverseRoot response) {
                super.onSuccess(response);

                // Without a main place the failure goes through onException, which forwards it to
                // the caller's listener.
                RevGeoData revGeoData = response.getMainRevGeoData();

                if (revGeoData != null) {
                    addMDREvents(revGeoData, event, fromWhen, toWhen, pagesize,
                            listener, byGridResult, 0, lang, Constants.DEFAULT_SORTBY_VALUE);
                } else {
                    onException(new Exception("REVERSE NOT FOUND"));
                }
            }

            // Errors from the reverse lookup are passed on, so the caller sees a single outcome
            // for both steps.
            @Override
            public void onException(Exception e) {
                super.onException(e);
                if (listener != null)
                    listener.onException(e);
            }

            @Override
            public void onHttpError(int statusCode) {
                super.onHttpError(statusCode);
                if (listener != null)
                    listener.onHttpError(statusCode);
            }

            @Override
            public void onInterrupted() {
                super.onInterrupted();
                if (listener != null)
                    listener.onInterrupted();
            }

        };
        addReverse(currPtn.longitude, currPtn.latitude, reverseRootHTTPListener);

    }

    /**
     * Place-name event search with paging. Dates are formatted as days only, so their time of day
     * does not affect the URL. pagesize is added only when positive.
     */
    public void addMDREvents(RevGeoData revGeoData, String event, Calendar fromWhen, Calendar toWhen,
            int pagesize, HTTPListener<TCSeekRoot> listener, boolean byGridResult /* DO NOTHING */,
            int offsetPage, String lang, Constants.SortByValues sortBy) {

        String search = String
                        .format(Locale.US,
                                "https://www.city-events.example/tcseek?type=%d&nchampions=0&lchampions=%d&flagnationalchampionspercat=1&format=javascript&where=%s&prov=%s&regione=%s&sf=%d",
                                5, 12,
                                Uri.encode(revGeoData.getCity()), Uri.encode(revGeoData.getProvince()),
                                Uri.encode(revGeoData.getRegione()), offsetPage);
        search += String.format("&cat=%s", Uri.encode(event));
        search += String.format("&l=%s", lang);
        search += String.format("&from=%s&to=%s&client=tcmobile&version=1.0&sortby=%s&device=android",
                mFormatterTcSeek.format(fromWhen.getTimeInMillis()),
                mFormatterTcSeek.format(toWhen.getTimeInMillis()), sortBy);
        if (pagesize > 0)
            search += String.format("&pagesize=%d", pagesize);
        addTask(new HTTPTask<TCSeekRoot>(mTcSeekMarshaller, search, listener, 5000, 7000), false);

    }

    /**
     * Details of one result by id. Date filters from the search item are added when one is given.
     */
    public void addPgDetail(TrovaQuiItem tqSearchCategory, PPGPOIResult poiResult, HTTPListener<PGDetail> listener) {

        String search = String.format("https://m.directory-search.example/detailpg?apikey=YOUR_API_KEY&id=%s",
                Uri.encode(poiResult.getId()));

        if (tqSearchCategory != null)
            search += prepareFromToWhenParam(tqSearchCategory);

        addTask(new HTTPTask<PGDetail>(mPgDetailMarshaller, search, listener), false);
    }

    /**
     * Business search by free text and place. Both are encoded; page and pagesize are passed as
     * given.
     */
    public void addPGSearchCompany(String what, String where, int pagesize, int page, HTTPListener<PPGRoot> listener) {

        String search = String.format(Locale.US,
                        "https://m.directory-search.example/searchpg?apikey=YOUR_API_KEY&&client=tcmobile&version=1.0&sortby=%s&device=android",
                        Constants.DEFAULT_SORTBY_VALUE);
        search += String.format(Locale.US, "&what=%s&where=%s&pagesize=%d&page=%d", Uri.encode(what),
                Uri.encode(where), pagesize, page);

        addTask(new HTTPTask<PPGRoot>(mPpgMarshaller, search, listener), false);
    }

    /**
     * People search, parsed by the same PPGRoot marshaller as the business search.
     */
    public void addPBSearchPerson(String who, String where, int pagesize, int page, HTTPListener<PPGRoot> listener) {

        String search = String
                        .format(Locale.US,
                                "https://m.directory-search.example/searchpb?apikey=YOUR_API_KEY&type=people&client=tcmobile&version=1.0&sortby=%s&device=android",
                                Constants.DEFAULT_SORTBY_VALUE);
        search += String.format(Locale.US, "&what=%s&where=%s&pagesize=%d&page=%d", Uri.encode(who),
                Uri.encode(where), pagesize, page);

        addTask(new HTTPTask<PPGRoot>(mPpgMarshaller, search, listener), false);
    }

    /**
     * Weather for a box, with the map zoom shifted by 4 for the service, e.g. zoom 10 sends z=14.
     * Bounced with the default 1000 ms delay.
     */
    public void addForecast(Coord min, Coord max, int zoom, int daysNum, HTTPListener<PGMeteoRoot> listener) {

        String search = String.format(Locale.US,
                "http://meteo.weather-data.example/WS-3BMeteo/forecast?x1=%f&y1=%f&x2=%f&y2=%f&z=%d&days=%d",
                min.getLon(), min.getLat(), max.getLon(), max.getLat(), zoom + 4, daysNum);

        addTask(new HTTPTask<PGMeteoRoot>(mPgMeteoMarshaller, search, listener, 5000, 7000), true);

    }

    public void addReverse(double lng, double lat, HTTPListener<ReverseRoot> listener) {

        // Coordinates are narrowed to float before being formatted with six decimals.
        String search = String.format(Locale.US, "http://geo.directory-maps.example/reverse?x=%f&y=%f",
                (float) lng, (float) lat);

        addTask(new HTTPTask<ReverseRoot>(mReverseMarshaller, search, listener), false);
    }

    /**
     * Route between two points, with the response kept as the raw JSON string. mdf always lists
     * the fixed items followed by the caller's mdf, and date is the current time.
     */
    public void addRoute(Coord from, Coord to, String routeType, String pathType, String mdf,
            HTTPListener<String> listener) {
        String search = String
                        .format(Locale.US,
                                "http://mdr-routing.directory-maps.example/route_px?sito=android&mode=hod&format=json&vpt=ll&pfr=100&alt=0&lx=%f&ly=%f&ex=%f&ey=%f&rt=%s&pt=%s&mdf=wp,sd,ss,lc,meta,%s&xpix=%d&ypix=%d&date=%s",
                                from.getLon(), from.getLat(),
                                to.getLon(), to.getLat(), routeType, pathType, mdf, mWidth, mHeight,
                                mFormatterRoute.format(Calendar.getInstance().getTimeInMillis()));

        addTask(new HTTPTask<String>(mStatMarshaller, search, listener), false);
    }

    /**
     * Fire-and-forget: the listener overrides nothing, so the response is ignored. params is
     * appended as given, so it must already be an encoded query string.
     */
    public void addShinyStatisticRequest(String params) {

        HTTPListener<String> listener = new HTTPListener<String>() {};

        mStatisticExecutor.execute(new HTTPTask<String>(mStatMarshaller,
                "http://ssmobile.directory-maps.example/cgi-bin/tcmob.cgi?" + params, listener));
    }

    public synchronized void addImage(String url, ImageListener listener) {
        // Only http(s) URLs are downloaded and cached. Anything else is treated as a local URI and
        // handed back on the main thread without caching. The method is synchronized because the
        // map is not thread-safe. An entry with neither a bitmap nor waiting listeners is a failed
        // download, which is started again.
        QueuedImageListener cached = mImageCache.get(url);
        // Starts a new download when the URL is unseen or its last attempt failed. The listener is
        // queued before the task starts, so a fast result cannot miss it.
        if ((cached == null || cached.bitmap == null && cached.list == null) && url.startsWith("http")) {
            QueuedImageListener queued = new QueuedImageListener();
            queued.addListener(listener);
            mImageCache.put(url, queued);
            mImageExecutor.execute(new ImageTask(url, queued));
        } else if (url.startsWith("http")) {
            mImageCache.get(url).addListener(listener);
        } else {
            // Posted rather than called directly, so the listener runs on the main thread after
            // addImage returns.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    listener.onSuccess(Uri.parse(url));
                }
            });
        }
    }

    /**
     * The default bounce delay is 1000 ms.
     */
    private <T extends Runnable> void addTask(T task, boolean bounce) {
        addTask(task, bounce, 1000);
    }

    /**
     * Passing a delay always means the task is bounced.
     */
    private <T extends Runnable> void addTask(T task, int delay) {
        addTask(task, true, delay);
    }

    /**
     * Bounced tasks wait delay ms on a fresh Timer, and a newer bounced call cancels the older one
     * before it fires, so a quick burst sends only the last request. Non-bounced tasks go straight
     * to mExecutor. Synchronized so the Timer swap and the mElapsedTimer updates do not
     * interleave.
     */
    private synchronized <T extends Runnable> void addTask(final T task, boolean bounce, int delay) {

        if (bounce) {
            if (mTimer != null) {
                // Discards any scheduled bounced task that has not fired yet; purge then removes
                // it from the queue.
                mTimer.cancel();
                mTimer.purge();
                mTimer = new Timer();
            }

            if (mElapsedTimer.get(delay) != null) {
                // For delays above 1000 ms the task runs at once, instead of on the timer below, if
                // the SECOND field of the elapsed time reaches delay / 1000. For example, delay
                // 2000 needs sec >= 2. A delay of exactly 1000 never takes this path.
                if (delay > 1000) {
                    // Example: a last run stamped 2500 ms ago gives a diff whose SECOND field is
                    // 2, which is enough for delay 2000.
                    long diff = Calendar.getInstance().getTimeInMillis() - mElapsedTimer.get(delay).getTimeInMillis();
                    Calendar ctmp = Calendar.getInstance();
                    ctmp.setTimeInMillis(diff);
                    int sec = ctmp.get(Calendar.SECOND);
                    Ln.d("bounced request second delay %d", sec);
                    if (sec >= delay / 1000) {
                        mExecutor.execute(task);
                        // Only immediate runs and the first bounced call for a delay stamp the
                        // time; runs fired by the timer do not.
                        mElapsedTimer.put(delay, Calendar.getInstance());
                        return;
                    }
                }
            } else {
                // First bounced call with this delay: stamp it and go on to schedule normally.
                mElapsedTimer.put(delay, Calendar.getInstance());
            }

            TimerTask bouncedTask = new TimerTask() {
                public void run() {
                    // Cancelling with interruption stops the previous bounced request if it is
                    // still queued or running, so only the latest one stays on the executor.
                    if (mFutureBounced != null) {
                        mFutureBounced.cancel(true);
                    }
                    mFutureBounced = mExecutor.submit(task);
                }
            };

            Ln.d("bounced request delay %d", delay);
            mTimer.schedule(bouncedTask, delay);

        } else {
            // Runs after all previously queued tasks.
            mExecutor.execute(task);
        }
    }

    /**
     * Permanent saved elapsed time to avoid duplicate request
     */
    private SparseArray<Calendar> mElapsedTimer = new SparseArray<Calendar>();

    /**
     * Must be called before addRoute, or xpix and ypix are sent as zero.
     */
    public void setMapsize(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;

    }

    /**
     * Widens the range to whole days in place: fromWhen becomes 00:00:00 and toWhen 23:59:59, e.g.
     * 14:30 becomes 00:00:00 the same day. Milliseconds are left unchanged, and the caller's
     * Calendars stay modified after the call.
     */
    private static void resetDates(Calendar fromWhen, Calendar toWhen) {
        // reset date
        fromWhen.set(Calendar.HOUR_OF_DAY, 0);
        fromWhen.set(Calendar.MINUTE, 0);
        fromWhen.set(Calendar.SECOND, 0);
        toWhen.set(Calendar.HOUR_OF_DAY, 23);
        toWhen.set(Calendar.MINUTE, 59);
        toWhen.set(Calendar.SECOND, 59);
    }
}
