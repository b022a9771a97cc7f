/*
 * Builds the chat widget in four steps: size the reply area from the widget's maximum height, tint
 * each view from the day/night palette pair, read the synced state, then fill text and tap targets
 * in one of three exclusive modes. Without an account token it shows a link prompt that opens
 * linking. With a token, an undelivered message comes first and returns early with a resend tap.
 * Otherwise an optional confirm row is shown and the active chat's title, state hint and reply are
 * filled; the root opens the conversation and the composer opens AskActivity.
 */
package me.love765.goodmorning;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

import unnamed.FlaggedPair;
import unnamed.SyncHelper;
import unnamed.ServerApi;
import unnamed.ThemePalette;
import unnamed.WidgetFieldSelector;

public class Widgets$Chat extends AlarmScheduler {
    @Override public final RemoteViews buildRemoteViews(Context ctx, int widgetId) {
        // The reply gets as many lines as the widget height leaves room for.
        int heightDp = AppWidgetManager.getInstance(ctx)
                .getAppWidgetOptions(widgetId)
                .getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 180);
        boolean compact = heightDp < 190;     // below this, the title row is hidden
        int fixedDp = compact ? 150 : 176;
        // Traces: at the default height of 180, compact is true, so (180 - 150) / 18 = 1 line. At
        // 300, (300 - 176) / 18 = 6 lines after integer division. At 500, 324 / 18 = 18 is clamped
        // to 12. A very short widget gives a negative quotient, which is raised to 1.
        int maxLines = Math.max(1, Math.min(12, (heightDp - fixedDp) / 18));

        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_chat);
        views.setInt(R.id.reply, "setMaxLines", maxLines);
        views.setViewVisibility(R.id.title, compact ? View.GONE : View.VISIBLE);

        // The pair's first element serves as the day palette and its second as the night palette,
        // and each setColorByMode call below receives one value from each.
        FlaggedPair<ThemePalette, ThemePalette> palette = ThemePalette.currentTheme(ctx);
        ThemePalette day = palette.offValue, night = palette.onValue;
        AlarmScheduler.applyCommonStyle(ctx, views, palette, widgetId,
                new WidgetFieldSelector((byte) 24),
                new WidgetFieldSelector((byte) 25));
        ThemePalette.setColorByMode(views, palette, R.id.portrait_ring, "setColorFilter", day.highlight, night.highlight);
        ThemePalette.setColorByMode(views, palette, R.id.bubble_border, "setColorFilter", day.border, night.border);
        ThemePalette.setColorByMode(views, palette, R.id.bubble_fill, "setColorFilter", day.containerTint, night.containerTint);
        ThemePalette.setColorByMode(views, palette, R.id.field_border, "setColorFilter", day.border, night.border);
        ThemePalette.setColorByMode(views, palette, R.id.field_fill, "setColorFilter", day.surfaceHigh, night.surfaceHigh);
        ThemePalette.setColorByMode(views, palette, R.id.send_circle, "setColorFilter", day.foreground, night.foreground);
        ThemePalette.setColorByMode(views, palette, R.id.send_icon, "setColorFilter", day.surfaceHigh, night.surfaceHigh);
        ThemePalette.setColorByMode(views, palette, R.id.label, "setTextColor", day.muted, night.muted);
        ThemePalette.setColorByMode(views, palette, R.id.name, "setTextColor", day.foreground, night.foreground);
        ThemePalette.setColorByMode(views, palette, R.id.title, "setTextColor", day.foreground, night.foreground);
        ThemePalette.setColorByMode(views, palette, R.id.state, "setTextColor", day.accent, night.accent);
        ThemePalette.setColorByMode(views, palette, R.id.reply, "setTextColor", day.foreground, night.foreground);
        ThemePalette.setColorByMode(views, palette, R.id.placeholder, "setTextColor", day.muted, night.muted);

        JSONObject state = SyncHelper.readState(ctx);
        JSONObject sec = state.optJSONObject("secretary");
        // Uses the default name when there is no secretary object, when its name is empty, or when
        // the name is an explicit JSON null, which optString would otherwise turn into the text
        // "null".
        String name = ServerApi.secretaryName(ctx, sec);

        // The caption is upper-cased with the app's locale from ServerApi, not the system default.
        String caption = ctx.getString(R.string.chat_label).toUpperCase(ServerApi.currentLocale(ctx));
        views.setTextViewText(R.id.label, caption);
        views.setTextViewText(R.id.name, name);
        AlarmScheduler.applyPortrait(ctx, views, sec);
        views.setTextViewText(R.id.placeholder, ctx.getString(R.string.chat_placeholder, name));

        // Unlinked mode: title and state are blanked, the reply shows the link prompt, the
        // composer and confirm row are hidden, and the whole widget opens LinkActivity. Control
        // then reaches the final return.
        if (ServerApi.linkToken(ctx) == null) {
            views.setTextViewText(R.id.title, "");
            views.setTextViewText(R.id.state, "");
            views.setTextViewText(R.id.reply, ctx.getString(R.string.widget_link));
            views.setViewVisibility(R.id.composer, View.GONE);
            views.setViewVisibility(R.id.confirm, View.GONE);
            views.setOnClickPendingIntent(R.id.root, AlarmScheduler.activityPendingIntent(ctx, LinkActivity.class));
        } else {
            JSONObject chat = state.optJSONObject("chat");
            JSONObject undelivered = chat == null ? null : chat.optJSONObject("undelivered");
            if (undelivered != null) {
                // A message that was not delivered: tapping the widget resends it, the composer stays.
                views.setTextViewText(R.id.title, chat.optString("title"));
                views.setTextViewText(R.id.state, ctx.getString(R.string.chat_unsent));
                ThemePalette.setColorByMode(views, palette, R.id.state, "setTextColor", day.error, night.error);
                views.setViewVisibility(R.id.state, View.VISIBLE);
                views.setViewVisibility(R.id.confirm, View.GONE);
                // Strips trailing whitespace, periods, ellipses, and ASCII or full-width
                // exclamation and question marks before the text goes into the format string. For
                // example, "Call mom!! " becomes "Call mom".
                String unsent = undelivered.optString("text").trim().replaceAll("[.。!！?？…\\s]+$", "");
                views.setTextViewText(R.id.reply, ctx.getString(R.string.chat_unsent_reply, name, unsent));
                views.setViewVisibility(R.id.composer, View.VISIBLE);
                // Both this intent and the confirm intent target AskActivity. PendingIntents are
                // matched by request code and intent, not by extras, so the two distinct codes
                // keep them separate. FLAG_UPDATE_CURRENT then replaces the extras with the latest
                // id or seq on each rebuild.
                views.setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(ctx, "resend".hashCode(),
                        new Intent(ctx, AskActivity.class).putExtra("resend", chat.optString("id"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                views.setOnClickPendingIntent(R.id.composer, AlarmScheduler.activityPendingIntent(ctx, AskActivity.class));
                // The early return skips the confirm row and the active-chat text. The confirm row
                // was already hidden above.
                return views;
            }
            JSONObject pending = chat == null ? null : chat.optJSONObject("confirm");
            // The confirm row shows only when the chat object holds a "confirm" object, whether or
            // not there is an active chat.
            views.setViewVisibility(R.id.confirm, pending == null ? View.GONE : View.VISIBLE);
            if (pending != null) {
                ThemePalette.setColorByMode(views, palette, R.id.confirm_border, "setColorFilter", day.border, night.border);
                ThemePalette.setColorByMode(views, palette, R.id.confirm_fill, "setColorFilter", day.highlight, night.highlight);
                ThemePalette.setColorByMode(views, palette, R.id.confirm_text, "setTextColor", day.accent, night.accent);
                views.setTextViewText(R.id.confirm_text,
                        ctx.getString(R.string.chat_confirm_row, AlarmScheduler.confirmLabel(ctx, pending)));
                // The extra carries the pending item's "seq". optInt yields 0 when that key is
                // missing.
                views.setOnClickPendingIntent(R.id.confirm, PendingIntent.getActivity(ctx, "confirm".hashCode(),
                        new Intent(ctx, AskActivity.class).putExtra("confirm", pending.optInt("seq"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            }
            // activeChat may return null, and each field read below then falls back to an empty
            // string.
            JSONObject active = SyncHelper.activeChat(ctx, state);
            String chatState = active == null ? "" : active.optString("state");
            String reply = active == null ? "" : active.optString("reply");
            views.setTextViewText(R.id.title, active == null ? "" : active.optString("title"));
            String hint = "";
            if ("running".equals(chatState)) hint = ctx.getString(R.string.chat_working, name);
            else if ("waiting".equals(chatState)) hint = ctx.getString(R.string.chat_waiting, name);
            views.setTextViewText(R.id.state, hint);
            // The state row is visible only for "running" or "waiting"; any other state hides it
            // even though its text was set.
            views.setViewVisibility(R.id.state, "running".equals(chatState) || "waiting".equals(chatState)
                    ? View.VISIBLE : View.GONE);
            // An empty reply shows the chat_empty message unless the chat is running. While
            // running, an empty reply stays blank, and the state row's working hint carries the
            // message instead.
            views.setTextViewText(R.id.reply,
                    reply.isEmpty() && !"running".equals(chatState) ? ctx.getString(R.string.chat_empty, name) : reply);
            views.setViewVisibility(R.id.composer, View.VISIBLE);
            views.setOnClickPendingIntent(R.id.root, AlarmScheduler.activityPendingIntent(ctx, ConversationActivity.class));
            views.setOnClickPendingIntent(R.id.composer, AlarmScheduler.activityPendingIntent(ctx, AskActivity.class));
        }
        return views;
    }
}
