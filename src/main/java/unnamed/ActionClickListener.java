/*
 * Dispatches a row click by action code: 0 saves the target note, 1 opens the target note's chat,
 * and any other code removes the target file from an AskActivity's attachments and refreshes them.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import me.love765.goodmorning.AskActivity;
import me.love765.goodmorning.NoteActivity;

/** Click listener for rows that carry their own object; the byte code picks
 *  the screen and the action. */
public final class ActionClickListener implements View.OnClickListener {
    public final byte action;
    public final Activity activity;
    public final Object target;

    public ActionClickListener(Activity activity, Object target, byte action) {
        this.action = action;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        Activity activity = this.activity;
        // Each branch casts the activity and the target, so a code paired with the wrong activity
        // or object type throws ClassCastException.
        switch (action) {
            case 0: ((NoteActivity) activity).loadNote((StoredNote) target, true); break;
            case 1: ((NoteActivity) activity).openChat(((StoredNote) target).chatId); break;
            default: {
                AskActivity ask = (AskActivity) activity;
                ask.attachments.remove((FileRecord) target);
                ask.refreshAttachments();
                break;
            }
        }
    }
}
