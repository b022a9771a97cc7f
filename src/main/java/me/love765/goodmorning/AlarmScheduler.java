/*
 * The provider every widget extends, and the receiver of the app's own broadcasts. onUpdate draws
 * each placed widget with buildRemoteViews (whose own body is the Air widget); a widget that
 * isAvailable denies is drawn with its root hidden, any other with it shown. scheduleAll redraws
 * every placed widget of every provider class and sets the day-change alarm (DAY) at the next
 * midnight of the server's clock. Broadcasts: DAY runs ActivityTask 4, REPLY (the answer typed
 * into a chat notification) runs ReceiverTask, and GENERATE or any other own action (SYNC, from
 * scheduleAlarm) runs IntentWorker; widget broadcasts go to super.
 */
package me.love765.goodmorning;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.res.ColorStateList;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityTask;
import unnamed.ColorPicker;
import unnamed.DayChecklist;
import unnamed.FlaggedPair;
import unnamed.IntentWorker;
import unnamed.ReceiverTask;
import unnamed.RemoteViewUtils;
import unnamed.ServerApi;
import unnamed.ThemePalette;
import unnamed.SyncHelper;
import unnamed.TextPaintFactory;
import unnamed.Util;
import unnamed.WeatherForecast;
import unnamed.WidgetFieldSelector;
import unnamed.WidgetListFactory;

public class AlarmScheduler extends AppWidgetProvider {
    public static final String DAY = "com.example.goodmorning.DAY";
    public static final String GENERATE = "com.example.goodmorning.GENERATE";
    public static final String REPLY = "com.example.goodmorning.REPLY";
    public static final String SYNC = "com.example.goodmorning.SYNC";
    public static final Class<?>[] PROVIDERS = {Widgets$Air.class, Widgets$Weather.class, Widgets$WeatherFull.class,
            Widgets$Rain.class, Widgets$Temperature.class, Widgets$Briefing.class, Widgets$News.class, Widgets$Week.class,
            Widgets$Today.class, Widgets$Chat.class, Widgets$QuickNote.class, Widgets$Checklist.class, Widgets$Portrait.class};

