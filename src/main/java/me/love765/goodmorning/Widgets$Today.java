/*
 * Builds the shared list layout with the "today" key through buildListViews, and always reports
 * itself available.
 */
package me.love765.goodmorning;

import android.content.Context;
import android.widget.RemoteViews;

public class Widgets$Today extends AlarmScheduler {
    @Override public final RemoteViews buildRemoteViews(Context ctx, int widgetId) {
        return buildListViews(widgetId, ctx, "today");
    }

    @Override public final boolean isAvailable(Context ctx) { return true; }
}
