/*
 * Briefing widget: fills the shared briefing layout with this widget's greeting text from
 * AlarmScheduler, passing false as the last flag.
 */
package me.love765.goodmorning;

import android.content.Context;
import android.widget.RemoteViews;

public class Widgets$Briefing extends AlarmScheduler {
    @Override public final RemoteViews buildRemoteViews(Context ctx, int widgetId) {
        return buildBriefingViews(ctx, widgetId, AlarmScheduler.greetingText(ctx, widgetId), false);
    }
}
