/*
 * Small helpers for the widget lists: the themed context rows are built with, and the checklist
 * split of a schedule day.
 */
package unnamed;

import android.content.Context;
import android.view.ContextThemeWrapper;

import org.json.JSONObject;

public abstract class Util {
    public static Context themedContext(Context c) {
        return new ContextThemeWrapper(c, android.R.style.Theme_DeviceDefault_DayNight);
    }

    public static TransferJob buildChecklist(JSONObject day, JSONObject options, long now) {
        throw new UnsupportedOperationException("issue 10: checklist widget");
    }
}
