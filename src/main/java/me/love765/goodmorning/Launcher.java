/*
 * Decides where each app start goes. With no server URL it goes to ServerActivity, and with a
 * pending update it goes to UpdateActivity. Otherwise it keeps the background jobs in order,
 * starts update and sync work, and opens WebActivity on the server's /app page. A link to another
 * page on the same server is carried through as the next parameter.
 */
package me.love765.goodmorning;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;

import unnamed.ServerApi;
import unnamed.PairingManager;
import unnamed.SyncHelper;
import unnamed.TaskRunnable;

public class Launcher extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
        if (ServerApi.serverUrl(this) == null) {
            startActivity(new Intent(this, ServerActivity.class));
            finish();
            return;
        }
        if (ServerApi.pendingUpdate(this, false) != null) {
            startActivity(new Intent(this, UpdateActivity.class));
            finish();
            return;
        }
        Context context = getApplicationContext();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Job 1 is always cancelled, and job 4 only when it targets UpdateJob, so any other job
        // with id 4 is left alone.
        scheduler.cancel(1);
        JobInfo legacyUpdate = scheduler.getPendingJob(4);
        if (legacyUpdate != null
                && legacyUpdate.getService().getClassName().equals(UpdateJob.class.getName()))
            scheduler.cancel(4);
        // Scheduled only when absent, so relaunching does not reset the hourly period; the job
        // persists across reboots.
        if (scheduler.getPendingJob(8) == null)
            scheduler.schedule(new JobInfo.Builder(8,
                    new ComponentName(context, UpdateJob.class))
                    .setPeriodic(3600000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).build());
        // Check for updates at most every ten minutes.
        if (System.currentTimeMillis()
                >= context.getSharedPreferences("updates", MODE_PRIVATE).getLong("checked", 0)
                + 600000L)
            new Thread(new TaskRunnable(context, (byte) 3)).start();
        PairingManager.startPairingCheck(this);
        // Sync is scheduled only for a linked device.
        if (ServerApi.linkToken(this) != null) {
            SyncHelper.scheduleSync(this);
            new Thread(new TaskRunnable(context, (byte) 2)).start();
        }
        Intent browser = new Intent(this, WebActivity.class);
        Uri requested = getIntent().getData();
        Uri base = Uri.parse(ServerApi.serverUrl(this));
        Uri.Builder app = base.buildUpon().path("/app")
                .appendQueryParameter("app", String.valueOf(22));
        String token = ServerApi.linkToken(this);
        String device = token == null ? "" : SyncHelper.readState(this).optString("device");
        // The device id is added only when it is exactly 16 lowercase hex characters. An unlinked
        // device has an empty string, which never matches.
        if (device.matches("[a-f0-9]{16}")) app.appendQueryParameter("link", device);
        // Only a URI with the same scheme and host, other than /app itself, is forwarded with its
        // encoded path and query, for example /chat?id=abc from ConversationActivity.
        if (requested != null && base.getScheme().equals(requested.getScheme())
                && base.getAuthority().equals(requested.getAuthority())
                && !"/app".equals(requested.getPath())) app.appendQueryParameter("next",
                requested.getEncodedPath() + (requested.getEncodedQuery() == null ? ""
                        : "?" + requested.getEncodedQuery()));
        startActivity(browser.setData(app.build()));
        finish();
    }
}
