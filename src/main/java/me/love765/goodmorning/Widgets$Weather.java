/*
 * Weather widget that passes mode 0 and flag false, with this widget's loaded forecast, to
 * buildWeatherViews.
 */
package me.love765.goodmorning;

import android.content.Context;
import android.widget.RemoteViews;

public class Widgets$Weather extends AlarmScheduler {
    @Override public final RemoteViews buildRemoteViews(Context ctx, int widgetId) {
        return buildWeatherViews(ctx, widgetId, 0, false, AlarmScheduler.loadForecast(ctx, widgetId));
    }
}
