/*
 * Runs the device linking screen. It shows a pairing code from PairingManager, polls once a second
 * while visible, and reports starting, done, failed, waiting or expired. onCreate starts a
 * background LinkActivityTask only when there is neither a link token nor a code. refreshState
 * rebuilds all visible state from the flags and the stored code each time it runs.
 */
package me.love765.goodmorning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import unnamed.LinkActionListener;
import unnamed.LinkActivityTask;
import unnamed.PairingManager;
import unnamed.ServerApi;

public class LinkActivity extends Activity {
    public TextView codeView;
    public TextView statusView;
    public Button againButton;
    public Button open;
    public Button copyButton;
    /**
     * Main-thread handler for the one-second poll. It is cleared on pause and at the start of each
     * refreshState.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean starting;
    public boolean waiting;
    public boolean failed;
    /**
     * True between onResume and onPause; polling is scheduled only while it is set.
     */
    public boolean resumed;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(ServerApi.localizedContext(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ServerApi.serverUrl(this) == null) {
            startActivity(new Intent(this, ServerActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.link);
        codeView = findViewById(R.id.code);
        statusView = findViewById(R.id.status);
        againButton = findViewById(R.id.again);
        againButton.setOnClickListener(new LinkActionListener(this, (byte) 0));
        open = findViewById(R.id.open);
        copyButton = findViewById(R.id.copy);
        open.setOnClickListener(new LinkActionListener(this, (byte) 1));
        copyButton.setOnClickListener(new LinkActionListener(this, (byte) 2));
        // starting is set before refreshState, so the screen shows the starting text and hides the
        // retry button while the task runs.
        if (ServerApi.linkToken(this) == null && PairingManager.getPairingCode(this) == null) {
            starting = true;
            failed = false;
            refreshState();
            new Thread(new LinkActivityTask(this, (byte) 1)).start();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        PairingManager.startPairingCheck(this);
        refreshState();
    }

    @Override
    public final void onPause() {
        resumed = false;
        // Dropping queued polls stops refreshes once the screen is no longer visible.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    public final void refreshState() {
        // Clearing first keeps at most one queued poll, since this method may schedule itself
        // again.
        handler.removeCallbacksAndMessages(null);
        String code = PairingManager.getPairingCode(this);
        boolean linked = ServerApi.linkToken(this) != null;
        // waiting still holds the previous result at this point, so the notification permission is
        // asked when a shown code turns into a link, on Android 13 and later.
        if (linked && waiting && Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        // Waiting means a code exists and nothing else applies; for example, starting with a code
        // present still shows no code.
        waiting = starting || linked || code == null ? false : true;
        codeView.setText(!waiting ? "" : code);
        // Priority runs starting, then linked, failed and waiting, and finally expired when no
        // code remains.
        statusView.setText(starting ? R.string.link_starting :
            linked ? R.string.link_done : failed ? R.string.link_failed :
            waiting ? R.string.link_waiting : R.string.link_expired);
        againButton.setVisibility(starting || linked || waiting ? View.GONE : View.VISIBLE);
        copyButton.setVisibility(waiting ? View.VISIBLE : View.GONE);
        open.setText(waiting ? R.string.link_in_app : R.string.link_open);
        // Polls again after 1000 ms only while visible and either starting or waiting.
        if (resumed && (starting || waiting)) handler.postDelayed(new LinkActivityTask(this, (byte) 0), 1000);
    }
}
