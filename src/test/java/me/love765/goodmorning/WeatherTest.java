/*
 * Checks the widgets that draw from the stored forecast and schedule. State is written with
 * SyncHelper.writeSummary, widgets are placed in the shadow AppWidgetManager at given sizes, and
 * AlarmScheduler.scheduleAll redraws them. The assertions read the chart's content description,
 * the visibility of the empty view, the air and checklist text, and the checklist rows. forecast()
 * builds 18 hourly rows from 06:00 with rain from a chosen row. at() picks a timezone in which the
 * server clock reads a chosen hour.
 */
package me.love765.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import unnamed.ServerApi;
import unnamed.SyncHelper;
import unnamed.Util;

/** Weather, temperature, rain, air and checklist widgets. */
public class WeatherTest extends AppTestBase {
    /**
     * Each of the 18 rows is [amount, chance, 1]: 0 and 10 before rainFrom, 2.5 and 80 from it.
     * Temperature cycles through 3 to 9, so row 6 reads 9. Sunrise, sunset and night are given as
     * row offsets. air_now holds a US index of 72 and a CN index of 160.
     */
    JSONObject forecast(int rainFrom) throws Exception {
        JSONArray hours = new JSONArray(), temperature = new JSONArray();
        for (int i = 0; i < 18; i++) {
            hours.put(new JSONArray().put(i >= rainFrom ? 2.5 : 0).put(i >= rainFrom ? 80 : 10).put(1));
            temperature.put(3 + i % 7);
        }
        return new JSONObject().put("start", "2026-12-16T06:00").put("hours", hours).put("temperature", temperature)
                .put("sun", new JSONArray().put(new JSONArray().put("sunrise").put(1.2)).put(new JSONArray().put("sunset").put(10.5)))
                .put("night", new JSONArray().put(new JSONArray().put(12).put(18))).put("snow", false)
                .put("air_now", new JSONObject().put("us", 72).put("cn", 160));
    }

    /** A state whose server clock reads the given hour now, with the forecast starting at 06:00 that day. */
    JSONObject at(int hour, JSONObject forecast) throws Exception {
        // Picks a whole-hour offset at which local time reads hour. floorMod keeps the offset
        // within −12 to +11. For example, at 14:xx UTC, hour 8 gives (8 − 14 + 12) mod 24 − 12 =
        // −6.
        OffsetDateTime utc = OffsetDateTime.now(ZoneOffset.UTC);
        ZoneOffset zone = ZoneOffset.ofHours(Math.floorMod(hour - utc.getHour() + 12, 24) - 12);
        // The forecast starts at 06:00 local on that date, so hour 8 is row 2.
        forecast.put("start", utc.atZoneSameInstant(zone).toLocalDate() + "T06:00");
        return new JSONObject().put("timezone", zone.getId()).put("forecast", forecast);
    }

    /**
     * Creates a widget, sets its minimum width and maximum height in dp, then redraws all widgets.
     * The width is what selects the compact checklist at 180 dp.
     */
    int place(Class<? extends AppWidgetProvider> type, int widthDp, int heightDp) {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(type, R.layout.widget_list);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        AlarmScheduler.scheduleAll(app);
        return id;
    }

    View view(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }


    @Test
    public void forecastIsReadFromTheStateOrIsNull() throws Exception {
        // Without a summary there is no forecast.
        assertNull(AlarmScheduler.loadForecast(app, 1));
        SyncHelper.writeSummary(app, new JSONObject().put("forecast", forecast(3)));
        // Row 6 of the temperature cycle is 3 + 6 = 9.
        assertEquals(72, (int) AlarmScheduler.loadForecast(app, 1).usAqi);
        assertEquals(9.0, AlarmScheduler.loadForecast(app, 1).temperature[6], 0);
        // A start of 07:00 instead of 06:00 is rejected as null, and so are 17 rows instead of 18.
        SyncHelper.writeSummary(app, new JSONObject().put("forecast", forecast(3).put("start", "2026-12-16T07:00")));
        assertNull(AlarmScheduler.loadForecast(app, 1));
        JSONObject shortDay = forecast(3);
        shortDay.getJSONArray("hours").remove(0);
        SyncHelper.writeSummary(app, new JSONObject().put("forecast", shortDay));
        assertNull(AlarmScheduler.loadForecast(app, 1));
    }

