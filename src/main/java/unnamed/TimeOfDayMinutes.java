/*
 * Turns an entry's "time_of_day" into minutes after midnight for sorting. Named periods get fixed
 * values, and anything unreadable sorts last.
 */
package unnamed;

import java.util.function.ToIntFunction;

import org.json.JSONObject;

/**
 * Sort key for an entry: minutes after midnight of its "time_of_day".
 * Entries without a valid time of day sort last.
 */
public final class TimeOfDayMinutes implements ToIntFunction {
    @Override
    public final int applyAsInt(Object obj) {
        String time = ((JSONObject) obj).optString("time_of_day");
        // Only a whole-string match is kept. A missing key reads as "", and "24:00" or "7:30" fail
        // the pattern and become "".
        switch (time.matches("morning|afternoon|evening|([01][0-9]|2[0-3]):[0-5][0-9]") ? time : "") {
            case "evening":
                return 1080;
            case "":
                return Integer.MAX_VALUE;
            case "afternoon":
                return 720;
            case "morning":
                return 360;
            default:
                // "HH:MM"
                return Integer.parseInt(time.substring(3)) + (Integer.parseInt(time.substring(0, 2)) * 60);
        }
    }
}
