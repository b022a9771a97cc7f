/*
 * Weather widget that passes mode 2 and flag true, with this widget's loaded forecast, to
 * buildWeatherViews.
 */
package me.love765.goodmorning;

import android.content.Context;
import android.widget.RemoteViews;

public class Widgets$Rain extends AlarmScheduler {
    @Override public final RemoteViews buildRemoteViews(Context ctx, int widgetId) {
        return buildWeatherViews(ctx, widgetId, 2, true, AlarmScheduler.loadForecast(ctx, widgetId));
    }
}
