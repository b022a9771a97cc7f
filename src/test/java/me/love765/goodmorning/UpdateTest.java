/*
 * Drives the app-update flow. offer() makes the stand report a build and serve an APK,
 * ServerApi.refreshUpdateInfo stores the offer in the updates preferences, and Launcher or
 * UpdateActivity read it to prompt. The dialog helpers act on the latest AlertDialog and idle the
 * main looper so click handlers finish before anything is asserted. The tests follow the
 * activities started, the installer session, the snooze time and the toasts.
 */
package me.love765.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.ServerApi;

/** App updates. */
public class UpdateTest extends AppTestBase {
    SharedPreferences updates() {
        return app.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }

    /**
     * The version is "0." plus code − 2, so 23 reads 0.21 and 25 reads 0.23. The APK is 300000
     * zero bytes.
     */
    void offer(int code) throws Exception {
        ServerApi.storeServer(app, stand.origin);
        stand.give(new JSONObject().put("build", new JSONObject().put("code", code).put("version", "0." + (code - 2))));
        stand.apk = new byte[300000];
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(int button) {
        dialog().getButton(button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Drains started intents until one whose class name ends with type. Returns type, or null once
     * none is left.
     */
    String started(String type) {
        for (Intent next = nextStarted(); next != null; next = nextStarted())
            if (next.getComponent() != null && next.getComponent().getClassName().endsWith(type)) return type;
        return null;
    }

    String message() {
        return ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void checksStoreTheOfferedBuild() throws Exception {
        offer(23);
        Robolectric.buildActivity(Launcher.class).setup();
        // Launcher checks in the background and sets the check time when it is done.
        waitFor(() -> updates().getLong("checked", 0) > 0);
        assertEquals(23, updates().getInt("code", 0));
        // The download URL is the stored origin plus /update.apk.
        assertEquals(stand.origin + "/update.apk", updates().getString("url", null));

        // Within ten minutes Launcher does not ask again; UpdateJob does.
        offer(24);
        Robolectric.buildActivity(Launcher.class).setup();
        // Gives a background check time to run. The code stays at 23 because the last check was
        // recent.
        Thread.sleep(300);
        assertEquals(23, updates().getInt("code", 0));
        UpdateJob job = Robolectric.setupService(UpdateJob.class);
        // The update job checks regardless of the last check time and stores 24.
        assertTrue(job.onStartJob(SyncTest.params(8)));
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertEquals(24, updates().getInt("code", 0));
    }

    @Test
    public void launcherOffersANewerBuildUnlessSnoozed() throws Exception {
        offer(23);
        ServerApi.refreshUpdateInfo(app);
        Robolectric.buildActivity(Launcher.class).setup();
        // With build 23 on offer, Launcher hands off to UpdateActivity.
        assertEquals(UpdateActivity.class.getName(), nextStarted().getComponent().getClassName());
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        assertEquals(app.getString(R.string.update_message, "0.21"), message());
        // Declining finishes the activity, returns to Launcher and records a snooze time. After
        // that, Launcher goes straight to WebActivity.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(update.isFinishing());
        assertEquals(Launcher.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(updates().getLong("snoozed", 0) > 0);
        Robolectric.buildActivity(Launcher.class).setup();
        assertEquals(WebActivity.class.getName(), nextStarted().getComponent().getClassName());

        offer(22);
        ServerApi.refreshUpdateInfo(app);
        // Build 22 is not reported as a pending update.
        assertNull(ServerApi.pendingUpdate(app, true));
    }

    @Test
    public void installDownloadsIntoAnInstallerSession() throws Exception {
        offer(23);
        ServerApi.refreshUpdateInfo(app);
        // With install permission granted, Install starts the download at once.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        click(AlertDialog.BUTTON_POSITIVE);
        // Progress reaching 100 marks a full download, after which a session for this package
        // appears.
        waitFor(() -> update.progressBar != null && update.progressBar.getProgress() == 100);
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        waitFor(() -> !installer.getAllSessions().isEmpty());
        assertEquals(app.getPackageName(), installer.getAllSessions().get(0).getAppPackageName());

        // The installer's answer comes back as "installed".
        Intent confirm = new Intent("android.intent.action.VIEW").setData(Uri.parse("package:x"));
        // STATUS_PENDING_USER_ACTION starts the installer's confirm intent as given.
        // STATUS_FAILURE shows the failed message, and its OK returns to Launcher.
        update.onNewIntent(new Intent("installed").putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm, nextStarted());
        update.onNewIntent(new Intent("installed").putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
        assertEquals(app.getString(R.string.update_failed), message());
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Launcher", started("Launcher"));
    }

    @Test
    public void installAsksForThePermissionFirst() throws Exception {
        offer(23);
        // Without permission, Install first explains, then opens the unknown-sources settings with
        // request code 1.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ServerApi.refreshUpdateInfo(app);
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.update_permission), message());
        click(AlertDialog.BUTTON_POSITIVE);
        org.robolectric.shadows.ShadowActivity.IntentForResult settings = shadowOf(update).getNextStartedActivityForResult();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.intent.getAction());
        assertEquals(1, settings.requestCode);
        // A cancelled result (0) while permission is still denied shows the failure and snoozes.
        update.onActivityResult(1, 0, null);
        assertEquals(app.getString(R.string.update_failed), message());
        assertTrue(updates().getLong("snoozed", 0) > 0);
    }

    @Test
    public void checkNowPromptsOrSaysTheAppIsCurrent() throws Exception {
        offer(22);
        UpdateActivity current = Robolectric.buildActivity(UpdateActivity.class,
                new Intent().setData(Uri.parse("goodmorning://update"))).setup().get();
        waitFor(current::isFinishing);
        assertEquals(app.getString(R.string.update_current), ShadowToast.getTextOfLatestToast());

        offer(25);
        Robolectric.buildActivity(UpdateActivity.class, new Intent().setData(Uri.parse("goodmorning://update"))).setup();
        waitFor(() -> dialog() != null && dialog().isShowing());
        assertEquals(app.getString(R.string.update_message, "0.23"), message());
    }
}
