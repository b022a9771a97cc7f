/*
 * Parses a forecast JSON object into per-hour arrays covering exactly 18 hours from a start at
 * 06:00 or 18:00, plus optional hourly temperatures and air quality reading, sun events and night ranges. The
 * constructor rejects any other start or hour count with IllegalArgumentException and lets JSON
 * access errors surface as JSONException. formatTime and firstHour then read the parsed arrays as
 * hour offsets from start.
 */
package unnamed;

import java.time.LocalDateTime;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** An 18-hour forecast parsed from JSON into fixed-size arrays. Missing air
 *  quality values are null. */
public final class WeatherForecast {
    private static final int HOURS = 18;
    public static final int[] EPA_UPPER_BOUNDS = {50, 100, 150, 200, 300};

    public final int[] types;
    public final double[] mm = new double[HOURS];
    public final int[] chance = new int[HOURS];
    /** Hourly temperature from the optional "temperature" array, or null. */
    public final double[] temperature;
    public final Integer usAqi; public final Integer cnAqi;
    public final double[] sunHours; public final boolean[] sunrise; public final double[][] night;
    public final boolean snow;
    public final LocalDateTime start;

    public WeatherForecast(JSONObject json) throws JSONException {
        start = LocalDateTime.parse(json.getString("start"));
        if (start.getMinute() != 0 || (start.getHour() != 6 && start.getHour() != 18))
            throw new IllegalArgumentException("start");
        JSONArray hours = json.getJSONArray("hours");
        if (hours.length() != HOURS) throw new IllegalArgumentException("hours");
        // The third column is either present for every hour or for none.
        boolean noTypes = hours.getJSONArray(0).isNull(2);
        types = !noTypes ? new int[HOURS] : null;
        for (int i = 0; i < HOURS; i++) {
            JSONArray row = hours.getJSONArray(i);
            mm[i] = row.getDouble(0);
            chance[i] = row.getInt(1);
            if (!noTypes) types[i] = row.getInt(2);
        }
        JSONArray temps = json.optJSONArray("temperature");
        temperature = temps == null || temps.length() != HOURS ? null : new double[HOURS];
        for (int i = 0; temperature != null && i < HOURS; i++) temperature[i] = temps.getDouble(i);
        JSONObject air = json.optJSONObject("air_now");
        // The CN reading is read only when a US reading exists; without air data or a US value,
        // both stay null.
        if (air == null || air.isNull("us")) {
            usAqi = null;
            cnAqi = null;
        } else {
            usAqi = air.getInt("us");
            cnAqi = air.has("cn") && !air.isNull("cn") ? air.getInt("cn") : null;
        }
        JSONArray sun = json.getJSONArray("sun");
        sunHours = new double[sun.length()];
        sunrise = new boolean[sun.length()];
        for (int i = 0; i < sun.length(); i++) {
            // Each sun entry is a label and an hour offset, and sunrise is true only for the label
            // "sunrise".
            sunrise[i] = "sunrise".equals(sun.getJSONArray(i).getString(0));
            sunHours[i] = sun.getJSONArray(i).getDouble(1);
        }
        JSONArray nightRanges = json.getJSONArray("night");
        night = new double[nightRanges.length()][];
        for (int i = 0; i < nightRanges.length(); i++)
            night[i] = new double[]{nightRanges.getJSONArray(i).getDouble(0),
                    nightRanges.getJSONArray(i).getDouble(1)};
        snow = json.getBoolean("snow");
    }

    /** Formats an offset in hours from {@code start} as HH:mm; the very end
     *  of the range reads "24:00". */
    public String formatTime(double offset) {
        // A start of 18:00 with offset 6 gives 1440 minutes and reads "00:00", while a start of
        // 06:00 with offset 18 also gives 1440 but reads "24:00".
        long minutes = start.getHour() * 60L + Math.round(offset * 60);
        return offset == 18 && minutes == 24 * 60L ? "24:00"
                : String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
    }

    /**
     * Returns the first hour at or after startHour whose rain chance is at least 50 when likely is
     * true, or below 50 when it is false, and -1 if none; for example, chances 10 and 60 with
     * likely true give 1.
     */
    public int firstHour(int startHour, boolean likely) {
        for (int hour = startHour; hour < HOURS; hour++)
            if (chance[hour] >= 50 == likely) return hour;
        return -1;
    }
}
