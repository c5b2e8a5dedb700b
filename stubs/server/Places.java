// Local stand-in for the app's remote services: the data files beside this source, and geocoding,
// reverse geocoding, text matching, opening hours and holidays over them.
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Places {
    static final Pattern LATLON = Pattern.compile("\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*,\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*(\\(.*\\))?\\s*");
    static final List<String> DUGS = Arrays.asList("via", "viale", "corso", "piazza", "largo", "strada", "vicolo", "lungomare");
    static final String FIXED_HOLIDAYS = "01-01 01-06 04-25 05-01 06-02 08-15 11-01 12-08 12-25 12-26";

    static class Town {
        String name, prov, reg, cap;
        Town parent; // the comune of a hamlet
        int codReg;
        double lat, lon, half;

        Town comune() {
            return parent != null ? parent : this;
        }
    }

    static class Street {
        Town town;
        String dug, name;
        double lat1, lon1, lat2, lon2;
        int max;

        String topo() {
            return dug + " " + name;
        }
    }

    /** A located place: a town or hamlet, or a street of one with a house number (0 = none). */
    static class Hit {
        Town town;
        Street street;
        int num;
        double lat, lon;

        Hit(Town town, Street street, int num, double lat, double lon) {
            this.town = town;
            this.street = street;
            this.num = num;
            this.lat = lat;
            this.lon = lon;
        }

        String address() {
            return street == null ? town.name : street.topo() + (num > 0 ? " " + num : "");
        }
    }

    /** A company (with a category code) or a person of the directory. */
    static class Entry {
        String id, name, code, days, hours, avg;
        String[] phones;
        Hit at;
        boolean ins, person;
        int reviews;
    }

    static class Event {
        String id, title, title1, title2, macro, cat, orario, min, max, source, desc, enTitle, enDesc;
        Hit at;
        int from, to;
    }

    static class Geo {
        int outcod = 3, level;
        Hit center;
        List<Hit> choices;
    }

    final List<Town> towns = new ArrayList<>();
    final List<Street> streets = new ArrayList<>();
    final Map<String, String[]> categories = new HashMap<>();
    final List<Entry> entries = new ArrayList<>();
    final List<Event> events = new ArrayList<>();

    Places(Path dir) throws Exception {
        for (String file : new String[] { "places.txt", "directory.txt", "events.txt" }) {
            for (String line : Files.readAllLines(dir.resolve(file), StandardCharsets.UTF_8)) {
                String[] p = line.split("\\|", -1);
                double[] d = new double[p.length];
                for (int i = 1; i < p.length; i++) {
                    d[i] = p[i].matches("-?[0-9.]+") ? Double.parseDouble(p[i]) : 0;
                }
                if (p[0].equals("T") || p[0].equals("H")) {
                    Town t = new Town();
                    int i = p[0].equals("H") ? 3 : 5;
                    t.parent = i == 3 ? town(p[2]) : null;
                    t.name = p[1];
                    t.prov = i == 3 ? t.parent.prov : p[2];
                    t.reg = i == 3 ? t.parent.reg : p[3];
                    t.codReg = i == 3 ? t.parent.codReg : (int) d[4];
                    t.cap = p[i];
                    t.lat = d[i + 1];
                    t.lon = d[i + 2];
                    t.half = d[i + 3];
                    towns.add(t);
                } else if (p[0].equals("S")) {
                    Street s = new Street();
                    s.town = town(p[1]);
                    s.dug = p[2];
                    s.name = p[3];
                    s.lat1 = d[4];
                    s.lon1 = d[5];
                    s.lat2 = d[6];
                    s.lon2 = d[7];
                    s.max = (int) d[8];
                    streets.add(s);
                } else if (p[0].equals("K")) {
                    categories.put(p[1], new String[] { p[2], p[2] + " " + p[3] });
                } else if (p[0].equals("C") || p[0].equals("P")) {
                    Entry e = new Entry();
                    e.person = p[0].equals("P");
                    int i = e.person ? 3 : 4;
                    e.id = p[1];
                    e.name = p[2];
                    e.at = address(p[i], p[i + 1], (int) d[i + 2]);
                    e.phones = p[i + 3].split(";");
                    if (!e.person) {
                        e.code = p[3];
                        e.days = p[8];
                        e.hours = p[9];
                        e.ins = p[10].equals("1");
                        e.reviews = (int) d[11];
                        e.avg = p[12];
                    }
                    entries.add(e);
                } else if (p[0].equals("E")) {
                    Event e = new Event();
                    e.id = p[1];
                    e.title = p[2];
                    e.title1 = p[3];
                    e.title2 = p[4];
                    e.macro = p[5];
                    e.cat = p[6];
                    e.at = address(p[7], p[8], (int) d[9]);
                    e.from = (int) d[10];
                    e.to = (int) d[11];
                    e.orario = p[12];
                    e.min = p[13];
                    e.max = p[14];
                    e.source = p[15];
                    e.desc = p[16];
                    e.enTitle = p[17].isEmpty() ? null : p[17];
                    e.enDesc = p[18];
                    events.add(e);
                }
            }
        }
    }

    Town town(String name) {
        return towns.stream().filter(t -> t.name.equals(name)).findFirst().get();
    }

    /** A house number of a data entry: odd numbers on one side of the street, even on the other. */
    Hit address(String townName, String topo, int num) {
        Street s = streets.stream().filter(x -> x.town.name.equals(townName) && x.topo().equals(topo)).findFirst().get();
        Hit h = at(s, num);
        double c = Math.cos(Math.toRadians(h.lat)), ex = (s.lon2 - s.lon1) * c, ey = s.lat2 - s.lat1;
        double len = Math.hypot(ex, ey), k = (num % 2 == 0 ? -8 : 8) / 111320.0;
        h.lat += ex / len * k;
        h.lon -= ey / len * k / c;
        return h;
    }

    /** The point of a house number along its street (the middle when there is none). */
    static Hit at(Street s, int num) {
        double f = num > 0 ? Math.min(1, (double) num / s.max) : 0.5;
        return new Hit(s.town, s, num, s.lat1 + f * (s.lat2 - s.lat1), s.lon1 + f * (s.lon2 - s.lon1));
    }

    /** {xmin, ymin, xmax, ymax}: the town box, the whole street, or the block of a house number. */
    static double[] bound(Hit h) {
        Street s = h.street;
        if (s == null) {
            Town t = h.town;
            return new double[] { t.lon - t.half * 1.4, t.lat - t.half, t.lon + t.half * 1.4, t.lat + t.half };
        }
        return h.num > 0 ? new double[] { h.lon - 0.002, h.lat - 0.0015, h.lon + 0.002, h.lat + 0.0015 }
                : new double[] { Math.min(s.lon1, s.lon2) - 0.0015, Math.min(s.lat1, s.lat2) - 0.001,
                        Math.max(s.lon1, s.lon2) + 0.0015, Math.max(s.lat1, s.lat2) + 0.001 };
    }

    /** Metres between two points. */
    static double dist(double lat1, double lon1, double lat2, double lon2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The nearest street within 250 m (and the house number there), else a hamlet, else a town within 80 km. */
    Hit reverse(double lat, double lon) {
        double c = Math.cos(Math.toRadians(lat)) * 111320, best = 250;
        Hit hit = null;
        for (Street s : streets) {
            double ax = (s.lon1 - lon) * c, ay = (s.lat1 - lat) * 111320;
            double dx = (s.lon2 - lon) * c - ax, dy = (s.lat2 - lat) * 111320 - ay;
            double f = Math.max(0, Math.min(1, -(ax * dx + ay * dy) / (dx * dx + dy * dy)));
            if (Math.hypot(ax + f * dx, ay + f * dy) < best) {
                best = Math.hypot(ax + f * dx, ay + f * dy);
                hit = new Hit(s.town, s, Math.max(1, (int) Math.round(f * s.max)), lat, lon);
            }
        }
        best = 80000;
        for (Town t : towns) {
            if (hit != null && hit.street != null) {
                break;
            } else if (t.parent != null && Math.abs(lat - t.lat) < t.half && Math.abs(lon - t.lon) < t.half * 1.4) {
                return new Hit(t, null, 0, lat, lon);
            } else if (t.parent == null && dist(lat, lon, t.lat, t.lon) < best) {
                best = dist(lat, lon, t.lat, t.lon);
                hit = new Hit(t, null, 0, lat, lon);
            }
        }
        return hit;
    }

    // ---- text matching ----

    static String[] words(String s) {
        s = s.toLowerCase(Locale.ITALIAN).replaceAll("\\bc\\.\\s*so\\b", "corso").replaceAll("\\bp\\.?\\s*z?za\\b", "piazza")
                .replaceAll("\\bv\\.\\s*le\\b", "viale").replaceAll("\\bv\\.", "via ");
        s = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^a-z0-9]+", " ").trim();
        return s.isEmpty() ? new String[0] : s.split(" ");
    }

    /** True when at most one letter differs, is missing, is extra, or two next letters are swapped. */
    static boolean typo(String a, String b) {
        int d[][] = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) {
            for (int j = 0; j <= b.length(); j++) {
                d[i][j] = i == 0 || j == 0 ? i + j : Math.min(Math.min(d[i - 1][j], d[i][j - 1]) + 1,
                        d[i - 1][j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        return a.length() >= 5 && b.length() >= 5 && d[a.length()][b.length()] <= 1;
    }

    /**
     * Looks for the words of a name as consecutive free tokens; the last token may be the start of
     * a word, and the text may stop inside the name (typing). Returns {start, length, quality:
     * 2 exact, 1 tolerant} or null. A street may reuse the tokens of another town than its own.
     */
    static int[] find(String[] toks, Object[] owner, Object me, String[] name) {
        int[] best = null;
        for (int s = 0; s < toks.length; s++) {
            int i = 0, q = 2;
            for (; i < name.length && s + i < toks.length; i++) {
                Object o = owner[s + i];
                String t = toks[s + i];
                if (o != null && !(me instanceof Street && o instanceof Town && o != ((Street) me).town)) {
                    break;
                } else if (!t.equals(name[i]) && !(s + i == toks.length - 1 && name[i].startsWith(t)) && !typo(t, name[i])) {
                    break;
                }
                q = t.equals(name[i]) ? q : 1;
            }
            if (i > 0 && (i == name.length || s + i == toks.length) && (best == null || (i == name.length ? q : 1) > best[2])) {
                best = new int[] { s, i, i == name.length ? q : 1 };
            }
        }
        return best;
    }

    /** The streets (by dug and name) or the towns named in the text, of the best quality found. */
    static <T> List<T> best(List<T> all, String[] toks, Object[] owner, Object mark) {
        List<T> found = new ArrayList<>();
        List<int[]> spans = new ArrayList<>();
        for (T x : all) {
            int[] f = find(toks, owner, null, words(x instanceof Street ? ((Street) x).topo() : ((Town) x).name));
            if (f != null && (found.isEmpty() || f[2] >= spans.get(0)[2])) {
                if (!found.isEmpty() && f[2] > spans.get(0)[2]) {
                    found.clear();
                    spans.clear();
                }
                found.add(x);
                spans.add(f);
            }
        }
        for (int k = 0; k < found.size(); k++) {
            for (int i = spans.get(k)[0]; i < spans.get(k)[0] + spans.get(k)[1]; i++) {
                owner[i] = owner[i] == null ? (mark != null ? mark : found.get(k)) : owner[i];
            }
        }
        return found;
    }

    /** Every query word is a word of the text, the start of one, shares its stem or has one typo. */
    static boolean matches(String query, String text) {
        String[] ws = words(text);
        for (String q : words(query)) {
            boolean ok = false;
            for (String w : ws) {
                int cp = 0;
                while (cp < Math.min(q.length(), w.length()) && q.charAt(cp) == w.charAt(cp)) {
                    cp++;
                }
                ok |= w.startsWith(q) || (cp >= 4 && cp >= Math.min(q.length(), w.length()) - 1) || typo(q, w);
            }
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    // ---- geocoding ----

    /**
     * Text to place: "lat,lon"; a street with its dug ("via roma 10 torino", "Milano, Via Dante"),
     * or without it in a named town ("dante milano"); a town or hamlet ("Torino (TO)"). Several
     * streets give outcod 2 with the choices, several towns 10; an unknown street of a known town
     * gives the town with outcod 4, a house number past the street's last one outcod 5; nothing 3.
     */
    Geo geocode(String text, int max, double[] loc) {
        Geo g = new Geo();
        text = text == null ? "" : text;
        Matcher ll = LATLON.matcher(text);
        if (ll.matches()) {
            g.center = reverse(Double.parseDouble(ll.group(1)), Double.parseDouble(ll.group(2)));
            g.outcod = g.center == null ? 3 : 0;
            g.level = g.center == null ? 0 : g.center.street != null ? 1 : 3;
            return g;
        }
        String[] toks = words(text);
        Object[] owner = new Object[toks.length];
        List<Street> sm = best(streets, toks, owner, "street");
        int num = 0;
        for (int i = 0; i < toks.length && num == 0; i++) {
            if (owner[i] == null && toks[i].matches("\\d{1,4}[a-z]?")) {
                num = Integer.parseInt(toks[i].replaceAll("[a-z]", ""));
                owner[i] = "num";
            }
        }
        List<Town> tm = best(towns, toks, owner, null);
        Matcher pm = Pattern.compile("\\(\\s*([A-Za-z]{2})\\s*\\)").matcher(text);
        String prov = pm.find() ? pm.group(1).toUpperCase() : null;
        for (int i = 0; i < toks.length; i++) {
            for (Town t : towns) {
                if (owner[i] == null && t.prov.equalsIgnoreCase(toks[i])) {
                    prov = t.prov;
                }
            }
        }
        if (prov != null) {
            String p = prov;
            tm.removeIf(t -> !t.prov.equals(p));
            towns.stream().filter(t -> tm.isEmpty() && t.parent == null && t.prov.equals(p)).forEach(tm::add);
        }
        tm.removeIf(t -> tm.stream().anyMatch(h -> h.parent == t));
        if (sm.isEmpty() && !tm.isEmpty()) {
            for (Street s : streets) {
                int[] f = tm.contains(s.town) || tm.contains(s.town.comune()) ? find(toks, owner, s, words(s.name)) : null;
                if (f != null && f[2] == 2) {
                    sm.add(s);
                }
            }
            if (!sm.isEmpty()) {
                tm.removeIf(t -> sm.stream().noneMatch(s -> s.town == t || s.town.comune() == t));
            }
        }
        if (!sm.isEmpty() && !tm.isEmpty()) {
            sm.removeIf(s -> !tm.contains(s.town) && !tm.contains(s.town.comune()));
        }
        List<Hit> hits = new ArrayList<>();
        sm.forEach(s -> hits.add(at(s, 0)));
        tm.forEach(t -> hits.add(new Hit(t, null, 0, t.lat, t.lon)));
        if (loc != null) {
            hits.sort(Comparator.comparingDouble(h -> dist(h.lat, h.lon, loc[0], loc[1])));
        }
        boolean dugLeft = false;
        for (int i = 0; i < toks.length; i++) {
            dugLeft |= owner[i] == null && DUGS.contains(toks[i]);
        }
        if (!sm.isEmpty()) {
            hits.removeIf(h -> h.street == null);
            g.center = hits.get(0);
            g.outcod = hits.size() > 1 ? 2 : num > sm.get(0).max ? 5 : 0;
            g.level = num > 0 && num <= sm.get(0).max ? 1 : 2;
            if (g.outcod == 0 && num > 0) {
                g.center = at(sm.get(0), num);
            }
        } else if (!tm.isEmpty()) {
            g.center = hits.get(0);
            g.outcod = hits.size() > 1 ? 10 : dugLeft || Arrays.asList(owner).contains("street") ? 4 : 0;
            g.level = hits.size() > 1 ? 0 : 3;
        }
        g.choices = hits.size() > 1 ? hits.subList(0, Math.min(hits.size(), Math.max(1, max))) : null;
        return g;
    }

    // ---- opening hours and holidays ----

    static boolean holiday(LocalDate d) {
        int y = d.getYear(), a = y % 19, b = y / 100, c = y % 100, f = (b + 8) / 25, g = (b - f + 1) / 3;
        int h = (19 * a + b - b / 4 - g + 15) % 30, l = (32 + 2 * (b % 4) + 2 * (c / 4) - h - c % 4) % 7;
        int n = h + l - 7 * ((a + 11 * h + 22 * l) / 451) + 114;
        LocalDate easter = LocalDate.of(y, n / 31, n % 31 + 1);
        return FIXED_HOLIDAYS.contains(String.format("%02d-%02d", d.getMonthValue(), d.getDayOfMonth()))
                || d.equals(easter) || d.equals(easter.plusDays(1));
    }

    /** Sundays and public holidays. */
    static boolean festive(LocalDate d) {
        return d.getDayOfWeek() == DayOfWeek.SUNDAY || holiday(d);
    }

    /** Open days: 1 (Monday) to 7 (Sunday); on public holidays only with F. */
    static boolean openOn(Entry e, LocalDate d) {
        return e.days.indexOf(holiday(d) ? 'F' : (char) ('0' + d.getDayOfWeek().getValue())) >= 0;
    }

    /** Opening windows as {from, to} minutes of the day. */
    static List<int[]> windows(Entry e) {
        List<int[]> w = new ArrayList<>();
        for (String span : e.hours.split(" ")) {
            String[] p = span.split("[-:]");
            w.add(new int[] { Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]), Integer.parseInt(p[2]) * 60 + Integer.parseInt(p[3]) });
        }
        return w;
    }

    static boolean openAt(Entry e, LocalDateTime t) {
        int min = t.getHour() * 60 + t.getMinute();
        return openOn(e, t.toLocalDate()) && windows(e).stream().anyMatch(w -> min >= w[0] && min < w[1]);
    }
}