    /** The Air widget: the US index (the CN one in Chinese) with its EPA band, from the forecast. */
    public RemoteViews buildRemoteViews(Context ctx, int widgetId) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_air);
        FlaggedPair palette = ThemePalette.currentTheme(ctx);
        applyCommonStyle(ctx, views, palette, widgetId, new WidgetFieldSelector((byte) 24), new WidgetFieldSelector((byte) 25));
        ThemePalette.applyTextColor(views, palette, R.id.label, new WidgetFieldSelector((byte) 3));
        ThemePalette.applyTextColor(views, palette, R.id.value, new WidgetFieldSelector((byte) 2));
        ThemePalette.applyTextColor(views, palette, R.id.band, new WidgetFieldSelector((byte) 0));
        WeatherForecast forecast = loadForecast(ctx, widgetId);
        boolean china = "zh".equals(ServerApi.currentLocale(ctx).getLanguage());
        Integer index = forecast == null ? null : china && forecast.cnAqi != null ? forecast.cnAqi : forecast.usAqi;
        views.setTextViewText(R.id.label, ctx.getString(china && forecast != null && forecast.cnAqi != null
                ? R.string.air_label_cn : R.string.air_label_us));
        views.setTextViewText(R.id.value, index == null ? "–" : String.valueOf(index));
        int band = 0;
        while (index != null && band < WeatherForecast.EPA_UPPER_BOUNDS.length && index > WeatherForecast.EPA_UPPER_BOUNDS[band]) band++;
        views.setTextViewText(R.id.band, index == null ? ctx.getString(R.string.air_none)
                : ctx.getResources().getStringArray(R.array.air_bands)[band]);
        return views;
    }

    public boolean isAvailable(Context ctx) {
        return true;
    }

    /**
     * The widget as drawn: hidden at its root while it is not available, and shown again once it
     * is, since the home screen applies each update onto the view it already shows.
     */
    public final RemoteViews draw(Context ctx, int widgetId) {
        RemoteViews views = buildRemoteViews(ctx, widgetId);
        views.setViewVisibility(R.id.root, isAvailable(ctx) ? View.VISIBLE : View.GONE);
        return views;
    }

    @Override
    public void onUpdate(Context ctx, AppWidgetManager manager, int[] widgetIds) {
        for (int id : widgetIds) manager.updateAppWidget(id, draw(ctx, id));
        manager.notifyAppWidgetViewDataChanged(widgetIds, R.id.list);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager manager, int widgetId, Bundle options) {
        manager.updateAppWidget(widgetId, draw(ctx, widgetId));
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String action = intent.getAction();
        if (DAY.equals(action)) {
            new Thread(new ActivityTask(ctx, action, goAsync())).start();
        } else if (REPLY.equals(action)) {
            Bundle answer = RemoteInput.getResultsFromIntent(intent);
            CharSequence text = answer == null ? null : answer.getCharSequence("reply");
            new Thread(new ReceiverTask(ctx.getApplicationContext(), intent.getStringExtra("chat"),
                    text == null ? "" : text.toString(), intent.getBooleanExtra("immediate", false),
                    intent.getIntExtra("notification", 0), goAsync())).start();
        } else if (action != null && action.startsWith("com.example.goodmorning.")) {
            new Thread(new IntentWorker(action, ctx, intent, goAsync())).start();
        } else {
            super.onReceive(ctx, intent);
        }
    }

    /** Redraws every placed widget of every provider and sets the day-change alarm. */
    public static void scheduleAll(Context ctx) {
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        for (Class<?> provider : PROVIDERS) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(ctx, provider));
            if (ids.length == 0) continue;
            try {
                ((AlarmScheduler) provider.getDeclaredConstructor().newInstance()).onUpdate(ctx, manager, ids);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Clock server = SyncHelper.serverClock(ctx);
        long midnight = LocalDate.now(server).plusDays(1).atStartOfDay(server.getZone()).toInstant().toEpochMilli();
        ctx.getSystemService(AlarmManager.class).set(AlarmManager.RTC, midnight, broadcast(ctx, DAY, 0));
    }

    public static PendingIntent broadcast(Context ctx, String action, int code) {
        return PendingIntent.getBroadcast(ctx, code, new Intent(ctx, AlarmScheduler.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** A sync broadcast at the given time; the code keeps alarms apart. */
    public static void scheduleAlarm(Context ctx, long at, int code) {
        ctx.getSystemService(AlarmManager.class).set(AlarmManager.RTC_WAKEUP, at, broadcast(ctx, SYNC, code));
    }

    public static void cancelNotification(Context ctx, int id) {
        ctx.getSystemService(NotificationManager.class).cancel(id);
    }

    public static PendingIntent activityPendingIntent(Context ctx, Class<?> activity) {
        return PendingIntent.getActivity(ctx, activity.getName().hashCode(),
                new Intent(ctx, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** The card's border and fill, from the two pickers. */
    public static void applyCommonStyle(Context ctx, RemoteViews views, FlaggedPair palette, int widgetId,
                                        ColorPicker border, ColorPicker fill) {
        ThemePalette.applyFilterColor(views, palette, R.id.card_border, border);
        ThemePalette.applyFilterColor(views, palette, R.id.card_fill, fill);
    }

    /** The secretary's avatar: a custom portrait.png in the files dir, else f1, f2, m1 or m2 (unknown = f1). */
    public static void applyPortrait(Context ctx, RemoteViews views, JSONObject secretary) {
        String avatar = secretary == null ? "f1" : secretary.optString("avatar", "f1");
        Bitmap bitmap = customPortrait(ctx, avatar);
        if (bitmap != null) views.setImageViewBitmap(R.id.portrait, bitmap);
        else views.setImageViewResource(R.id.portrait, portraitRes(avatar));
    }

    /** The synced custom portrait when the avatar selects it and the file decodes, else null. */
    public static Bitmap customPortrait(Context ctx, String avatar) {
        File custom = new File(ctx.getFilesDir(), "portrait.png");
        return "custom".equals(avatar) && custom.exists() ? BitmapFactory.decodeFile(custom.getPath()) : null;
    }

    /** The built-in portrait for an avatar key; unknown keys get f1. */
    public static int portraitRes(String avatar) {
        return "f2".equals(avatar) ? R.drawable.portrait_f2
                : "m1".equals(avatar) ? R.drawable.portrait_m1
                : "m2".equals(avatar) ? R.drawable.portrait_m2 : R.drawable.portrait_f1;
    }

    /** What applying a pending confirmation does, by its setting. */
    public static String confirmLabel(Context ctx, JSONObject confirm) {
        String setting = confirm.optString("setting");
        return ctx.getString("language".equals(setting) ? R.string.confirm_language
                : "device_notifications_off".equals(setting) ? R.string.confirm_notifications : R.string.confirm_unlink);
    }

    /** A yyyy-MM-dd date in the given pattern, in the app's locale. */
    public static String formatDate(Context ctx, String date, String pattern) {
        return LocalDate.parse(date).format(DateTimeFormatter.ofPattern(pattern, ServerApi.currentLocale(ctx)));
    }

    /** The edition the Briefing widget greets with: the same key as its list's. */
    public static String greetingText(Context ctx, int widgetId) {
        return editionKey(ctx, widgetId);
    }

    /**
     * The briefing edition for now: the state's briefings "current", else by the server's hour
     * "gm" (morning, before 12), "ga" (afternoon, before 18) or "ge" (evening).
     */
    public static String editionKey(Context ctx, int widgetId) {
        JSONObject briefings = SyncHelper.readState(ctx).optJSONObject("briefings");
        String current = briefings == null ? "" : briefings.optString("current");
        if (!current.isEmpty()) return current;
        int hour = LocalDateTime.now(SyncHelper.serverClock(ctx)).getHour();
        return hour < 12 ? "gm" : hour < 18 ? "ga" : "ge";
    }

    /** The state's "forecast", or null when it is missing or invalid. */
    public static WeatherForecast loadForecast(Context ctx, int widgetId) {
        JSONObject json = SyncHelper.readState(ctx).optJSONObject("forecast");
        try {
            return json == null ? null : new WeatherForecast(json);
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Weather (mode 0), temperature (1) or rain (2) over the forecast's hours (all 18 when full,
     * else the next 9 from the current hour by the server's clock), drawn into a bitmap: night
     * ranges shaded, sunrise and sunset marked, the chance of rain as bars with the amount inside,
     * or the temperature as a line, hour labels below and a summary line above (from the current
     * hour on; for temperature its low and high), also the chart's content description. With no
     * forecast it shows a plain empty state.
     */
    public RemoteViews buildWeatherViews(Context ctx, int widgetId, int mode, boolean full, WeatherForecast forecast) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_weather);
        FlaggedPair palette = ThemePalette.currentTheme(ctx);
        applyCommonStyle(ctx, views, palette, widgetId, new WidgetFieldSelector((byte) 24), new WidgetFieldSelector((byte) 25));
        ThemePalette.applyTextColor(views, palette, R.id.empty, new WidgetFieldSelector((byte) 3));
        boolean none = forecast == null || mode == 1 && forecast.temperature == null;
        views.setViewVisibility(R.id.empty, none ? View.VISIBLE : View.GONE);
        views.setViewVisibility(R.id.chart, none ? View.GONE : View.VISIBLE);
        views.setTextViewText(R.id.empty, ctx.getString(R.string.weather_none));
        if (none) return views;
        ThemePalette colors = ThemePalette.shownPalette(ctx, palette);
        float density = ctx.getResources().getDisplayMetrics().density;
        int[] size = widgetSize(ctx, widgetId);
        int width = Math.round(Math.min(size[0], 400) * density), height = Math.round(Math.min(size[1], 220) * density);
        int hours = full ? 18 : 9;
        long elapsed = Duration.between(forecast.start, LocalDateTime.now(SyncHelper.serverClock(ctx))).toHours();
        int now = (int) Math.max(0, Math.min(17, elapsed)), from = full ? 0 : Math.min(now, 18 - hours);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TextPaintFactory paints = new TextPaintFactory(forecast, width, height, density, new String[]{forecast.formatTime(from)});
        Paint text = paints.createTextPaint(11, false), title = paints.createTextPaint(13, true);
        Paint fill = TextPaintFactory.createPaint(Paint.Style.FILL), line = TextPaintFactory.createPaint(Paint.Style.STROKE);
        text.setColor(colors.muted);
        title.setColor(colors.foreground);
        float top = 24 * density, bottom = height - 16 * density, step = (float) width / hours;
        fill.setColor(colors.surfaceLow);
        for (double[] night : forecast.night)
            canvas.drawRect((float) (night[0] - from) * step, top, (float) (Math.min(night[1], from + hours) - from) * step, bottom, fill);
        line.setColor(colors.highlight);
        line.setStrokeWidth(2 * density);
        for (int i = 0; i < forecast.sunHours.length; i++) {
            float x = (float) (forecast.sunHours[i] - from) * step;
            if (x >= 0 && x <= width) canvas.drawLine(x, top, x, bottom, line);
        }
        for (int hour = 0; hour < hours; hour++) {
            if (hour % 3 == 0) canvas.drawText(forecast.formatTime(from + hour), hour * step + 2 * density, height - 3 * density, text);
            if (mode == 1) continue;
            float bar = (bottom - top) * forecast.chance[from + hour] / 100f;
            // Divider stands apart from the night shading (surfaceLow) in every palette.
            fill.setColor(forecast.snow ? colors.border : colors.divider);
            canvas.drawRect(hour * step + density, bottom - bar, (hour + 1) * step - density, bottom, fill);
            fill.setColor(colors.accent);
            float amount = (float) Math.min(forecast.mm[from + hour] / 5.0, 1.0) * bar;
            canvas.drawRect(hour * step + density, bottom - amount, (hour + 1) * step - density, bottom, fill);
        }
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        if (mode == 1) {
            for (int hour = from; hour < from + hours; hour++) {
                low = Math.min(low, forecast.temperature[hour]);
                high = Math.max(high, forecast.temperature[hour]);
            }
            line.setColor(colors.accent);
            for (int hour = 1; hour < hours; hour++)
                canvas.drawLine((hour - 0.5f) * step, temperatureY(forecast.temperature[from + hour - 1], low, high, top, bottom),
                        (hour + 0.5f) * step, temperatureY(forecast.temperature[from + hour], low, high, top, bottom), line);
        }
        String summary = mode == 1 ? ctx.getString(R.string.weather_temperature, Math.round(low), Math.round(high))
                : weatherSummary(ctx, forecast, now, from + hours);
        canvas.drawText(summary, 2 * density, 16 * density, title);
        views.setImageViewBitmap(R.id.chart, bitmap);
        views.setContentDescription(R.id.chart, summary);
        return views;
    }

    static float temperatureY(double value, double low, double high, float top, float bottom) {
        return high == low ? (top + bottom) / 2 : (float) (bottom - (value - low) / (high - low) * (bottom - top));
    }

    /** When rain (or snow) starts or stops between the hours from and to. */
    public static String weatherSummary(Context ctx, WeatherForecast forecast, int from, int to) {
        boolean raining = forecast.chance[from] >= 50;
        int change = forecast.firstHour(from, !raining);
        String end = forecast.formatTime(to);
        if (change < 0 || change >= to)
            return raining ? ctx.getString(forecast.snow ? R.string.weather_snow_until : R.string.weather_rain_until, end)
                    : ctx.getString(R.string.weather_dry_until, end);
        return ctx.getString(raining ? R.string.weather_dry_from : forecast.snow ? R.string.weather_snow_from
                : R.string.weather_rain_from, forecast.formatTime(change));
    }

    /**
     * The Briefing or News widget: the edition's rows in a list; an edition that is not ready says
     * so, and a tap asks the server to write it (GENERATE) unless it is being written.
     */
    public RemoteViews buildBriefingViews(Context ctx, int widgetId, String edition, boolean news) {
        RemoteViews views = listViews(ctx, widgetId, news ? "news" : "briefing",
                news ? ctx.getString(R.string.widget_news) : "");
        JSONObject briefings = SyncHelper.readState(ctx).optJSONObject("briefings");
        JSONObject editions = briefings == null ? null : briefings.optJSONObject("editions");
        JSONObject entry = editions == null ? null : editions.optJSONObject(edition);
        String state = entry == null ? "" : entry.optString("state");
        views.setTextViewText(R.id.empty, ctx.getString("working".equals(state) ? R.string.briefing_working
                : "failed".equals(state) ? R.string.briefing_failed : R.string.briefing_generate));
        if (!"ready".equals(state) && !"working".equals(state))
            views.setOnClickPendingIntent(R.id.empty, PendingIntent.getBroadcast(ctx, edition.hashCode(),
                    new Intent(ctx, AlarmScheduler.class).setAction(GENERATE).putExtra("edition", edition),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /** The Today ("today": the current day's events and to-dos) or Week ("week") widget. */
    public RemoteViews buildListViews(int widgetId, Context ctx, String kind) {
        boolean today = "today".equals(kind);
        RemoteViews views = listViews(ctx, widgetId, kind, today
                ? formatDate(ctx, LocalDate.now(SyncHelper.serverClock(ctx)).toString(), "EEEE d MMMM")
                : ctx.getString(R.string.widget_week_title));
        views.setTextViewText(R.id.empty, ctx.getString(today ? R.string.widget_today_empty : R.string.widget_free));
        return views;
    }

    /**
     * The shared list widget: its card, a title (hidden when empty), the rows that ListService
     * serves for kind, taps through RowActivity, and the empty view while there are no rows.
     */
    public static RemoteViews listViews(Context ctx, int widgetId, String kind, String title) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_list);
        FlaggedPair palette = ThemePalette.currentTheme(ctx);
        applyCommonStyle(ctx, views, palette, widgetId, new WidgetFieldSelector((byte) 24), new WidgetFieldSelector((byte) 25));
        ThemePalette.applyTextColor(views, palette, R.id.title, new WidgetFieldSelector((byte) 2));
        ThemePalette.applyTextColor(views, palette, R.id.empty, new WidgetFieldSelector((byte) 3));
        views.setTextViewText(R.id.title, title);
        views.setViewVisibility(R.id.title, title.isEmpty() ? View.GONE : View.VISIBLE);
        views.setRemoteAdapter(R.id.list, new Intent(ctx, ListService.class).putExtra("kind", kind)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .setData(Uri.parse("widget://" + kind + "/" + widgetId)));
        views.setEmptyView(R.id.list, R.id.empty);
        views.setPendingIntentTemplate(R.id.list, PendingIntent.getActivity(ctx, widgetId,
                new Intent(ctx, RowActivity.class), PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    /** The Checklist widget: today's tasks in its list, its title saying how many are done. */
    public static RemoteViews buildChecklistViews(Context ctx, int widgetId, JSONObject state, JSONObject checklist) {
        JSONObject day = SyncHelper.currentDay(state, SyncHelper.serverClock(ctx));
        DayChecklist job = day == null ? null : Util.buildChecklist(day, checklist, System.currentTimeMillis());
        RemoteViews views = listViews(ctx, widgetId, "checklist", job == null ? ctx.getString(R.string.widget_checklist)
                : ctx.getString(R.string.checklist_title, job.done, job.total));
        views.setTextViewText(R.id.empty, ctx.getString(R.string.checklist_empty));
        return views;
    }

    /** A checklist that is off or has nothing today is not shown. */
    public static boolean isStatusHidden(String status) {
        return "off".equals(status) || "empty".equals(status);
    }

    /** The widget's portrait size in dp: {min width, max height}, 110 where unknown. */
    public static int[] widgetSize(Context ctx, int widgetId) {
        Bundle options = AppWidgetManager.getInstance(ctx).getAppWidgetOptions(widgetId);
        return new int[]{options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 110),
                options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110)};
    }

    public static String pixelText(String text, boolean pixel) {
        return pixel ? text.toUpperCase(Locale.ROOT) : text;
    }

    /** The row over a complete checklist. */
    public static RemoteViews checklistHeader(Context ctx, FlaggedPair palette, DayChecklist checklist, boolean pixel) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.row_text);
        ThemePalette.applyFilterColor(views, palette, R.id.card_fill, new WidgetFieldSelector((byte) 26));
        ThemePalette.applyTextColor(views, palette, R.id.text, new WidgetFieldSelector((byte) 23));
        views.setTextViewText(R.id.text, pixelText(ctx.getString(R.string.checklist_complete, checklist.total), pixel));
        return views;
    }

    /** A task whose check box ticks it on the server through RowActivity (extras "id" and "date"). */
    public static RemoteViews taskRow(Context ctx, FlaggedPair palette, JSONObject task, String key, boolean compact, boolean pixel) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.row_task);
        boolean done = task.optBoolean("done");
        ThemePalette.applyFilterColor(views, palette, R.id.card_fill, new WidgetFieldSelector((byte) 25));
        ThemePalette.applyTextColor(views, palette, R.id.text, new WidgetFieldSelector((byte) (done ? 3 : 2)));
        ThemePalette.applyTextColor(views, palette, R.id.waiting, new WidgetFieldSelector((byte) 0));
        views.setTextViewText(R.id.text, pixelText(task.optString("text"), pixel));
        views.setTextViewTextSize(R.id.text, TypedValue.COMPLEX_UNIT_SP, compact ? 12 : 14);
        WidgetListFactory.setTextOrHide(views, R.id.waiting, task.optBoolean("waiting") && !compact
                ? ctx.getString(R.string.checklist_waiting) : "");
        RemoteViewUtils.setCheckedState(views, done);
        FlaggedPair<ThemePalette, ThemePalette> pair = palette;
        RemoteViewUtils.setCheckTintStates(views, ColorStateList.valueOf(pair.offValue.accent), ColorStateList.valueOf(pair.onValue.accent));
        RemoteViewUtils.setCheckedResponse(views, RemoteViews.RemoteResponse.fromFillInIntent(
                new Intent().putExtra("id", task.optString("id")).putExtra("date", key)));
        views.setContentDescription(R.id.check, ctx.getString(done ? R.string.widget_tick_open : R.string.widget_tick_done,
                task.optString("text")));
        return views;
    }

    public static RemoteViews doneHeading(Context ctx, FlaggedPair palette, int count, boolean pixel) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.row_section);
        ThemePalette.applyFilterColor(views, palette, R.id.card_fill, new WidgetFieldSelector((byte) 25));
        ThemePalette.applyTextColor(views, palette, R.id.text, new WidgetFieldSelector((byte) 3));
        views.setImageViewResource(R.id.icon, R.drawable.desk_secretary);
        views.setTextViewText(R.id.text, pixelText(ctx.getString(R.string.checklist_done, count), pixel));
        return views;
    }
}
