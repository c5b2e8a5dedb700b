// Local stand-in for the app's remote services: HTTP on
// 127.0.0.1:80 and HTTPS on :443 for every host the app names, each reply computed from the request
// over the data of Places. Usage: java LocalServices <data dir> <work dir with server.p12>
import com.sun.net.httpserver.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.ToDoubleFunction;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Routes each request by its path alone, whatever host it names; the host only decides the image
 * and page fallbacks at the end of answer. So one local process stands in for all the separate
 * remote services the app reaches by name.
 */
public class LocalServices implements HttpHandler {
    static final ZoneId ROME = ZoneId.of("Europe/Rome");
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter YMD = DateTimeFormatter.ofPattern("yyyyMMdd");
    static final String[] SKY = { "", "Sereno", "Poco nuvoloso", "Parzialmente nuvoloso", "Nuvoloso", "Coperto",
            "Pioviggine", "Pioggia debole", "Pioggia", "Pioggia forte", "Temporale", "Neve debole", "Neve", "Nebbia",
            "Foschia", "Rovesci", "Grandine", "Nevischio", "Variabile" };
    static final String[] WIND = { "N", "NE", "E", "SE", "S", "SO", "O", "NO", "V" };
    static final String[] PARTS = { "Notte", "7-13", "13-19", "19-1" };

    final Places data;
    final Path stats;
    final Map<String, byte[]> images = new ConcurrentHashMap<>();

    LocalServices(Places data, Path stats) {
        this.data = data;
        this.stats = stats;
    }

    public static void main(String[] args) throws Exception {
        Path work = Paths.get(args[1]);
        LocalServices handler = new LocalServices(new Places(Paths.get(args[0])), work.resolve("stats.log"));
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(work.resolve("server.p12"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[] { HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 64), https }) {
            s.createContext("/", handler);
            s.setExecutor(Executors.newFixedThreadPool(4));
            s.start();
        }
        Files.write(work.resolve("server.pid"), String.valueOf(ProcessHandle.current().pid()).getBytes());
        System.out.println("listening on 127.0.0.1:80 and 127.0.0.1:443");
    }

