/*
 * The provider every widget extends, and the receiver of the app's own broadcasts. onUpdate draws
 * each placed widget with buildRemoteViews (whose own body is the Air widget); a widget that
 * isAvailable denies is drawn with its root hidden. scheduleAll redraws every placed widget of
 * every provider class and sets the next day-change alarm (DAY). Broadcasts: DAY runs ActivityTask
 * 4, REPLY (the answer typed into a chat notification) runs ReceiverTask, and GENERATE or any
 * other own action (SYNC, from scheduleAlarm) runs IntentWorker; widget broadcasts go to super.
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
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

import unnamed.ActivityTask;
import unnamed.ColorPicker;
import unnamed.FlaggedPair;
import unnamed.IntentWorker;
import unnamed.ReceiverTask;
import unnamed.ServerApi;
import unnamed.ThemePalette;
import unnamed.TransferJob;
import unnamed.SyncHelper;
import unnamed.WeatherForecast;
import unnamed.WidgetFieldSelector;

public class AlarmScheduler extends AppWidgetProvider {
    public static final String DAY = "com.example.goodmorning.DAY";
    public static final String GENERATE = "com.example.goodmorning.GENERATE";
    public static final String REPLY = "com.example.goodmorning.REPLY";
    public static final String SYNC = "com.example.goodmorning.SYNC";
    public static final Class<?>[] PROVIDERS = {Widgets$Air.class, Widgets$Weather.class, Widgets$WeatherFull.class,
            Widgets$Rain.class, Widgets$Temperature.class, Widgets$Briefing.class, Widgets$News.class, Widgets$Week.class,
            Widgets$Today.class, Widgets$Chat.class, Widgets$QuickNote.class, Widgets$Checklist.class, Widgets$Portrait.class};

    public RemoteViews buildRemoteViews(Context ctx, int widgetId) {
        throw new UnsupportedOperationException("issue 10: air widget");
    }

    public boolean isAvailable(Context ctx) {
        return true;
    }

    /** The widget as drawn: hidden at its root while it is not available. */
    public final RemoteViews draw(Context ctx, int widgetId) {
        RemoteViews views = buildRemoteViews(ctx, widgetId);
        if (!isAvailable(ctx)) views.setViewVisibility(R.id.root, View.GONE);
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

    /** Redraws every placed widget of every provider and sets the next day-change alarm. */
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
        long midnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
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
        File custom = new File(ctx.getFilesDir(), "portrait.png");
        Bitmap bitmap = "custom".equals(avatar) && custom.exists() ? BitmapFactory.decodeFile(custom.getPath()) : null;
        if (bitmap != null) views.setImageViewBitmap(R.id.portrait, bitmap);
        else views.setImageViewResource(R.id.portrait, "f2".equals(avatar) ? R.drawable.portrait_f2
                : "m1".equals(avatar) ? R.drawable.portrait_m1
                : "m2".equals(avatar) ? R.drawable.portrait_m2 : R.drawable.portrait_f1);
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

    public static WeatherForecast loadForecast(Context ctx, int widgetId) {
        throw new UnsupportedOperationException("issue 10: forecast");
    }

    public RemoteViews buildWeatherViews(Context ctx, int widgetId, int mode, boolean full, WeatherForecast forecast) {
        throw new UnsupportedOperationException("issue 10: weather widgets");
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

    public static RemoteViews buildChecklistViews(Context ctx, int widgetId, JSONObject state, JSONObject checklist) {
        throw new UnsupportedOperationException("issue 10: checklist widget");
    }

    public static boolean isStatusHidden(String status) {
        throw new UnsupportedOperationException("issue 10: checklist widget");
    }

    public static int[] widgetSize(Context ctx, int widgetId) {
        throw new UnsupportedOperationException("issue 10: checklist widget");
    }

    public static RemoteViews checklistHeader(Context ctx, FlaggedPair palette, TransferJob checklist, boolean pixel) {
        throw new UnsupportedOperationException("issue 10: checklist widget");
    }

    public static RemoteViews taskRow(Context ctx, FlaggedPair palette, JSONObject task, String key, boolean compact, boolean pixel) {
        throw new UnsupportedOperationException("issue 10: checklist widget");
    }

    public static RemoteViews doneHeading(Context ctx, FlaggedPair palette, int count, boolean pixel) {
        throw new UnsupportedOperationException("issue 10: checklist widget");
    }
}