    @Test
    public void weatherWidgetsDrawTheComingHoursOrAnEmptyState() throws Exception {
        // Clock at 08:00, rain from row 12, which is 18:00. The weather widget says dry until
        // 17:00, the full and rain widgets name the start of the rain, and the temperature widget
        // gives the 3° to 9° range.
        SyncHelper.writeSummary(app, at(8, forecast(12)));
        int weather = place(Widgets$Weather.class, 250, 110), full = place(Widgets$WeatherFull.class, 250, 110),
                rain = place(Widgets$Rain.class, 250, 110), temperature = place(Widgets$Temperature.class, 250, 110);
        ImageView chart = view(weather).findViewById(R.id.chart);
        assertNotNull(chart.getDrawable());
        assertEquals(View.GONE, view(weather).findViewById(R.id.empty).getVisibility());
        assertEquals("Dry until 17:00", chart.getContentDescription());
        assertEquals("Rain from 18:00", view(full).findViewById(R.id.chart).getContentDescription());
        assertEquals("Rain from 18:00", view(rain).findViewById(R.id.chart).getContentDescription());
        assertEquals("3° to 9°", view(temperature).findViewById(R.id.chart).getContentDescription());

        // At 17:00 the rain that began at 10:00 is still falling.
        SyncHelper.writeSummary(app, at(17, forecast(4).put("snow", true)));
        AlarmScheduler.scheduleAll(app);
        assertEquals("Snow until 24:00", view(full).findViewById(R.id.chart).getContentDescription());
        assertEquals("Snow until 24:00", view(weather).findViewById(R.id.chart).getContentDescription());
        // With temperature null, only the temperature widget shows its empty view; the rain rows
        // still draw the weather chart.
        SyncHelper.writeSummary(app, new JSONObject().put("forecast", forecast(0).put("temperature", JSONObject.NULL)));
        AlarmScheduler.scheduleAll(app);
        assertEquals(View.VISIBLE, view(temperature).findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, view(weather).findViewById(R.id.empty).getVisibility());
        // An empty summary leaves the rain widget on the no-data text.
        SyncHelper.writeSummary(app, new JSONObject());
        AlarmScheduler.scheduleAll(app);
        assertEquals(app.getString(R.string.weather_none), text(view(rain), R.id.empty));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void rainBarsShowOverTheNightShading() throws Exception {
        SyncHelper.writeSummary(app, at(6, forecast(12)));
        android.graphics.Bitmap chart = ((BitmapDrawable) ((ImageView) view(place(Widgets$Rain.class, 360, 200))
                .findViewById(R.id.chart)).getDrawable()).getBitmap();
        // x sits at 29/36 of the width, row 14.5 of 18, inside both the rain from row 12 and the
        // night from 12 to 18. bottom leaves out a 16 dp strip at the foot.
        int x = chart.getWidth() * 29 / 36, bottom = chart.getHeight() - Math.round(16 * app.getResources().getDisplayMetrics().density);
        // The pixel high in the plot shows only night shading, and the one halfway down must
        // differ from it because the rain bar is drawn there on top.
        assertNotEquals(chart.getPixel(x, bottom / 4), chart.getPixel(x, bottom / 2));
    }

    @Test
    public void airShowsTheIndexWithItsBand() throws Exception {
        SyncHelper.writeSummary(app, new JSONObject().put("forecast", forecast(3)));
        int id = place(Widgets$Air.class, 110, 110);
        // A US index of 72 falls in the Moderate band.
        assertEquals("72", text(view(id), R.id.value));
        assertEquals("Moderate", text(view(id), R.id.band));
        assertEquals(app.getString(R.string.air_label_us), text(view(id), R.id.label));
        // With language zh, the CN index 160 is shown and banded Unhealthy.
        SyncHelper.writeSummary(app, new JSONObject().put("forecast", forecast(3)).put("settings", new JSONObject().put("language", "zh")));
        AlarmScheduler.scheduleAll(app);
        assertEquals("160", text(view(id), R.id.value));
        assertEquals("Unhealthy", text(view(id), R.id.band));
        // A US index of 301 is Hazardous.
        SyncHelper.writeSummary(app, new JSONObject().put("forecast", forecast(3).put("air_now", new JSONObject().put("us", 301))));
        AlarmScheduler.scheduleAll(app);
        assertEquals("Hazardous", text(view(id), R.id.band));
        SyncHelper.writeSummary(app, new JSONObject());
        AlarmScheduler.scheduleAll(app);
        assertEquals(app.getString(R.string.air_none), text(view(id), R.id.band));
    }

    /**
     * a (evening) and d (morning, waiting) are done only when allDone, b at 07:30 is done, and c
     * is a routine with no time. Routines count only when the checklist settings ask for them, so
     * the total is 3.
     */
    JSONObject day(boolean allDone) throws Exception {
        return new JSONObject().put("date", LocalDate.now().toString()).put("tasks", new JSONArray()
                .put(new JSONObject().put("id", "a").put("text", "Evening walk").put("time_of_day", "evening").put("done", allDone))
                .put(new JSONObject().put("id", "b").put("text", "Pills").put("time_of_day", "07:30").put("done", true))
                .put(new JSONObject().put("id", "c").put("text", "Stretch").put("kind", "routine"))
                .put(new JSONObject().put("id", "d").put("text", "Email").put("time_of_day", "morning").put("waiting", true)
                        .put("done", allDone)));
    }


    @Test
    public void checklistSplitsTodaysTasksAndTicksThem() throws Exception {
        SyncHelper.writeSummary(app, new JSONObject().put("schedule", new JSONObject().put("days", new JSONArray().put(day(false)))));
        int id = place(Widgets$Checklist.class, 250, 300);
        assertEquals(View.VISIBLE, view(id).getVisibility());
        // The title reads 1 of 3 done, since only b is done.
        assertEquals(app.getString(R.string.checklist_title, 1, 3), text(view(id), R.id.title));
        List<View> rows = rows(id, "checklist");
        // Open tasks come first, the morning Email before the Evening walk, then a summary row for
        // the one done task, then that task ticked.
        assertEquals(4, rows.size());
        assertEquals("Email", text(rows.get(0), R.id.text));
        assertEquals(app.getString(R.string.checklist_waiting), text(rows.get(0), R.id.waiting));
        assertEquals("Evening walk", text(rows.get(1), R.id.text));
        assertFalse(((CheckBox) rows.get(1).findViewById(R.id.check)).isChecked());
        assertEquals(app.getString(R.string.checklist_done, 1), text(rows.get(2), R.id.text));
        assertTrue(((CheckBox) rows.get(3).findViewById(R.id.check)).isChecked());

        SyncHelper.writeSummary(app, new JSONObject().put("schedule", new JSONObject().put("days", new JSONArray().put(day(true)))));
        // With all done, the first row reads complete for 3. At 180 dp the compact layout shows
        // the done count instead.
        assertEquals(app.getString(R.string.checklist_complete, 3), text(rows(id, "checklist").get(0), R.id.text));
        int compact = place(Widgets$Checklist.class, 180, 300);
        assertEquals(app.getString(R.string.checklist_done, 3), text(rows(compact, "checklist").get(0), R.id.text));
        // routines true brings Stretch in as the first open row.
        SyncHelper.writeSummary(app, new JSONObject().put("schedule", new JSONObject().put("days", new JSONArray().put(day(true))))
                .put("checklist", new JSONObject().put("routines", true)));
        assertEquals("Stretch", text(rows(id, "checklist").get(0), R.id.text));
    }

    @Test
    public void checklistIsHiddenWhenOffOrEmptyAndDueAfterItsTime() throws Exception {
        JSONObject day = day(false);
        long now = System.currentTimeMillis();
        String later = LocalDateTime.now(ZoneId.systemDefault()).plusMinutes(90).toLocalTime().toString().substring(0, 5);
        String earlier = LocalDateTime.now(ZoneId.systemDefault()).minusMinutes(90).toLocalTime().toString().substring(0, 5);
        // dueStatus returns open while tasks remain, done when all are done, off when disabled,
        // empty for a day without tasks, and due once the due time has passed with tasks still
        // open.
        assertEquals("open", ServerApi.dueStatus(day, new JSONObject(), now));
        assertEquals("done", ServerApi.dueStatus(day(true), new JSONObject(), now));
        assertEquals("off", ServerApi.dueStatus(day, new JSONObject().put("enabled", false), now));
        assertEquals("empty", ServerApi.dueStatus(new JSONObject(), new JSONObject(), now));
        // Skipped when the ±90-minute times wrap past midnight, because the HH:mm string
        // comparison would then be reversed.
        if (later.compareTo(earlier) > 0) {
            assertEquals("open", ServerApi.dueStatus(day, new JSONObject().put("due", later), now));
            assertEquals("due", ServerApi.dueStatus(day, new JSONObject().put("due", earlier), now));
        }
        // The routine is not counted, so 3 of the 4 tasks.
        assertEquals(3, Util.buildChecklist(day, new JSONObject(), now).total);

        SyncHelper.writeSummary(app, new JSONObject().put("schedule", new JSONObject().put("days", new JSONArray().put(day)))
                .put("checklist", new JSONObject().put("enabled", false)));
        int id = place(Widgets$Checklist.class, 250, 300);
        // Disabled, or with no schedule, the widget is hidden; a day with open tasks makes it
        // visible again.
        assertEquals(View.GONE, view(id).getVisibility());
        SyncHelper.writeSummary(app, new JSONObject());
        AlarmScheduler.scheduleAll(app);
        assertEquals(View.GONE, view(id).getVisibility());
        SyncHelper.writeSummary(app, new JSONObject().put("schedule", new JSONObject().put("days", new JSONArray().put(day))));
        AlarmScheduler.scheduleAll(app);
        assertEquals(View.VISIBLE, view(id).getVisibility());
    }
}
