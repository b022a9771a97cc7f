/*
 * Handles LinkActivity's buttons, chosen by action: 0 starts a pairing request, 1 opens Launcher,
 * and any other value copies the pairing code. Action 0 only marks the activity as starting. It
 * hands the pairing request to a new thread running LinkActivityTask, whose result returns through
 * LinkLoadedTask.
 */
package unnamed;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import me.love765.goodmorning.Launcher;
import me.love765.goodmorning.LinkActivity;
import me.love765.goodmorning.R;

public final class LinkActionListener implements View.OnClickListener {
    public final byte action;
    public final LinkActivity activity;

    public LinkActionListener(LinkActivity linkActivity, byte action) {
        this.action = action;
        this.activity = linkActivity;
    }

    @Override
    public final void onClick(View view) {
        byte action = this.action;
        LinkActivity linkActivity = this.activity;
        switch (action) {
            case 0: {
                // The flags are set and the screen refreshed before the thread starts, so the
                // starting state shows while the request runs.
                linkActivity.starting = true;
                linkActivity.failed = false;
                linkActivity.refreshState();
                new Thread(new LinkActivityTask(linkActivity, (byte) 1)).start();
                break;
            }
            case 1: {
                String pairingCode = PairingManager.getPairingCode(linkActivity);
                Intent intent = new Intent(linkActivity, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The chat link with the pairing code is attached only when a code exists and no
                // session is stored yet. Otherwise Launcher opens with no data.
                if (pairingCode != null && ServerApi.linkToken(linkActivity) == null) {
                    intent.setData(Uri.parse(ServerApi.serverUrl(linkActivity) + "/chat?link=" + pairingCode));
                }
                linkActivity.startActivity(intent);
                break;
            }
            default: {
                // The clip is labeled with the link_title string and holds the current pairing
                // code.
                linkActivity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText(linkActivity.getString(R.string.link_title), PairingManager.getPairingCode(linkActivity)));
                // Android 13+ shows its own clipboard confirmation
                if (Build.VERSION.SDK_INT < 33) {
                    Toast.makeText(linkActivity, R.string.link_copied, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }
}
