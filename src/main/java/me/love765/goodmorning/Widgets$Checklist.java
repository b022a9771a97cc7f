/*
 * Checklist widget: rendering and the availability check both read the synced state and the loaded
 * checklist, and rendering hands both to buildChecklistViews. Below Android 12 the widget is
 * always available. From Android 12 on, it needs a current day taken from the server clock, and it
 * is unavailable when the due status computed from that day, the checklist and the current time
 * counts as hidden.
 */
package me.love765.goodmorning;

import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import org.json.JSONObject;

import unnamed.ServerApi;
import unnamed.SyncHelper;

public class Widgets$Checklist extends AlarmScheduler {
    @Override public final RemoteViews buildRemoteViews(Context ctx, int widgetId) {
        JSONObject state = SyncHelper.readState(ctx);
        JSONObject checklist = ServerApi.loadChecklist(ctx);
        return AlarmScheduler.buildChecklistViews(ctx, widgetId, state, checklist);
    }

    @Override public final boolean isAvailable(Context ctx) {
        JSONObject state = SyncHelper.readState(ctx);
        JSONObject checklist = ServerApi.loadChecklist(ctx);
        // Before Android 12 (API 31) the checklist is always available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        JSONObject currentDay = SyncHelper.currentDay(state, SyncHelper.serverClock(ctx));
        // Without a current day the checklist is not available.
        if (currentDay == null) return false;
        return !(AlarmScheduler.isStatusHidden(ServerApi.dueStatus(
                currentDay, checklist, System.currentTimeMillis())));
    }
}
