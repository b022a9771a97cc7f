/*
 * Carries one progress value and applies it to UpdateActivity's progress bar. It changes a view,
 * so it must run on the UI thread.
 */
package unnamed;

import me.love765.goodmorning.UpdateActivity;

public final class ProgressUpdater implements Runnable {
    public final UpdateActivity activity;
    public final int progress;

    public ProgressUpdater(UpdateActivity updateActivity, int progress) {
        this.activity = updateActivity;
        this.progress = progress;
    }

    @Override
    public final void run() {
        this.activity.progressBar.setProgress(this.progress);
    }
}