    @Override
    public void handle(HttpExchange ex) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase();
        String path = ex.getRequestURI().getRawPath(), raw = ex.getRequestURI().getRawQuery();
        Object[] r; // {status, content type, body}
        try {
            r = answer(host, path, query(raw), raw);
        } catch (Exception e) {
            e.printStackTrace();
            r = new Object[] { 500, "text/plain", String.valueOf(e) };
        }
        System.out.println(Instant.now() + " " + host + path + (raw == null ? "" : "?" + raw) + " -> " + r[0]);
        String head = r[1].equals("text/xml; charset=utf-8") ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" : "";
        byte[] body = r[2] instanceof byte[] ? (byte[]) r[2] : (head + r[2]).getBytes(StandardCharsets.UTF_8);
        try (OutputStream out = ex.getResponseBody()) {
            ex.getResponseHeaders().set("Content-Type", (String) r[1]);
            ex.sendResponseHeaders((Integer) r[0], body.length == 0 ? -1 : body.length);
            out.write(body);
        } catch (IOException aborted) {
            // the app gave up on the request (bounced searches)
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            q.put(i < 0 ? pair : pair.substring(0, i), v.equals("null") ? "" : v); // Uri.encode(null) = "null"
        }
        return q;
    }

    Object[] answer(String host, String path, Map<String, String> q, String raw) throws Exception {
        String xml = "text/xml; charset=utf-8", json = "application/json; charset=utf-8";
        Object[] notFound = { 404, "text/plain", "not found" };
        switch (path) {
            case "/lbs":
                return new Object[] { 200, xml, lbs(q) };
            case "/reverse": {
                Places.Hit h = data.reverse(num(q, "y", 0), num(q, "x", 0));
                return h == null ? notFound : new Object[] { 200, xml, "<RevGeo_Out>"
                        + "<RevGeo_Choice><RevGeoData>" + geo(h) + el("cod_regione", h.town.codReg) + "</RevGeoData></RevGeo_Choice></RevGeo_Out>" };
            }
            case "/searchpg":
            case "/searchpb":
                return new Object[] { 200, xml, search(path.equals("/searchpb"), q) };
            case "/searchdates":
                return new Object[] { 200, xml, holidays(q) };
            case "/detailpg": {
                String d = detail(q);
                return d == null ? notFound : new Object[] { 200, xml, d };
            }
            case "/tcseek":
                return new Object[] { 200, json, tcseek(q) };
            case "/WS-3BMeteo/forecast":
                return new Object[] { 200, xml, forecast(q) };
            case "/route_px":
                return new Object[] { 200, json, route(q) };
            case "/cgi-bin/tcmob.cgi":
                synchronized (this) {
                    Files.write(stats, ((raw == null ? "" : raw) + "\n").getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                return new Object[] { 200, "text/plain", "" };
            case "/staticmap.php":
                return new Object[] { 200, "image/png", png(path + raw, (int) num(q, "xpix", 550), (int) num(q, "ypix", 450), true) };
            default:
        }
        if (host.startsWith("img.") || path.matches("(?i).*\\.(png|jpe?g|gif)")) {
            boolean photo = path.contains("/eventi/");
            return new Object[] { 200, "image/png", png(path, photo ? 240 : 48, photo ? 180 : 48, photo) };
        }
        return host.startsWith("www.") || host.startsWith("m.") || host.equals("brand.example")
                ? new Object[] { 200, "text/html; charset=utf-8", page(path) } : notFound;
    }

    // ---- helpers ----

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String el(String name, Object value) {
        return value == null ? "" : "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    static String f6(double d) {
        return String.format(Locale.US, "%.6f", d);
    }

    static String js(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return b.append('"').toString();
    }

    static double num(Map<String, String> q, String k, double def) {
        try {
            return Double.parseDouble(q.get(k));
        } catch (Exception e) {
            return def;
        }
    }

    static boolean has(Map<String, String> q, String k) {
        return q.get(k) != null && !q.get(k).trim().isEmpty();
    }

    /** Category ids joined by '@', lower-cased. */
    static Set<String> tokens(String s) {
        Set<String> set = new HashSet<>();
        for (String t : (s == null ? "" : s).split("@")) {
            if (!t.trim().isEmpty()) {
                set.add(t.trim().toLowerCase());
            }
        }
        return set;
    }

    /** A UTC "yyyy-MM-dd'T'HH:mm:ss'Z'" parameter as Rome time. */
    static ZonedDateTime instant(String s) {
        return s == null || s.isEmpty() ? null : ZonedDateTime.parse(s, UTC).withZoneSameInstant(ROME);
    }

    /** Is {lat, lon} inside the xmin..ymax box of the request? */
    static boolean inBox(Map<String, String> q, double lat, double lon) {
        return lon >= num(q, "xmin", 0) && lon <= num(q, "xmax", 0) && lat >= num(q, "ymin", 0) && lat <= num(q, "ymax", 0);
    }

    static double[] boxCenter(Map<String, String> q) {
        return new double[] { (num(q, "ymin", 0) + num(q, "ymax", 0)) / 2, (num(q, "xmin", 0) + num(q, "xmax", 0)) / 2 };
    }

    static <T> void sortBy(List<T> list, double[] ref, ToDoubleFunction<T> lat, ToDoubleFunction<T> lon) {
        list.sort(Comparator.comparingDouble(x -> Places.dist(ref[0], ref[1], lat.applyAsDouble(x), lon.applyAsDouble(x))));
    }

    /** The GeoLocation elements of a hit. */
    static String geo(Places.Hit h) {
        Places.Street s = h.street;
        return el("ics", f6(h.lon)) + el("ipsilon", f6(h.lat)) + (s == null ? "" : el("dug", s.dug.toUpperCase())
                + el("topo", s.name.toUpperCase()) + el("toponimo", s.topo()) + el("civico", h.num > 0 ? h.num : null))
                + el("com", h.town.comune().name) + el("fraz", h.town.parent != null ? h.town.name : null)
                + el("prov", h.town.prov) + el("reg", h.town.reg);
    }

    // ---- /lbs ----

    String lbs(Map<String, String> q) {
        double[] loc = has(q, "loclat") ? new double[] { num(q, "loclat", 0), num(q, "loclon", 0) } : null;
        Places.Geo g = data.geocode(q.get("dv"), (int) num(q, "nresout", 10), loc);
        StringBuilder s = new StringBuilder("<Addr_MapOut_U>" + el("outcod", g.outcod)
                + el("level_coord", g.level));
        if (g.center != null) {
            double[] b = Places.bound(g.center);
            s.append("<Addr_Center>").append(geo(g.center)).append(String.format(Locale.US, "<bound xmin=\"%.6f\" ymin=\"%.6f\" "
                    + "xmax=\"%.6f\" ymax=\"%.6f\"><xmin>%1$.6f</xmin><ymin>%2$.6f</ymin><xmax>%3$.6f</xmax><ymax>%4$.6f</ymax></bound>",
                    b[0], b[1], b[2], b[3])).append("</Addr_Center>");
        }
        if (g.choices != null) {
            s.append("<Addr_Choice>");
            g.choices.forEach(h -> s.append("<geoLocation>").append(geo(h)).append("</geoLocation>"));
            s.append("</Addr_Choice>");
        }
        return s.append("</Addr_MapOut_U>").toString();
    }

    // ---- /searchpg, /searchpb ----

    /** By box, by point (nearest first, any distance) or by what/where text; paged. */
    String search(boolean people, Map<String, String> q) {
        boolean box = has(q, "xmin"), none = false;
        double[] ref = null;
        Places.Town comune = null;
        if (box) {
            ref = boxCenter(q);
        } else if (has(q, "lat") && has(q, "lon")) {
            ref = new double[] { num(q, "lat", 0), num(q, "lon", 0) };
        } else if (has(q, "where")) {
            Places.Geo g = data.geocode(q.get("where"), 10, null);
            none = g.center == null;
            ref = none ? null : new double[] { g.center.lat, g.center.lon };
            comune = none || Places.LATLON.matcher(q.get("where")).matches() ? null : g.center.town.comune();
        }
        Set<String> cats = tokens(q.get("categories"));
        ZonedDateTime from = instant(q.get("fromwhen"));
        List<Places.Entry> list = new ArrayList<>();
        for (Places.Entry e : data.entries) {
            String words = e.name + (e.person ? "" : " " + data.categories.get(e.code)[1]);
            if (!none && e.person == people && (cats.isEmpty() || cats.contains(e.code))
                    && (!has(q, "what") || Places.matches(q.get("what"), words))
                    && (comune == null || e.at.town.comune() == comune) && (!box || inBox(q, e.at.lat, e.at.lon))
                    && (from == null || people || (has(q, "towhen") ? Places.openOn(e, from.toLocalDate())
                            : Places.openAt(e, from.toLocalDateTime())))) {
                list.add(e);
            }
        }
        if (ref != null && !"alpha".equals(q.get("sortby"))) {
            sortBy(list, ref, e -> e.at.lat, e -> e.at.lon);
        } else {
            list.sort(Comparator.comparing(e -> e.name));
        }
        int size = box ? 100 : (int) num(q, "pagesize", 10), page = Math.max(1, (int) num(q, "page", 1));
        double[] c = ref != null ? ref : list.isEmpty() ? new double[] { 41.8933, 12.4829 }
                : new double[] { list.get(0).at.lat, list.get(0).at.lon };
        StringBuilder s = new StringBuilder("<response>" + el("max_results", list.size())
                + el("longitude", f6(c[1])) + el("latitude", f6(c[0])) + "<results>");
        for (Places.Entry e : list.subList(Math.min(list.size(), (page - 1) * size), Math.min(list.size(), page * size))) {
            String url = "https://m.directory-search.example/scheda/" + e.id;
            s.append("<result>").append(el("id", e.id)).append("<name><![CDATA[").append(e.name).append("]]></name>")
                    .append(el("is_insertionist", e.ins ? 1 : 0)).append(el("longitude", f6(e.at.lon)))
                    .append(el("latitude", f6(e.at.lat))).append(el("groupsize", 1))
                    .append(e.person ? "" : "<category code=\"" + e.code + "\">" + esc(data.categories.get(e.code)[0]) + "</category>")
                    .append(el("type", e.person ? "P" : "Z")).append(el("address", e.at.address())).append(el("city", e.at.town.name))
                    .append(el("province", e.at.town.prov)).append(el("hasDetail", 1))
                    .append(el("distance", ref == null ? null : Math.round(Places.dist(ref[0], ref[1], e.at.lat, e.at.lon))))
                    .append("<phones>");
            for (String p : e.phones) {
                s.append("<phone type=\"tel\">").append(esc(p)).append("</phone>");
            }
            s.append("</phones>").append(el("urldetailmobile", url)).append(el("mobileapp", e.ins ? url + "/app" : null))
                    .append(e.reviews > 0 ? "<comments>" + el("total", e.reviews) + el("average", e.avg) + "</comments>" : "")
                    .append("</result>");
        }
        return s.append("</results></response>").toString();
    }

    // ---- /searchdates, /detailpg ----

    String holidays(Map<String, String> q) {
        ZonedDateTime a = instant(q.get("fromwhen")), b = instant(q.get("towhen"));
        LocalDate d = a != null ? a.toLocalDate() : LocalDate.now(ROME), end = b != null ? b.toLocalDate() : d.plusDays(13);
        StringBuilder s = new StringBuilder();
        int n = 0;
        for (; !d.isAfter(end) && n < 400; d = d.plusDays(1)) {
            if (Places.festive(d)) {
                s.append("<date>").append(el("value", d + "T00:00:00Z")).append("</date>");
                n++;
            }
        }
        return "<response>" + el("result_count", n) + "<dates>" + s + "</dates></response>";
    }

    /** The open days from fromwhen (or today) to towhen (or a week on), each with its hours in UTC. */
    String detail(Map<String, String> q) {
        Places.Entry e = data.entries.stream().filter(x -> !x.person && x.id.equals(q.get("id"))).findFirst().orElse(null);
        if (e == null) {
            return null;
        }
        ZonedDateTime a = instant(q.get("fromwhen")), b = instant(q.get("towhen"));
        LocalDate d = a != null ? a.toLocalDate() : LocalDate.now(ROME), end = b != null ? b.toLocalDate() : d.plusDays(6);
        StringBuilder s = new StringBuilder("<response><detail><dates>");
        for (; !d.isAfter(end); d = d.plusDays(1)) {
            if (Places.openOn(e, d)) {
                s.append("<date>").append(el("value", d + "T00:00:00Z"));
                for (int[] w : Places.windows(e)) {
                    ZonedDateTime midnight = d.atStartOfDay(ROME);
                    s.append("<times span=\"").append(w[0] < 720 ? "morning" : w[0] < 1080 ? "afternoon" : "evening")
                            .append("\"><time type=\"open\">").append(el("value", UTC.format(midnight.plusMinutes(w[0]))))
                            .append("</time><time type=\"close\">").append(el("value", UTC.format(midnight.plusMinutes(w[1]))))
                            .append("</time></times>");
                }
                s.append("</date>");
            }
        }
        return s.append("</dates></detail></response>").toString();
    }

    // ---- /tcseek ----

    /** Events by box (type 6) or by town/province (type 5), category, text (qs) and dates; paged by sf. */
    String tcseek(Map<String, String> q) {
        // Event dates are day offsets added to today rather than fixed calendar dates. Listings
        // therefore always fall around the current day, unlike a real events calendar.
        LocalDate today = LocalDate.now();
        LocalDate from = has(q, "from") ? LocalDate.parse(q.get("from"), YMD) : null;
        LocalDate to = has(q, "to") ? LocalDate.parse(q.get("to"), YMD) : null;
        Set<String> cats = tokens(q.get("cat"));
        String qs = q.get("qs"), where = q.get("where"), prov = q.get("prov");
        boolean box = has(q, "xmin"), place = !box && (has(q, "where") || has(q, "prov"));
        List<Places.Event> list = new ArrayList<>();
        for (Places.Event ev : data.events) {
            Places.Town t = ev.at.town;
            if ((from == null || !today.plusDays(ev.to).isBefore(from)) && (to == null || !today.plusDays(ev.from).isAfter(to))
                    && (cats.isEmpty() || cats.contains(ev.macro) || cats.contains(ev.cat))
                    && (!has(q, "qs") || qs.equals(ev.id) || Places.matches(qs, ev.title) || ev.enTitle != null && Places.matches(qs, ev.enTitle))
                    && (!box || inBox(q, ev.at.lat, ev.at.lon))
                    && (!place || t.comune().name.equalsIgnoreCase(where) || t.name.equalsIgnoreCase(where) || t.prov.equalsIgnoreCase(prov))) {
                list.add(ev);
            }
        }
        if (box) {
            sortBy(list, boxCenter(q), e -> e.at.lat, e -> e.at.lon);
        } else {
            list.sort(Comparator.comparing((Places.Event e) -> "alpha".equals(q.get("sortby")) ? 0 : e.from).thenComparing(e -> e.title));
        }
        int sf = Math.max(0, (int) num(q, "sf", 0)), size = box ? 100 : (int) num(q, "pagesize", 12);
        StringJoiner ds = new StringJoiner(",", "{\"tot\":" + list.size() + ",\"ds\":[", "]}");
        for (Places.Event ev : list.subList(Math.min(sf, list.size()), Math.min(list.size(), sf + size))) {
            String start = today.plusDays(ev.from).format(YMD), finish = today.plusDays(ev.to).format(YMD);
            String day = from != null && from.isAfter(today.plusDays(ev.from)) ? from.format(YMD) : start;
            String img = "http://img.cdn.example/eventi/" + ev.id.toLowerCase(), place2 = "PL" + ev.id.substring(2);
            boolean en = "en".equals(q.get("l")) && ev.enTitle != null;
            Places.Town t = ev.at.town;
            String[] f = { "ee", ev.id, "ep", place2, "ff", start, "cod", ev.id, "title", en ? ev.enTitle : ev.title,
                    "title1", ev.title1, "title2", ev.title2, "description", en ? ev.enDesc : ev.desc, "macroCat", ev.macro,
                    "cat", ev.cat, "catCode", ev.cat, "subCat1", ev.macro, "subCat2", ev.cat,
                    "add", ev.at.address() + (t.parent != null ? ", " + t.name : ""), "loc", t.comune().name, "pro", t.prov,
                    "cap", t.cap, "dtStart", start, "dtFinish", finish, "dtOverStart", start, "dtOverFinish", finish,
                    "dtEvent", day, "orario", ev.orario, "source", ev.source,
                    "link", ev.source.equals("1") ? "https://www.city-events.example/biglietti/" + ev.id : "",
                    "pctLarge", img + "_l.jpg", "pctMedium", img + "_m.jpg", "pctSmall", img + "_s.jpg", "ranking", "1", "place_cod", place2 };
            StringBuilder o = new StringBuilder("{");
            for (int i = 0; i < f.length; i += 2) {
                o.append(js(f[i])).append(':').append(js(f[i + 1])).append(',');
            }
            ds.add(o.append(String.format(Locale.US, "\"lat\":%.6f,\"lon\":%.6f,\"minPrice\":%s,\"maxPrice\":%s,\"hasLang\":%d,"
                    + "\"groupGrid\":1}", ev.at.lat, ev.at.lon, ev.min, ev.max, ev.enTitle != null ? 1 : 0)));
        }
        return ds.toString();
    }

    // ---- /WS-3BMeteo/forecast ----

    /** The stations (towns; hamlets too from z 13) inside the box, else the nearest; a week computed from date and town. */
    String forecast(Map<String, String> q) {
        double x1 = Math.min(num(q, "x1", 0), num(q, "x2", 0)), x2 = Math.max(num(q, "x1", 0), num(q, "x2", 0));
        double y1 = Math.min(num(q, "y1", 0), num(q, "y2", 0)), y2 = Math.max(num(q, "y1", 0), num(q, "y2", 0));
        int z = (int) num(q, "z", 10), days = Math.max(1, Math.min(14, (int) num(q, "days", 7)));
        List<Places.Town> list = new ArrayList<>();
        for (Places.Town t : data.towns) {
            if ((t.parent == null || z >= 13) && t.lon >= x1 && t.lon <= x2 && t.lat >= y1 && t.lat <= y2 && list.size() < (z <= 8 ? 5 : 10)) {
                list.add(t);
            }
        }
        if (list.isEmpty()) {
            list.addAll(data.towns);
            sortBy(list, new double[] { (y1 + y2) / 2, (x1 + x2) / 2 }, t -> t.lat, t -> t.lon);
            list = list.subList(0, 1);
        }
        int hour = ZonedDateTime.now(ROME).getHour();
        StringBuilder s = new StringBuilder("<pgmeteo day_part=\""
                + (hour >= 1 && hour < 7 ? 0 : hour >= 7 && hour < 13 ? 1 : hour >= 13 && hour < 19 ? 2 : 3) + "\">");
        for (Places.Town t : list) {
            s.append(String.format(Locale.US, "<location lon=\"%.6f\" lat=\"%.6f\" type=\"1\"><details>", t.lon, t.lat))
                    .append(el("name", t.name)).append(el("province", t.prov)).append("</details><forecast>");
            LocalDate d = LocalDate.now(ROME);
            for (int i = 0; i < days; i++, d = d.plusDays(1)) {
                // Each day's sky, temperatures, rain and wind come only from a hash of the town
                // name and the date, plus a monthly table and the town's latitude, with no weather
                // data at all. Unlike a real forecast, a given town and day always get the same
                // figures.
                int seed = ((t.name + d).hashCode() * 31 + 7) & 0x7fffffff, r = seed % 100, month = d.getMonthValue();
                int sky = r < 25 ? 1 : r < 42 ? 2 : r < 55 ? 3 : r < 65 ? 4 : r < 72 ? 5 : r < 78 ? 18 : r < 83 ? 7 : r < 88 ? 8
                        : r < 91 ? 15 : r < 94 ? 10 : r < 96 ? 13 : month % 11 < 3 && t.lat > 44 ? 12 : 9;
                double base = new int[] { 6, 7, 10, 13, 17, 22, 25, 25, 21, 16, 11, 7 }[month - 1] + (42 - t.lat) * 0.6;
                int tmax = (int) Math.round(base + 4 + seed / 100 % 4), tmin = (int) Math.round(base - 5 + seed / 400 % 4);
                s.append(String.format("<day date=\"%s\" tmax=\"%d\" tmin=\"%d\" value=\"%d\">", d, tmax, tmin, sky));
                for (int p = 0; p < 4; p++) {
                    int v = (seed >> (p * 3)) % 3 == 0 ? (sky == 1 ? 2 : sky == 18 ? 3 : sky - 1) : sky;
                    double prec = v >= 6 && v <= 17 && v != 13 && v != 14 ? 0.5 + (seed >> p) % 80 / 10.0 : 0;
                    s.append(String.format(Locale.US, "<part id=\"%d\" desc=\"%s\" text=\"%s\" temp=\"%d\" value=\"%d\" prec=\"%.1f\" "
                            + "wdir=\"%s\" wvel=\"%d\"/>", p, PARTS[p], SKY[v], p == 0 ? tmin : p == 2 ? tmax : (tmin + tmax) / 2 - p / 3,
                            p == 0 ? v + 100 : v, prec, WIND[(seed >> (p + 2)) % 9], 2 + (seed >> p) % 24));
                }
                s.append("</day>");
            }
            s.append("</forecast></location>");
        }
        return s.append("</pgmeteo>").toString();
    }

    // ---- /route_px ----

    /** {address or town, town} near a point. */
    String[] nameAt(double[] p) {
        Places.Hit h = data.reverse(p[0], p[1]);
        return h == null ? new String[] { "", "" } : new String[] { h.address(), h.town.comune().name };
    }

    /**
     * An L-shaped line (along the start's parallel, then the end's meridian). Car and walk: START,
     * a TURN at the corner, END. Public transport (rtg atq): START, board (97) after ~300 m, ride
     * (98) to the corner, alight (99) ~300 m before the end, END. Times from length and mode.
     */
    String route(Map<String, String> q) {
        double[] a = { num(q, "ly", 0), num(q, "lx", 0) }, b = { num(q, "ey", 0), num(q, "ex", 0) }, c = { a[0], b[1] };
        String rt = q.getOrDefault("rt", "c");
        boolean pt = rt.equals("pt");
        if (a[0] == 0 || b[0] == 0 || Places.dist(a[0], a[1], b[0], b[1]) < 5) {
            return "{\"msg_id\":1,\"msg\":\"Percorso non trovato\",\"way_points\":[],\"alternatives\":[]}";
        }
        double ac = Places.dist(a[0], a[1], c[0], c[1]), cb = Places.dist(c[0], c[1], b[0], b[1]);
        double f1 = pt ? Math.min(0.5, ac > 0 ? 300 / ac : 0) : 0.5, f2 = pt ? Math.max(0.5, cb > 0 ? 1 - 300 / cb : 1) : 0.5;
        double[][] pts = { a, { a[0], a[1] + f1 * (c[1] - a[1]) }, c, { c[0] + f2 * (b[0] - c[0]), b[1] }, b };
        int[] ends = pt ? new int[] { 0, 1, 2, 3, 4 } : new int[] { 0, 2, 4 };
        double speed = rt.equals("p") ? 1.25 : ac + cb > 10000 ? 22 : 8;
        String[] from = nameAt(a), to = nameAt(b), mid = nameAt(c);
        String stopA = "Fermata " + nameAt(pts[1])[0], stopB = "Fermata " + nameAt(pts[3])[0];
        double turn = (c[1] - a[1]) * (b[0] - c[0]) - (c[0] - a[0]) * (b[1] - c[1]);
        int dir = ac < 20 || cb < 20 ? 0 : turn > 0 ? 1 : 2, tt = 0, td = 0;
        StringJoiner steps = new StringJoiner(","), ll = new StringJoiner(","), coords = new StringJoiner(",");
        for (int k = 0; k < ends.length; k++) {
            double len = 0;
            for (int j = k == 0 ? 1 : ends[k - 1] + 1; k > 0 && j <= ends[k]; j++) {
                len += Places.dist(pts[j - 1][0], pts[j - 1][1], pts[j][0], pts[j][1]);
            }
            int time = (int) Math.round(len / (!pt ? speed : k == 2 || k == 3 ? 6 : 1.25)) + (pt && k == 2 ? 240 : 0), d = 0;
            tt += time;
            td += (int) Math.round(len);
            String state = k == 0 ? "START" : k == ends.length - 1 ? "END" : "TURN", dsc, dest = "", type = "";
            if (k == 0 || k == ends.length - 1) {
                dsc = k == 0 ? from[0] : to[0];
            } else if (!pt) {
                d = dir;
                dsc = mid[0].isEmpty() ? "Strada verso " + to[1] : mid[1].equals(to[1]) ? mid[0] : mid[0] + " verso " + to[1];
                dest = to[0];
            } else {
                d = 96 + k;
                dsc = k == 1 ? stopA : k == 3 ? stopB : stopA + " | " + stopB;
                type = k != 2 ? "" : "m".equals(q.get("pt")) ? "METRO" : "t".equals(q.get("pt")) ? "TRAM" : "BUS";
            }
            double[] p = pts[ends[k]];
            steps.add(String.format(Locale.US, "{\"id\":%d,\"state\":\"%s\",\"dir\":%d,\"pt\":%d,\"pdes\":%d,\"x\":%.6f,\"y\":%.6f,"
                    + "\"loc\":%s,\"dsc\":%s,\"dest_st\":%s,\"cross\":%d,\"turn\":%d,\"fc\":0,\"sp\":0,\"through\":1,\"ecop\":0,"
                    + "\"stlev\":0,\"rb_exit\":0,\"pt_type\":%s,\"pt_stops\":%d}", k + 1, state, d, time, Math.round(len), p[1], p[0],
                    js(nameAt(p)[1]), js(dsc), js(dest), !pt && d > 0 ? 17 : 0, !pt && d > 0 ? (d == 1 ? 13 : 15) : 0, js(type),
                    pt && k == 2 ? Math.max(1, (int) (len / 400)) : 0));
            ll.add(String.format(Locale.US, "{\"x\":%.6f,\"y\":%.6f}", p[1], p[0]));
        }
        for (double[] p : pts) {
            coords.add(String.format(Locale.US, "{\"x\":%.6f,\"y\":%.6f}", p[1], p[0]));
        }
        String idx = Arrays.toString(ends).replace(" ", ""), desc = pt ? "[0,97,98,99,0]" : "[0," + dir + ",0]";
        return String.format(Locale.US, "{\"msg_id\":0,\"msg\":\"OK\",\"way_points\":[{\"x\":%.6f,\"y\":%.6f,\"loc\":%s,\"dsc\":%s},"
                + "{\"x\":%.6f,\"y\":%.6f,\"loc\":%s,\"dsc\":%s}],\"alternatives\":[{\"tt\":%d,\"td\":%d,\"regions\":[{\"min_x\":%.6f,"
                + "\"min_y\":%.6f,\"max_x\":%.6f,\"max_y\":%.6f}],\"rplan\":[{\"tt\":%d,\"td\":%d,\"rtg\":\"%s\",\"coords\":[%s],"
                + "\"steps_ends\":%s,\"steps_coords\":%s,\"steps_type\":%s,\"steps_desc\":%s,\"steps_ll\":[%s],\"rleg\":[%s]}]}]}",
                a[1], a[0], js(from[1]), js(from[0]), b[1], b[0], js(to[1]), js(to[0]), tt, td, Math.min(a[1], b[1]),
                Math.min(a[0], b[0]), Math.max(a[1], b[1]), Math.max(a[0], b[0]), tt, td, pt ? "atq" : rt.equals("p") ? "p" : "c",
                coords, idx, idx, idx.replaceAll("\\d+", "0"), desc, ll, steps);
    }

    // ---- images and pages ----

    /** One solid disc (on a filled background for pictures), its colour from the path. */
    byte[] png(String key, int w, int h, boolean picture) throws IOException {
        // Every image the app asks for is a generated disc whose hue comes from the hash of the
        // path, so it never receives a real map or photo. This includes the static map of
        // /staticmap.php and the event photos.
        int width = Math.max(8, Math.min(1200, w)), height = Math.max(8, Math.min(1200, h));
        String k = key + width + "x" + height;
        if (!images.containsKey(k)) {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            Color c = Color.getHSBColor((key.hashCode() & 0xffff) / 65535f, 0.6f, 0.85f);
            if (picture) {
                g.setColor(c.brighter());
                g.fillRect(0, 0, width, height);
                c = c.darker();
            }
            int r = Math.min(width, height) * (picture ? 1 : 3) / 4;
            g.setColor(c);
            g.fillOval((width - r) / 2, (height - r) / 2, r, r);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            images.put(k, out.toByteArray());
        }
        return images.get(k);
    }

    String page(String path) {
        String title = path.contains("note-legali") ? "Note legali" : path.contains("privacy") ? "Privacy" : path.equals("/") ? "Home"
                : path.startsWith("/scheda/") ? "Scheda " + path.substring(8) : path.startsWith("/biglietti/") ? "Biglietti " + path.substring(11) : path;
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1></body></html>";
    }
}
