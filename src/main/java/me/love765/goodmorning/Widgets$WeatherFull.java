/*
 * Weather widget using mode 0 with flag true; it differs from Weather only in that flag.
 */
package me.love765.goodmorning;

import android.content.Context;
import android.widget.RemoteViews;

public class Widgets$WeatherFull extends AlarmScheduler {
    @Override public final RemoteViews buildRemoteViews(Context ctx, int widgetId) {
        return buildWeatherViews(ctx, widgetId, 0, true, AlarmScheduler.loadForecast(ctx, widgetId));
    }
}
