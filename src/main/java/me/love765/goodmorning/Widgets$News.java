/*
 * Fills the briefing layout with the fixed text "gm" and flag true, and always reports itself
 * available.
 */
package me.love765.goodmorning;

import android.content.Context;
import android.widget.RemoteViews;

public class Widgets$News extends AlarmScheduler {
    @Override public final RemoteViews buildRemoteViews(Context ctx, int widgetId) {
        return buildBriefingViews(ctx, widgetId, "gm", true);
    }

    @Override public final boolean isAvailable(Context ctx) { return true; }
}
