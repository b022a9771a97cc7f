/*
 * Checks the server for a newer build and, if one exists, asks the user, downloads the APK and
 * hands it to the platform installer. onCreate asks ServerApi for UpdateInfo, then either prompts,
 * goes on to Launcher, or starts an UpdateTask thread. The install session's result comes back to
 * this same activity as an "installed" intent, which handleInstallResult reads first in both
 * onCreate and onNewIntent. The dialog field always holds the dialog currently on screen, so
 * showUpdateFailed can dismiss it before replacing it.
 */
package me.love765.goodmorning;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import unnamed.ProgressUpdater;
import unnamed.ServerApi;
import unnamed.UpdateDialogListener;
import unnamed.UpdateInfo;
import unnamed.UpdateTask;

public class UpdateActivity extends Activity {
    public static final int STATUS_SUCCESS = PackageInstaller.STATUS_SUCCESS;

    public UpdateInfo updateInfo;
    public ProgressBar progressBar;
    public AlertDialog dialog;
    public boolean fromUri;

    @Override
    public final void attachBaseContext(Context base) {
        super.attachBaseContext(ServerApi.localizedContext(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An installer callback can recreate the activity, so it is handled before any update
        // check and nothing else runs for it.
        if (handleInstallResult(getIntent())) return;
        // True when the activity was opened with a data URI; it is passed to fetchUpdateInfo and
        // picks the branch below when no update is found.
        fromUri = getIntent().getData() != null;
        updateInfo = ServerApi.pendingUpdate(this, fromUri);
        if (updateInfo != null) {
            showUpdatePrompt();
        } else if (!fromUri) {
            startActivity(new Intent(this, Launcher.class).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        } else {
            // No update info while opened from a URI: the work goes to an UpdateTask on a
            // background thread instead of going back to Launcher.
            new Thread(new UpdateTask(this, (byte) 0)).start();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleInstallResult(intent);
    }

    /**
     * Returns true for every "installed" intent, whatever its status, so onCreate stops early. A
     * missing status extra defaults to STATUS_FAILURE and so shows the failure dialog.
     */
    public final boolean handleInstallResult(Intent intent) {
        if (!"installed".equals(intent.getAction())) return false;
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The installer needs the user's confirmation; the nested intent opens the system
            // screen that asks for it.
            startActivity(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        } else if (status != STATUS_SUCCESS) {
            showUpdateFailed();
        }
        return true;
    }

    public final void showUpdatePrompt() {
        dialog = new AlertDialog.Builder(this, R.style.Dialog)
                .setTitle(R.string.update_title)
                .setMessage(getString(R.string.update_message, updateInfo.version))
                .setPositiveButton(R.string.update_install, new UpdateDialogListener(this, (byte) 1))
                .setNegativeButton(R.string.update_later, new UpdateDialogListener(this, (byte) 2))
                .setCancelable(false).show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any returned activity without checking the request code; the download starts
        // only once the user has allowed this app to install packages.
        if (getPackageManager().canRequestPackageInstalls()) startDownload();
        else showUpdateFailed();
    }

    public final void startDownload() {
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The padding is in raw pixels, not dp, so its size on screen depends on the display
        // density.
        progressBar.setPadding(64, 32, 64, 0);
        dialog = new AlertDialog.Builder(this, R.style.Dialog)
                .setTitle(R.string.update_downloading).setView(progressBar)
                .setCancelable(false).show();
        // The download runs on a worker thread; the non-cancelable dialog stays up until it is
        // replaced.
        new Thread(new UpdateTask(this, (byte) 1)).start();
    }

    public final void showUpdateFailed() {
        // A finishing activity can't show a new dialog, so the call does nothing then.
        if (isFinishing()) return;
        if (dialog != null) dialog.dismiss();
        // Saves the failure time as "snoozed" in the "updates" preferences.
        getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
                .putLong("snoozed", System.currentTimeMillis()).apply();
        dialog = new AlertDialog.Builder(this, R.style.Dialog)
                .setMessage(R.string.update_failed)
                .setPositiveButton(R.string.update_continue, new UpdateDialogListener(this, (byte) 0))
                .setCancelable(false).show();
    }

    // Streams the APK into an installer session; the session is abandoned on failure.
    public final void downloadAndInstall() throws IOException {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(getPackageName());
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            HttpURLConnection connection = (HttpURLConnection) new URL(updateInfo.url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("Download failed");
                // This is -1 when the server sends no length; openWrite accepts that as an unknown
                // size, and the progress updates below are skipped.
                long fileSize = connection.getContentLengthLong();
                try (InputStream input = connection.getInputStream();
                     OutputStream output = session.openWrite("update.apk", 0, fileSize)) {
                    byte[] buffer = new byte[65536];
                    long totalRead = 0;
                    int bytesRead;
                    while ((bytesRead = input.read(buffer)) != -1) {
                        output.write(buffer, 0, bytesRead);
                        totalRead += bytesRead;
                        if (fileSize > 0) {
                            // Example: 32768 of 65536 bytes read gives 50. The long product keeps
                            // large files from overflowing before the division.
                            int progress = (int) (totalRead * 100 / fileSize);
                            // Progress is posted to the UI thread because the progress bar may
                            // only be changed there.
                            runOnUiThread(new ProgressUpdater(this, progress));
                        }
                    }
                    // Makes sure the written bytes reach storage before the session is committed.
                    session.fsync(output);
                }
            } finally {
                connection.disconnect();
            }
            Intent callback = new Intent(this, UpdateActivity.class).setAction("installed");
            // FLAG_MUTABLE lets the installer add its status extras to the callback intent, which
            // arrives back here with the "installed" action.
            session.commit(PendingIntent.getActivity(this, 0, callback,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
        } catch (IOException | RuntimeException e) {
            installer.abandonSession(sessionId);
            throw e;
        }
    }
}
