/*
 * Runs the update steps chosen by action. 0 refreshes update info, then posts 2 to the UI thread.
 * 1 downloads and installs, posting 3 on failure. 2 shows the prompt or finishes, and any other
 * value shows the failure. Actions 0 and 1 hand results to the UI thread. Action 2 and the default
 * touch views, so they must run there.
 */
package unnamed;

import android.widget.Toast;

import java.io.IOException;

import me.love765.goodmorning.R;
import me.love765.goodmorning.UpdateActivity;

public final class UpdateTask implements Runnable {
    public final byte action;
    public final UpdateActivity activity;

    public UpdateTask(UpdateActivity updateActivity, byte action) {
        this.action = action;
        this.activity = updateActivity;
    }

    @Override
    public final void run() {
        byte action = this.action;
        UpdateActivity updateActivity = this.activity;
        switch (action) {
            case 0: {
                ServerApi.refreshUpdateInfo(updateActivity);
                updateActivity.runOnUiThread(new UpdateTask(updateActivity, (byte) 2));
                return;
            }
            case 1: {
                try {
                    updateActivity.downloadAndInstall();
                    return;
                } catch (IOException | RuntimeException ignored) {
                    updateActivity.runOnUiThread(new UpdateTask(updateActivity, (byte) 3));
                    return;
                }
            }
            case 2: {
                // Reads the pending update with true as its second argument; a null result means
                // there is nothing to install, so the activity shows update_current and closes.
                updateActivity.updateInfo = ServerApi.pendingUpdate(updateActivity, true);
                if (updateActivity.updateInfo != null) {
                    updateActivity.showUpdatePrompt();
                    return;
                } else {
                    Toast.makeText(updateActivity, R.string.update_current, Toast.LENGTH_SHORT).show();
                    updateActivity.finish();
                    return;
                }
            }
            default: {
                updateActivity.showUpdateFailed();
                return;
            }
        }
    }
}
