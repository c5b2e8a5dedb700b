/*
 * Loads location lists from app assets on a background thread and offers prefix search over them.
 * initFile starts one loading thread, which fills three static arrays from two asset files and
 * from Constants.TQSECTION and then marks the status PROCESSED. setAssets must be called first,
 * and the getters return null until the thread assigns their arrays. searchDichotomic
 * binary-searches an array sorted by plain for an entry starting with the text, widens the hit to
 * the whole matching run with findRange, orders that run by weight and trims it to a limit, while
 * arrayAppend joins two results.
 */
package it.seat.map.search;

import android.content.res.AssetManager;

import it.seat.Constants;
import it.seat.model.adapter.wrapper.TrovaQuiItem;
import it.seat.utils.Ln;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;

public class LocationsReader {

    /**
     * The status only moves forward in the shown code: initFile sets PROCESSING, and the loading
     * thread sets PROCESSED after all three loads.
     */
    public static enum StatusReader {
        NO_PROCESSED, PROCESSING, PROCESSED
    }

    /**
     * Volatile, so callers polling getStatusFileReader see the thread's write. Because the arrays
     * are assigned before that write, a caller that reads PROCESSED also sees them.
     */
    private static volatile StatusReader statusFileReader = StatusReader.NO_PROCESSED;

    /**
     * Filled by the loading thread and null until it assigns them. mLocation and mTown come from
     * the asset files, and mTQElement comes from Constants.TQSECTION.
     */
    private static LocationStruct[] mLocation;
    private static LocationStruct[] mTown;
    private static LocationStruct[] mTQElement;

    /**
     * loadFile opens both files through this, so it must be set before initFile's thread runs. If
     * it is null, the failure is caught and logged inside the thread.
     */
    private static AssetManager mAssets;

    /**
     * Ascending weight, so lower weights come first in findRange results.
     */
    private static Comparator<LocationStruct> mComparator = new Comparator<LocationStruct>() {
        public int compare(LocationStruct o1, LocationStruct o2) {
            return o1.weight < o2.weight ? -1 : o1.weight > o2.weight ? 1 : 0;
        }
    };

    /**
     * Case-insensitive order on plain gives mTQElement the sorted order that searchString needs.
     */
    private static Comparator<LocationStruct> mComparatorTQ = new Comparator<LocationStruct>() {
        @Override
        public int compare(LocationStruct lhs, LocationStruct rhs) {
            return lhs.plain.compareToIgnoreCase(rhs.plain);
        }
    };

    public static String PT_ATM_TOWN = "Milano";
    public static String PT_T5T_TOWN = "Torino";

    /**
     * Synchronized, so the NO_PROCESSED check and the switch to PROCESSING happen as one step.
     * Only the first call starts the loading thread.
     */
    public static synchronized void initFile() {

        // gestione multithreading in sincronizzazione
        Thread th = new Thread(new Runnable() {
            public void run() {
                // The loads run in order, and PROCESSED is set only if all three succeed. Any
                // exception is logged and leaves the status at PROCESSING, so a later initFile
                // call will not start another load.
                try {
                    mLocation = loadFile("locations/localita_it.txt");
                    mTown = loadFile("locations/frazioni_it.txt");
                    mTQElement = convertTQElement();

                    statusFileReader = StatusReader.PROCESSED;
                } catch (ArrayIndexOutOfBoundsException aIOb) {
                    Ln.e(aIOb, "exception file reader");
                } catch (FileNotFoundException fnF) {
                    Ln.e(fnF, "exception file reader");
                } catch (IOException ioE) {
                    Ln.e(ioE, "exception file reader");
                } catch (Exception e) {
                    Ln.e(e, "exception file reader");
                }
            }
        });

        if (statusFileReader == StatusReader.NO_PROCESSED) {
            statusFileReader = StatusReader.PROCESSING;
            th.start();
        }
    }

    public static LocationStruct[] getTown() {
        return mTown;
    }

    public static LocationStruct[] getLocation() {
        return mLocation;
    }

    public static LocationStruct[] getTQElement() {
        return mTQElement;
    }

    public static void setAssets(AssetManager assets) {
        mAssets = assets;
    }

