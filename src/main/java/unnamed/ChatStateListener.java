/*
 * Listens to the ask screen's check box and rewrites the status line each time the box is toggled.
 */
package unnamed;

import android.widget.CompoundButton;
import android.widget.TextView;

import me.love765.goodmorning.AskActivity;
import me.love765.goodmorning.R;

/** Updates the status text when the check box changes. */
public final class ChatStateListener implements CompoundButton.OnCheckedChangeListener {
    public final AskActivity activity;
    public final TextView statusView;

    // initialize local variables
    public ChatStateListener(AskActivity activity, TextView statusView) {
        this.activity = activity;
        this.statusView = statusView;
    }

    @Override
    public final void onCheckedChanged(CompoundButton checkbox, boolean checked) {
        // show whether a new chat starts or the current one continues
        AskActivity a = activity;
        // A checked box shows the new-chat text; an unchecked box shows the continue text,
        // formatted with the activity's title as it is when the box is toggled.
        statusView.setText(checked ? a.getString(R.string.ask_starts_new)
            : a.getString(R.string.ask_continues, a.title));
    }
}
