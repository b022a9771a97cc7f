/*
 * Applies a pairing request's result to LinkActivity. It clears starting, sets failed when the
 * request did not succeed, starts the pairing check, then refreshes the screen.
 */
package unnamed;

import me.love765.goodmorning.LinkActivity;

public final class LinkLoadedTask implements Runnable {
    public final LinkActivity activity;
    public final boolean success;

    public LinkLoadedTask(LinkActivity linkActivity, boolean success) {
        this.activity = linkActivity;
        this.success = success;
    }

    @Override
    public final void run() {
        LinkActivity linkActivity = this.activity;
        linkActivity.starting = false;
        linkActivity.failed = !this.success;
        PairingManager.startPairingCheck(linkActivity);
        linkActivity.refreshState();
    }
}
