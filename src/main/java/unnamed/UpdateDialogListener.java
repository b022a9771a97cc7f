/*
 * Handles every update dialog button, with action choosing the behavior: 0 closes, 1 installs or
 * asks for install permission, 2 and 4 snooze, and 3 opens the permission settings. Action 1
 * builds the permission dialog with listeners for actions 3 and 4, so the paths chain. Closing
 * paths return to Launcher only when the activity was not opened from a URI.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import me.love765.goodmorning.Launcher;
import me.love765.goodmorning.R;
import me.love765.goodmorning.UpdateActivity;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final byte action;
    public final UpdateActivity activity;

    public UpdateDialogListener(UpdateActivity updateActivity, byte action) {
        this.action = action;
        this.activity = updateActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        byte action = this.action;
        UpdateActivity updateActivity = this.activity;
        switch (action) {
            case 0: {
                if (!updateActivity.fromUri) {
                    updateActivity.startActivity(new Intent(updateActivity, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
                updateActivity.finish();
                break;
            }
            case 1: {
                // Without install permission, a non-cancelable dialog forces a choice: continue
                // leads to action 3, later to the snooze path in default.
                if (updateActivity.getPackageManager().canRequestPackageInstalls()) {
                    updateActivity.startDownload();
                } else {
                    updateActivity.dialog = new AlertDialog.Builder(updateActivity, R.style.Dialog).setTitle(R.string.update_title).setMessage(R.string.update_permission).setPositiveButton(R.string.update_continue, new UpdateDialogListener(updateActivity, (byte) 3)).setNegativeButton(R.string.update_later, new UpdateDialogListener(updateActivity, (byte) 4)).setCancelable(false).show();
                }
                break;
            }
            case 2: {
                if (!updateActivity.fromUri) {
                    // The snooze stores the current time in milliseconds under "snoozed" in the
                    // "updates" preferences. It is skipped when the activity came from a URI.
                    updateActivity.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("snoozed", System.currentTimeMillis()).apply();
                }
                if (!updateActivity.fromUri) {
                    updateActivity.startActivity(new Intent(updateActivity, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
                updateActivity.finish();
                break;
            }
            case 3: {
                // Opens the system screen for this app's unknown-sources permission, with request
                // code 1 so the result returns to the activity.
                updateActivity.startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + updateActivity.getPackageName())), 1);
                break;
            }
            default: {
                // Same as action 2; reached by action 4 and any unknown action.
                if (!updateActivity.fromUri) {
                    updateActivity.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("snoozed", System.currentTimeMillis()).apply();
                }
                if (!updateActivity.fromUri) {
                    updateActivity.startActivity(new Intent(updateActivity, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                }
                updateActivity.finish();
                break;
            }
        }
    }
}
