/*
 * Click listener chosen by a byte: 0 hides the view it holds (AskActivity's confirm panel), 1 runs
 * ServerActivity.checkAddress, and any other value runs WebActivity.retryLoad.
 */
package unnamed;

import android.view.View;

import me.love765.goodmorning.ServerActivity;
import me.love765.goodmorning.WebActivity;

public final class ViewClickListener implements View.OnClickListener {
    public final Object owner;
    public final byte action;

    public ViewClickListener(Object owner, byte action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: ((View) owner).setVisibility(View.GONE); break;
            case 1: ((ServerActivity) owner).checkAddress(); break;
            default: ((WebActivity) owner).retryLoad();
        }
    }
}
