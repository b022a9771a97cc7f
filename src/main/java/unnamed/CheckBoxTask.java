/*
 * A deferred update for the ask screen's check box that can only tick the box, never clear it.
 */
package unnamed;

import android.widget.CheckBox;

import me.love765.goodmorning.AskActivity;

/** Checks the box unless the user has already chosen. */
public final class CheckBoxTask implements Runnable {
    public final AskActivity activity;
    public final boolean checked;
    public final CheckBox checkBox;

    // initialize local variables
    public CheckBoxTask(AskActivity activity, boolean checked, CheckBox checkBox) {
        this.activity = activity;
        this.checked = checked;
        this.checkBox = checkBox;
    }

    @Override
    public final void run() {
        // AskClickListener mode 0 sets chosen, so the user's own choice wins; an activity that is
        // finishing is left alone.
        if (checked && !activity.chosen && !activity.isFinishing()) {
            checkBox.setChecked(true);
        }
    }
}
