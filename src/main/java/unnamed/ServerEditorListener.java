/*
 * Runs ServerActivity.checkAddress when the keyboard's action key is pressed in the address field.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

import me.love765.goodmorning.ServerActivity;

public final class ServerEditorListener implements TextView.OnEditorActionListener {
    public final ServerActivity activity;

    public ServerEditorListener(ServerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        activity.checkAddress();
        return true;
    }
}
