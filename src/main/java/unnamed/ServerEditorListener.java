/*
 * Runs ServerActivity.checkAddress when the keyboard's action key is pressed in the address field:
 * once for the keyboard's action (no key event) and once for a hardware Enter key, on its down.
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
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) activity.checkAddress();
        return true;
    }
}
