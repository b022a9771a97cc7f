/*
 * Builds the shared list layout with the "week" key through buildListViews, and always reports
 * itself available.
 */
package me.love765.goodmorning;

import android.content.Context;
import android.widget.RemoteViews;

public class Widgets$Week extends AlarmScheduler {
    @Override public final RemoteViews buildRemoteViews(Context ctx, int widgetId) {
        return buildListViews(widgetId, ctx, "week");
    }

    @Override public final boolean isAvailable(Context ctx) { return true; }
}
