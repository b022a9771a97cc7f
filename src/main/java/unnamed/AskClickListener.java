/*
 * One listener class serves several ask screen buttons, chosen by the action byte given at
 * construction.
 */
package unnamed;

import android.content.Intent;
import android.view.View;

import me.love765.goodmorning.AskActivity;

/** Handles the ask activity's buttons. */
public final class AskClickListener implements View.OnClickListener {
    public final byte action; // action mode
    public final AskActivity activity;

    // initialize local variables
    public AskClickListener(AskActivity activity, byte actionMode) {
        action = actionMode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        byte mode = action;
        AskActivity activity = this.activity;
        switch (mode) {
            // 0: mark as chosen, 1: close, other: pick file attachments
            case 0:
                // CheckBoxTask reads this flag, so a delayed default no longer ticks the box.
                activity.chosen = true;
            break;
            case 1:
                activity.finish();
            break;
            default:
                // Any other action opens the document picker for any MIME type and allows several
                // openable files; request code 1 identifies the result.
                Intent fileRequest = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                activity.startActivityForResult(fileRequest, 1);
        }
    }
}
