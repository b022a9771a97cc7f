/*
 * Runs one activity job chosen by action: 0 refreshes LinkActivity, 1 requests pairing, and any
 * other value retries WebActivity's load. The activity is cast according to action, so the action
 * must match the type of activity passed in, or a ClassCastException follows.
 */
package unnamed;

import android.app.Activity;

import java.io.IOException;

import me.love765.goodmorning.LinkActivity;
import me.love765.goodmorning.WebActivity;

import org.json.JSONException;

public final class LinkActivityTask implements Runnable {
    public final byte action;
    public final Activity activity;

    public LinkActivityTask(Activity activity, byte action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        byte action = this.action;
        Activity activity = this.activity;
        switch (action) {
            case 0: {
                LinkActivity linkActivity = (LinkActivity) activity;
                linkActivity.refreshState();
                return;
            }
            case 1: {
                LinkActivity linkActivity = (LinkActivity) activity;
                boolean success = false;
                try {
                    // An IOException or JSONException is swallowed and only leaves success false.
                    // The outcome is always posted to the UI thread through LinkLoadedTask.
                    PairingManager.requestPairing(linkActivity);
                    success = true;
                } catch (IOException | JSONException ignored) {
                }
                linkActivity.runOnUiThread(new LinkLoadedTask(linkActivity, success));
                return;
            }
            default: {
                WebActivity webActivity = (WebActivity) activity;
                webActivity.retryLoad();
                return;
            }
        }
    }
}