    /**
     * Reads an asset whose first line is the entry count and whose other lines are
     * plain#format#weight. For example, the line A#b#3 gives plain A, format b and weight 3. An
     * empty file returns null. A count smaller than the number of lines, or a line with fewer than
     * three fields, throws ArrayIndexOutOfBoundsException. A non-numeric count or weight throws
     * NumberFormatException.
     */
    private static synchronized LocationStruct[] loadFile(String filename)
            throws FileNotFoundException, IOException,
            ArrayIndexOutOfBoundsException, Exception {
        InputStream fstream = mAssets.open(filename,
                AssetManager.ACCESS_UNKNOWN);

        DataInputStream in = new DataInputStream(fstream);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));

        LocationStruct[] array = null;

        String strLine;
        int i = 0, j = 0;

        // The timing only feeds the debug log below.
        Calendar start = Calendar.getInstance();

        while ((strLine = br.readLine()) != null) {
            if (i == 0) {
                array = new LocationStruct[Integer.valueOf(strLine)];
                i++;
                continue;
            }

            String[] split = strLine.split("#");
            array[j] = new LocationStruct();
            array[j].plain = split[0];
            array[j].format = split[1];
            array[j++].weight = Integer.valueOf(split[2]);
        }

        // Closing the outer stream also closes the asset stream underneath it.
        in.close();

        Calendar finish = Calendar.getInstance();
        long result = finish.getTimeInMillis() - start.getTimeInMillis();

        Ln.d("caricamento file %s in %d", filename, result);

        return array;
    }

    /**
     * Returns null when text is null or blank, when sectionList is null, or when no key starts
     * with text. Otherwise it returns at most limitResult matches.
     */
    public static LocationStruct[] searchDichotomic(LocationStruct[] sectionList,
            String text, int limitResult) {

        int index;
        LocationStruct[] result = null;

        if (text != null && !text.trim().equals("") && sectionList != null) {
            index = searchString(sectionList, text);
            Ln.d("first = %s", index);

            if (index >= 0) {
                result = findRange(sectionList, text, index, limitResult);
            }
        }

        return result;
    }

    /**
     * A binary search that compares the uppercased value with each key cut to the value's length,
     * so any key starting with value counts as a hit. For example, the value mil against MILANO
     * compares MIL with MIL and returns that index, while against the shorter key MI it moves
     * right. The hit may fall anywhere inside the matching run. comuni must be sorted by plain. A
     * miss returns -(insertion point + 1), which is always negative.
     */
    public static int searchString(LocationStruct[] comuni, String value) {

        int left = 0;
        int right = comuni.length;
        // Locale.ITALY fixes the case mapping whatever the device locale is.
        value = value.toUpperCase(Locale.ITALY);

        while (left < right) {
            int med = left + (right - left) / 2;
            String array = comuni[med].plain;

            if (array.length() > value.length()) {
                array = array.substring(0, value.length());
            }

            if (value.compareTo(array) < 0)
                right = med;
            else if (value.compareTo(array) > 0)
                left = med + 1;
            else
                return med;
        }
        return -(left + 1);
    }

    /**
     * Expands from the hit at index in both directions while keys still start with value, then
     * copies that run, sorts the copy by weight and cuts it to limitResult. Example: with a hit at
     * 5 and matches from 3 to 7, the left loop stops at 2 and is moved back to 3, and the right
     * loop stops at 8. That copies 8 - 3 = 5 entries, and a limit of 3 keeps the three lowest
     * weights.
     */
    public static LocationStruct[] findRange(LocationStruct[] comuni,
            String value, int index, int limitResult) {
        int left = index, right = index;
        value = value.toUpperCase(Locale.ITALY);

        for (; left >= 0; left--) {
            String tmp = comuni[left].plain;

            if (tmp.length() > value.length())
                tmp = tmp.substring(0, value.length());
            if (!tmp.startsWith(value))
                break;
        }
        // The loop ends one step past the first match, or at -1, so this moves back onto the first
        // match.
        left++;

        // right starts on index, which is already known to match, so it advances before each
        // check. It ends on the first non-matching position or on comuni.length.
        for (;;) {
            right++;
            if (right >= comuni.length)
                break;
            String tmp = comuni[right].plain;

            if (tmp.length() > value.length())
                tmp = tmp.substring(0, value.length());
            if (!tmp.startsWith(value))
                break;
        }

        LocationStruct[] array = new LocationStruct[right - left];
        for (int i = 0; i < (right - left); i++)
            array[i] = comuni[left + i];

        // Sorting the copy leaves the shared source array in plain order for later searches.
        Arrays.sort(array, mComparator);

        if (limitResult < array.length) {
            LocationStruct[] ret = new LocationStruct[limitResult];

            for (int i = 0; i < limitResult; i++) {
                ret[i] = array[i];
                Ln.d(ret[i].plain);
            }

            array = ret;
        }

        return array;
    }

    /**
     * Concatenates first and then second into a new array. If either is null, the other array
     * itself is returned rather than a copy, and two nulls give null.
     */
    public static LocationStruct[] arrayAppend(LocationStruct[] first,
            LocationStruct[] second) {

        if (first != null) {
            if (second != null) {
                int z = first.length + second.length;
                LocationStruct newList[] = new LocationStruct[z];

                // j indexes second and only advances once i has passed every element of first.
                for (int i = 0, j = 0; i < z; i++)
                    newList[i] = (i < first.length ? first[i] : second[j++]);

                return newList;
            } else
                return first;
        } else
            return second;
    }

    public static StatusReader getStatusFileReader() {
        return statusFileReader;
    }

    /**
     * Flattens every TrovaQuiItem list in Constants.TQSECTION into one array. A first pass over
     * the keys counts the items to size the array, and a second pass fills it.
     */
    private static LocationStruct[] convertTQElement() {
        // reset weight

        int dim = 0;

        for (String id : Constants.TQSECTION.keySet())
            dim += Constants.TQSECTION.get(id).length;

        LocationStruct[] ret = new LocationStruct[dim];
        int i = 0;

        for (String id : Constants.TQSECTION.keySet())
            for (TrovaQuiItem tq : Constants.TQSECTION.get(id)) {
                ret[i] = new LocationStruct();
                // Uppercased because searchString uppercases the query before comparing.
                ret[i].plain = tq.getText().toUpperCase();
                // For these entries, format carries the item id.
                ret[i].format = tq.getId();
                // Every TQ entry gets weight -1, so findRange's weight sort leaves them in their
                // alphabetical order, because Arrays.sort on objects is stable.
                ret[i++].weight = -1;
            }

        Arrays.sort(ret, mComparatorTQ);
        return ret;
    }

    /**
     * Builds a new array of lowercase names on each call, so callers may change the returned
     * array.
     */
    public static String[] getATMTown() {
        return new String[] { "abbiategrasso", "affori", "agrate brianza",
                "aicurzio", "albairate", "arcore", "assago", "baggio",
                "bareggio", "barona", "basiano", "bellinzago lombardo",
                "bellusco", "bergamo", "bernareggio", "bresso", "brugherio",
                "bruzzano", "buccinasco", "burago di molgora", "busnago",
                "bussero", "cambiago", "camparada", "caponago",
                "capriate san gervasio", "carnate", "carugate", "casatenovo",
                "cassano d'adda", "cassina de' pecchi", "cavenago di brianza",
                "cernusco sul naviglio", "cesano boscone",
                "chiaravalle milanese", "cinisello balsamo", "cologno monzese",
                "concorezzo", "cormano", "cornaredo", "cornate d'adda",
                "correzzana", "corsico", "crescenzago", "cusago",
                "cusano milanino", "dalmine", "desio", "figino", "gaggiano",
                "gessate", "gorgonzola", "gorla", "gratosoglio", "greco",
                "grezzago", "inzago", "lambrate", "lesmo", "limbiate",
                "lissone", "locate di triulzi", "masate", "merate", "mezzago",
                "milano", "monza", "muggi\u00f2", "musocco", "niguarda",
                "nova milanese", "novate milanese", "opera", "ornago",
                "ortica", "paderno d'adda", "paderno dugnano", "pero",
                "peschiera borromeo", "pessano con bornago", "pieve emanuele",
                "pioltello", "ponte lambro", "pozzo d'adda", "precotto",
                "quarto oggiaro", "quinto romano", "quintosole", "rho",
                "robbiate", "rogoredo", "roncello", "ronco briantino",
                "rosate", "rozzano", "san donato milanese",
                "san giuliano milanese", "segrate", "senago",
                "sesto san giovanni", "settimo milanese", "sulbiate",
                "trenno", "trezzano rosa", "trezzano sul naviglio",
                "trezzo sull'adda", "usmate velate", "vaiano valle",
                "vaprio d'adda", "varedo", "vedano al lambro",
                "verderio superiore", "vermezzo", "vialba", "villasanta",
                "vimercate", "vimodrone" };
    }

    /**
     * Like getATMTown, returns a fresh lowercase array on every call.
     */
    public static String[] getT5Town() {
        return new String[] { "alba", "alpignano", "andezeno", "asti",
                "avigliana", "balangero", "barca", "beinasco", "bertolla",
                "borgaro torinese", "bosconero", "brandizzo", "bruino",
                "caluso", "cambiano", "candiolo", "caselle torinese",
                "castagneto po", "castellamonte", "castiglione torinese",
                "cavoretto", "ceres", "chieri", "chivasso", "ciri\u00f2",
                "collegno", "cumiana", "cunico", "cuorgn\u00f2", "druento",
                "falchera", "favria", "feletto", "forno canavese",
                "gassino torinese", "germagnano", "giaveno", "grosso",
                "grugliasco", "ivrea", "lanzo torinese", "lein\u00f2", "mathi",
                "mazz\u00f2", "mercenasco", "mezzenile", "moncalieri",
                "montalenghe", "montanaro", "nichelino", "nole", "oglianico",
                "orbassano", "orio canavese", "ozegna", "pecetto torinese",
                "pessinetto", "pianezza", "pinerolo", "pino torinese",
                "piossasco", "pont canavese", "reaglie", "reano",
                "rivalta di torino", "rivarolo canavese", "rivoli",
                "rondissone", "salassa", "san benigno canavese",
                "san maurizio canavese", "san mauro torinese",
                "san raffaele cimena", "sangano", "santena",
                "settimo torinese", "strambino", "superga", "torino",
                "torrazza piemonte", "trana", "traves", "trofarello",
                "valperga", "vauda canavese", "venaria reale",
                "villanova canavese", "villarbasse", "villaretto", "vinovo",
                "vische", "volpiano" };
    }

    /**
     * plain is the key that searchString and findRange compare against, format is the second file
     * field, and weight sets the result order.
     */
    public static class LocationStruct {
        public String plain;
        public String format;
        public int weight;
    }

}
