/*
 * Turns route steps into display data for a turn-by-turn list: getImageUrl picks a remote image or
 * a local resource URI for each step, and getManoeuvre builds the localized instruction text.
 * Instruction text is chosen first from the step state and can then be replaced by the text for
 * the numeric direction code; public transport routes try a separate path first.
 * enablePublicTransport compares the town names of two address strings with the town lists from
 * LocationsReader and returns 0, 1 or 2. The remaining helpers format durations, distances and a
 * zone icon, and every method is static and keeps no state.
 */
package it.seat.utils;

import android.content.Context;

import it.seat.map.search.LocationsReader;
import it.seat.model.route.RouteStep;
import it.seat.model.route.enums.RouteStepState;
import it.seat.tuttocitta.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Route {

    /**
     * Builds a junction image file name from the step's two-digit turn code and its crossing code.
     * The tens digit (steer) sets a shift: for any steer other than 1 the units digit (symbol) is
     * raised by 9 minus steer and wrapped once by subtracting 8. Example: turn code 35 gives steer
     * 3, shift 6, and symbol 5 + 6 = 11, which wraps to 3 and becomes 13 after adding 10.
     */
    public static String getManoeuvreImage(RouteStep r) {
        int steer = (r.getTurnCode() / 10);
        int symbol = (r.getTurnCode() % 10);
        int rotch = 0;
        int imbrigliatura = 0;
        String res;

        // Ruota la svolta rispetto alla direzione di provenienza
        if (steer != 1) {
            imbrigliatura = 9 - steer;
            symbol += imbrigliatura;
            if (symbol > 8)
                symbol = symbol - 8;
        }
        symbol += 10;

        // Incrocio attuale
        rotch = r.getCrossingCode();

        // A symbol of 11 after the shift and offset returns one fixed image, whatever the crossing
        // code.
        if (symbol == 11)
            res = "i017f15.png";
        else {

            // corregge l'incrocio a seconda della posizione di provenienza
            rotch = ((rotch << imbrigliatura) | (rotch >> (8 - imbrigliatura))) & 0xFF;


            // formatta l'incrocio su 3 cifre
            res = String.format("%03d", rotch);

            // Aggiunge il codice della svolta
            res += String.format("f%02d", symbol);
            // Aggiunge l'estensione .png
            res += ".png";
            res = "i" + res;
        }

        return res;
    }

    /**
     * Returns the icon for step r as a string: either a remote junction image URL or an
     * android.resource URI for a bundled drawable. The special states are checked first.
     * Otherwise, on public transport routes the previous step's direction and this step's
     * direction pick the image. Any other step gets a computed junction image only when both its
     * crossing code and its turn code are nonzero. prec may be null.
     */
    public static String getImageUrl(RouteStep prec, RouteStep r, boolean hasPublicTransport) {

        String image = "";
        // A missing state is handled as TURN, as in getManoeuvre.
        RouteStepState nstate = (r.getState() != null) ? r.getState() : RouteStepState.TURN;

        if (nstate.equals(RouteStepState.ROUNDABOUT_IN)) {
            image = "http://img.mapsite.example/tc/img/android/incroci/rotonda.png";
        } else if (nstate.equals(RouteStepState.CONTROLLED_ACCESS_IN)) {
            image = "http://img.mapsite.example/tc/img/android/incroci/strada.png";
        }
        else if (nstate.equals(RouteStepState.CONTROLLED_ACCESS_OUT)) {
            image = "http://img.mapsite.example/tc/img/android/incroci/fine_autostrada.png";
        } else if (nstate.equals(RouteStepState.FERRY_BOAT_IN)) {
            image = "http://img.mapsite.example/tc/img/android/incroci/traghetto.png";
        }

        else if (nstate.equals(RouteStepState.START)) {
            // Appending the drawable id to the package's android.resource URI makes START and END
            // return the same kind of string as the remote branches.
            image = "android.resource://it.seat.tuttocitta/" + R.drawable.ic_route_go_32;
        }

        else if (nstate.equals(RouteStepState.END)) {
            image = "android.resource://it.seat.tuttocitta/" + R.drawable.ic_route_arrive_32;
        }


        else {

            if (hasPublicTransport) {

                // The previous step's direction 99 is checked before r's own code, so it selects
                // piedi.png even when r has direction 98.
                if (prec != null && prec.getDirection() == 99) {
                    image = "http://img.mapsite.example/tc/img/android/incroci/piedi.png";
                } else if (r.getDirection() == 98) {
                    // For direction 98 the image follows the transport type string; a type other
                    // than TRAM, BUS or METRO gets the transparent drawable.
                    if (r.getPublicTrasport().equals("TRAM")) {
                        image = "http://img.mapsite.example/tc/img/android/incroci/tram.png";
                    } else if (r.getPublicTrasport().equals("BUS")) {
                        image = "http://img.mapsite.example/tc/img/android/incroci/bus.png";
                    } else if (r.getPublicTrasport().equals("METRO")) {
                        image = "http://img.mapsite.example/tc/img/android/incroci/metro.png";
                    } else {
                        image = "android.resource://it.seat.tuttocitta/" + R.drawable.transparent_32;
                    }

                } else if ((r.getDirection() == 0) && !nstate.equals(RouteStepState.END) || r.getDirection() == 9) {
                    image = "http://img.mapsite.example/tc/img/android/incroci/piedi.png";
                } else {

                    // A zero crossing code or a zero turn code falls back to the transparent
                    // placeholder instead of a junction image.
                    if (r.getCrossingCode() != 0 && r.getTurnCode() != 0) {
                        image = "http://img.mapsite.example/tc/img/android/incroci/" + Route.getManoeuvreImage(r);
                    } else {
                        image = "android.resource://it.seat.tuttocitta/" + R.drawable.transparent_32;
                    }


                }


            }

            else {
                // Non-public routes use only this rule, so they never get piedi.png or the vehicle
                // images.
                if (r.getCrossingCode() != 0 && r.getTurnCode() != 0) {
                    image = "http://img.mapsite.example/tc/img/android/incroci/" + Route.getManoeuvreImage(r);
                } else {
                    image = "android.resource://it.seat.tuttocitta/" + R.drawable.transparent_32;
                }
            }


        }


        return image;
    }


    /**
     * Returns the localized instruction for step r. With isPublic, the text from getManoeuvreAtm
     * is returned whenever it is not blank. Otherwise the state picks a string resource, filled
     * with the address, the destination address or the roundabout exit. A state with no case,
     * including a null state read as TURN, falls to the direction-based text.
     */
    public static String getManoeuvre(Context ctx, RouteStep r, boolean isPublic) {
        String manoeuvre = "";
        RouteStepState nstate = (r.getState() != null) ? r.getState() : RouteStepState.TURN;
        if (isPublic) {
            manoeuvre = getManoeuvreAtm(ctx, r);
            // An empty result means getManoeuvreAtm had no text for this step, so the state-based
            // text below is used instead.
            if (manoeuvre != null && !manoeuvre.trim().isEmpty()) {
                return manoeuvre;
            }
        }

        switch (nstate) {
            case CONTROLLED_ACCESS_CONTINUE:
                manoeuvre = ctx.getString(R.string.routing_manouvre_access_continue, r.getAddress());
                break;
            case CONTROLLED_ACCESS_IN:
                // A null or blank destination address selects the shorter resource that takes no
                // address argument.
                if (r.getToAddress() == null || r.getToAddress().trim().equals(""))
                    manoeuvre = ctx.getString(R.string.routing_manouvre_access_in);
                else
                    manoeuvre = ctx.getString(R.string.routing_manouvre_access_in_add, r.getToAddress());
                break;
            case CONTROLLED_ACCESS_OUT:
                manoeuvre = ctx.getString(R.string.routing_manouvre_access_out, r.getAddress());
                break;
            case FRONTAGE_IN:
                manoeuvre = ctx.getString(R.string.routing_manouvre_frontage_in, r.getAddress());
                break;
            case FRONTAGE_OUT:
                manoeuvre = ctx.getString(R.string.routing_manouvre_frontage_out, r.getAddress());
                break;
            case ROUNDABOUT_IN:
                // The roundabout text always includes the exit, and it adds the destination
                // address only when that address is non-blank.
                if (r.getToAddress() == null || r.getToAddress().trim().equals(""))
                    manoeuvre = ctx.getString(R.string.routing_manouvre_roundabout_in, r.getRoundExit());
                else
                    manoeuvre = ctx.getString(R.string.routing_manouvre_roundabout_in_addr, r.getRoundExit(), r.getToAddress());
                break;
            case ROUNDABOUT_OUT:
                manoeuvre = ctx.getString(R.string.routing_manouvre_roundabout_out, r.getAddress());
                break;
            case FERRY_BOAT_IN:
                manoeuvre = ctx.getString(R.string.routing_manouvre_boat_in, r.getAddress());
                break;
            case FERRY_BOAT_OUT:
                manoeuvre = ctx.getString(R.string.routing_manouvre_boat_out, r.getAddress());
                break;
            case START:
                manoeuvre = ctx.getString(R.string.routing_manouvre_start, r.getAddress());
                break;
            case END:
            case STOP:
                manoeuvre = ctx.getString(R.string.routing_manouvre_stop, r.getAddress());
                break;
            default:
                manoeuvre = getManouvreByDirection(ctx, r, manoeuvre);
        }
        // After the switch, a step with no destination address and direction 0, 1 or 2 has its
        // text replaced by the direction text, unless its state is one of the five excluded here.
        // For example, a FRONTAGE_IN step with direction 1 ends with the turn-left text. This
        // check uses isEmpty, so a destination address made only of spaces does not trigger it.
        if ((r.getToAddress() == null || r.getToAddress().isEmpty())
                && !nstate.equals(RouteStepState.END)
                && !nstate.equals(RouteStepState.CONTROLLED_ACCESS_IN)
                && !nstate.equals(RouteStepState.ROUNDABOUT_IN)
                && !nstate.equals(RouteStepState.ROUNDABOUT_OUT)
                && !nstate.equals(RouteStepState.FERRY_BOAT_IN)
                && (r.getDirection() >= 0 && r.getDirection() <= 2))
            manoeuvre = getManouvreByDirection(ctx, r, manoeuvre);

        return manoeuvre;

    }

    /**
     * END gets its own text. START sets a start text and then falls through, so directions 9, 99,
     * 98, 97 and 0 replace that text. Any other state is handled by direction alone. For any other
     * direction the result stays "", or the start text for START.
     */
    private static String getManoeuvreAtm(Context ctx, RouteStep r) {
        String manoeuvre = "";
        RouteStepState nstate = (r.getState() != null) ? r.getState() : RouteStepState.TURN;

        switch (nstate) {
            case END:
                manoeuvre = ctx.getString(R.string.routing_manouvre_atm_end, r.getAddress());
                break;
            case START:
                manoeuvre = ctx.getString(R.string.routing_manouvre_atm_start, r.getAddress());
                // falls through: the direction may replace the start text
            default:
                switch (r.getDirection()) {
                    case 9:
                        manoeuvre = ctx.getString(R.string.routing_manouvre_turn_follow, convertMeter2Km(r.getDistance()));
                        break;
                    case 99:
                        manoeuvre = ctx.getString(R.string.routing_manouvre_turn_bus_off, r.getAddress());
                        break;
                    case 98:
                        // Index 1 is read, so a direction-98 address needs at least one '|'. The
                        // first two pieces fill the text along with the transport type and
                        // getPublicStop().
                        String bus_stop[] = r.getAddress().split("\\|");
                        manoeuvre = ctx.getString(R.string.routing_manouvre_turn_bus_stops, r.getPublicTrasport(), bus_stop[0].trim(), bus_stop[1].trim(), r.getPublicStop());
                        break;
                    case 97:
                        manoeuvre = ctx.getString(R.string.routing_manouvre_turn_bus_on, r.getAddress());
                        break;
                    case 0:
                        String address = "";
                        // Prefers the step address, falls back to the destination address, and
                        // leaves "" when both are null or empty.
                        if (r.getAddress() != null && r.getAddress().length() > 0)
                            address = r.getAddress();
                        else if (r.getToAddress() != null && r.getToAddress().length() > 0)
                            address = r.getToAddress();
                        manoeuvre = ctx.getString(R.string.routing_manouvre_turn_straight_on, address);
                }

        }


        return manoeuvre;

    }

    /**
     * Maps direction codes 0 to 6 and 9 to instruction resources. Any other code returns the
     * incoming manoeuvre unchanged, which is how the second call in getManoeuvre keeps the state
     * text.
     */
    private static String getManouvreByDirection(Context ctx, RouteStep r, String manoeuvre) {
        switch (r.getDirection()) {
            case 9:
                // The distance goes through convertMeter2Km, so a zero distance gives the follow
                // text with an empty distance.
                manoeuvre = ctx.getString(R.string.routing_manouvre_turn_follow, convertMeter2Km(r.getDistance()));
                break;
            case 0:
                String address = "";
                if (r.getAddress() != null && r.getAddress().length() > 0)
                    address = r.getAddress();
                else if (r.getToAddress() != null && r.getToAddress().length() > 0)
                    address = r.getToAddress();
                manoeuvre = ctx.getString(R.string.routing_manouvre_turn_straight_on, address);
                break;
            case 1:
                manoeuvre = ctx.getString(R.string.routing_manouvre_turn_left, r.getAddress());
                break;
            case 2:
                manoeuvre = ctx.getString(R.string.routing_manouvre_turn_right, r.getAddress());
                break;
            case 4:
                manoeuvre = ctx.getString(R.string.routing_manouvre_turn_right_now, r.getAddress());
                break;
            case 3:
                manoeuvre = ctx.getString(R.string.routing_manouvre_turn_left_now, r.getAddress());
                break;
            case 5:
                // Only a null address selects the exit text without a name; an empty address still
                // uses the named variant.
                if (r.getAddress() != null)
                    manoeuvre = ctx.getString(R.string.routing_manouvre_turn_exit_at, r.getAddress());
                else
                    manoeuvre = ctx.getString(R.string.routing_manouvre_turn_exit);
                break;
            case 6:
                manoeuvre = ctx.getString(R.string.routing_manouvre_turn_merge, r.getAddress());
                break;
            default:
                break;
        }
        return manoeuvre;
    }

    /**
     * Returns 1 when both town names are in the ATM town list and 0 when only one of them is. When
     * neither is, it returns 2 if both are in the T5 list and 0 otherwise. Null, empty or
     * unmatched input gives 0. Each text is cut at the first '(' or ',', trimmed and lowercased,
     * so "Milano (MI)" becomes "milano".
     */
    public static int enablePublicTransport(String from_txt, String to_txt) {
        int result = 1;

        if (from_txt == null || to_txt == null)
            result = 0;
        else {
            String from_splitted[] = from_txt.split("\\(|\\,");
            String to_splitted[] = to_txt.split("\\(|\\,");

            // split drops trailing empty strings, so a text made only of '(' and ',' gives an
            // empty array and the result 0.
            if (from_splitted.length == 0 || to_splitted.length == 0)
                result = 0;
            else {

                String from = from_splitted.length >= 0 ? from_splitted[0].trim().toLowerCase() : from_txt.trim().toLowerCase();
                String to = to_splitted.length >= 0 ? to_splitted[0].trim().toLowerCase() : to_txt.trim().toLowerCase();
                // A text that starts with '(' or ',' has an empty first piece, e.g. "(x" splits
                // into "" and "x", so it gives 0.
                if (from.length() == 0 || to.length() == 0)
                    result = 0;
                else {
                    String array[] = LocationsReader.getATMTown();
                    int chk = searchInArray(array, from, to);
                    if (chk == 2)
                        return 1;
                    else if (chk == 1)
                        return 0;
                    else {
                        chk = searchInArray(LocationsReader.getT5Town(), from, to);
                        if (chk == 2)
                            return 2;
                        else
                            result = 0;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts how many of the two keys are found in the array.
     */
    private static int searchInArray(String array[], String keyFrom, String keyTo) {
        // An entry equal to both keys counts twice, so identical from and to names reach 2 from
        // one entry. The early return is checked only on entries that don't match keyTo, so a
        // later duplicate of keyFrom can raise the count to 3. enablePublicTransport then handles
        // that count like no match and tries the T5 list.
        int i, chk = 0;
        for (i = 0; i < array.length; i++) {
            if (array[i].trim().equals(keyFrom))
                chk++;
            if (array[i].trim().equals(keyTo))
                chk++;
            else if (chk == 2)
                return chk;
        }
        return chk;
    }

    /**
     * Formats a duration in seconds as Italian text (days, hours, minutes or seconds).
     */
    public static String convertSec2HMS(int seconds) {

        String days = "giorn";
        String minutes = "minut";
        String hours = "or";
        // Seconds appear only when the total is under a minute. For example, 90061 gives 25 hours,
        // hence day 1, hour 1 and min 1, and returns "1 giorno 1 ora 1 minuto".
        int sec = seconds % 60;
        int min = seconds % 3600 / 60;
        int hour = seconds / 60 / 60;
        int day = hour / 24;
        if (day > 0) {
            hour = hour % 24;
            // Each suffix depends on whether its count is 1: o or i for giorn, minut and second,
            // and a or e for or. Zero parts are still printed, so 3600 gives "1 ora 0 minuti".
            return String.format("%d " + days + "%s %d " + hours + "%s %d " + minutes + "%s", day, (day == 1) ? "o" : "i", hour, (hour == 1) ? "a" : "e", min, (min == 1) ? "o" : "i");
        } else if (hour > 0)
            return String.format("%d " + hours + "%s %d " + minutes + "%s", hour, (hour == 1) ? "a" : "e", min, (min == 1) ? "o" : "i");
        else if (min > 0)
            return String.format("%d " + minutes + "%s", min, ((min == 1) ? "o" : "i"));
        else
            return String.format("%d second%s", sec, ((sec == 1) ? "o" : "i"));

    }

    /**
     * String convertMeter2Km
     */
    public static String convertMeter2Km(int meters) {
        String result;
        // Zero meters returns an empty string rather than "0 m".
        if (meters == 0)
            result = "";
        else {
            // The number format follows the default locale for grouping and decimal separator.
            // Below 1000 meters the value is shown in meters, e.g. "850 m". From 1000 on it is
            // shown in km with at most one decimal, so 12345 gives "12.3 km" in an English locale
            // and "12,3 km" in an Italian one.
            NumberFormat format = DecimalFormat.getNumberInstance();
            if (meters < 1000)
                result = String.format("%s m", format.format(meters));
            else {
                format.setMaximumFractionDigits(1);
                result = String.format("%s km", format.format((float) meters / 1000.f));
            }
        }

        return result;

    }

    /**
     * Get Zone Public icon
     */
    public static int getPtZoneIcon(int pzone) {
        // Only zone 2 has an icon; any other zone returns 0.
        int result = 0;
        switch (pzone) {
            case 2:
                result = R.drawable.ttt;
                break;
        }
        return result;
    }
}
