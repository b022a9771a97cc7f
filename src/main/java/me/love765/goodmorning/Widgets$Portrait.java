/*
 * Builds the portrait widget: it tints the portrait ring and status dot from the day/night palette
 * pair, applies the secretary's portrait, then chooses the tap target and accessibility text. An
 * unlinked account gets no dot, and its tap opens linking. For a linked account, the dot and the
 * content description follow the active chat's state, and the tap always opens the conversation.
 */
package me.love765.goodmorning;

import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

import unnamed.FlaggedPair;
import unnamed.ServerApi;
import unnamed.SyncHelper;
import unnamed.ThemePalette;

public class Widgets$Portrait extends AlarmScheduler {
    @Override public final RemoteViews buildRemoteViews(Context ctx, int widgetId) {
        RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_portrait);
        FlaggedPair<ThemePalette, ThemePalette> palette = ThemePalette.currentTheme(ctx);
        ThemePalette day = palette.offValue, night = palette.onValue;
        ThemePalette.setColorByMode(views, palette, R.id.portrait_ring, "setColorFilter", day.highlight, night.highlight);
        ThemePalette.setColorByMode(views, palette, R.id.dot_ring, "setColorFilter", day.surfaceHigh, night.surfaceHigh);
        ThemePalette.setColorByMode(views, palette, R.id.dot_fill, "setColorFilter", day.accent, night.accent);

        // The dot shows while the secretary is working or waiting; a tap opens the conversation.
        JSONObject state = SyncHelper.readState(ctx);
        JSONObject sec = state.optJSONObject("secretary");
        // Uses the default name when there is no secretary, when its name is empty, or when it is
        // an explicit JSON null, which optString would render as "null".
        String name = ServerApi.secretaryName(ctx, sec);

        AlarmScheduler.applyPortrait(ctx, views, sec);
        if (ServerApi.linkToken(ctx) == null) {
            // Not linked yet: the tap opens linking.
            views.setViewVisibility(R.id.dot, View.GONE);
            views.setContentDescription(R.id.root, ctx.getString(R.string.widget_link));
            views.setOnClickPendingIntent(R.id.root, AlarmScheduler.activityPendingIntent(ctx, LinkActivity.class));
            return views;
        }
        JSONObject active = SyncHelper.activeChat(ctx, state);
        String chatState = active == null ? "" : active.optString("state");
        // The dot is visible only for "running" or "waiting". No active chat yields an empty
        // state, which hides it.
        views.setViewVisibility(R.id.dot, "running".equals(chatState) || "waiting".equals(chatState) ? View.VISIBLE : View.GONE);
        // "running" maps to chat_working and "waiting" to chat_waiting. Any other state, including
        // the empty one when there is no chat, maps to portrait_open. Each is formatted with the
        // name.
        views.setContentDescription(R.id.root, "running".equals(chatState) ? ctx.getString(R.string.chat_working, name)
                : "waiting".equals(chatState) ? ctx.getString(R.string.chat_waiting, name)
                : ctx.getString(R.string.portrait_open, name));
        views.setOnClickPendingIntent(R.id.root, AlarmScheduler.activityPendingIntent(ctx, ConversationActivity.class));
        return views;
    }
}
