/*
 * Small helpers for the widget lists: the themed context rows are built with, and the checklist
 * split of a schedule day.
 */
package unnamed;

import android.content.Context;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Util {
    public static Context themedContext(Context c) {
        return new ContextThemeWrapper(c, android.R.style.Theme_DeviceDefault_DayNight);
    }

    /**
     * Splits the day's tasks (routines only when options "routines" is true) into pending and
     * finished, each ordered by time of day; the job's key is the day's date.
     */
    public static DayChecklist buildChecklist(JSONObject day, JSONObject options, long now) {
        DayChecklist job = new DayChecklist(day.optString("date"));
        JSONArray tasks = day.optJSONArray("tasks");
        ArrayList<JSONObject> list = new ArrayList<>();
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (options.optBoolean("routines") || (Boolean) new NotRoutineFilter().apply(task)) list.add(task);
        }
        list.sort(Comparator.comparingInt(new TimeOfDayMinutes()::applyAsInt));
        for (JSONObject task : list) (task.optBoolean("done") ? job.finished : job.pending).add(task);
        job.total = list.size();
        job.done = job.finished.size();
        return job;
    }
}
