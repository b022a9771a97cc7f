/*
 * Drives the device-linking screen, the pairing check and the web screen's sign-in against the
 * server at stand.origin. The tests assert on views, shared preferences, the clipboard, scheduled
 * jobs, cookies and started intents. showCode stores that server, builds LinkActivity and waits
 * until a code is on screen, and most linking tests start from it; openWeb and verified serve the
 * sign-in tests. Pairing state lives in the "pairing" preferences and the sign-in flag is
 * "verified" in the "app" preferences, and several tests edit both directly to reach a case.
 * Results arrive asynchronously, so the tests poll with waitFor instead of asserting right after
 * an action.
 */
package me.love765.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import unnamed.PairingManager;
import unnamed.ServerApi;
import unnamed.SyncHelper;

/** Device linking and the web view's sign-in. */
public class LinkTest extends AppTestBase {
    /**
     * Storing the server first matters: without one, LinkActivity finishes and sends the user to
     * server setup, as linkWithoutServerGoesToServerSetup shows. setup() runs the activity through
     * create, start and resume, but the code shows up later, so the helper polls until the code
     * view is non-empty.
     */
    LinkActivity showCode() throws Exception {
        ServerApi.storeServer(app, stand.origin);
        LinkActivity link = Robolectric.buildActivity(LinkActivity.class).setup().get();
        waitFor(() -> link.codeView.getText().length() > 0);
        return link;
    }

    @Test
    public void linkShowsACodeToCopyAndOpen() throws Exception {
        LinkActivity link = showCode();
        String code = link.codeView.getText().toString();
        // The code on screen must be one the server has registered in stand.pairings.
        assertTrue(stand.pairings.containsKey(code));
        assertEquals(app.getString(R.string.link_waiting), link.statusView.getText().toString());
        assertEquals(View.GONE, link.againButton.getVisibility());
        assertEquals(app.getString(R.string.link_in_app), link.open.getText().toString());
        link.copyButton.performClick();
        assertEquals(code, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // The open button must hand the link to Launcher, not to a browser, with the code as the
        // link query parameter; for code ABC the data is origin + "/chat?link=ABC".
        link.open.performClick();
        Intent open = nextStarted();
        assertEquals(Launcher.class.getName(), open.getComponent().getClassName());
        assertEquals(stand.origin + "/chat?link=" + code, open.getDataString());
    }

    @Test
    public void acceptedCodeLinksThePhoneAndSyncs() throws Exception {
        LinkActivity link = showCode();
        String code = link.codeView.getText().toString();
        // Opening the chat page with the link parameter is how the code gets accepted on the
        // server side here. Reading the whole body makes sure the request has completed before
        // polling starts.
        try (InputStream page = new URL(stand.origin + "/chat?link=" + code).openStream()) {
            page.readAllBytes();
        }
        // The link token and the synced device id both arrive asynchronously, so the test polls
        // for both before checking them.
        waitFor(() -> ServerApi.linkToken(app) != null && SyncHelper.readState(app).has("device"));
        assertTrue(stand.tokens.containsKey(ServerApi.linkToken(app)));
        // The device id saved by the sync must be the one the server maps to the issued token.
        assertEquals(stand.tokens.get(ServerApi.linkToken(app)), SyncHelper.readState(app).optString("device"));
        // Once the phone is linked, no pairing code remains and a periodic sync job is pending.
        assertNull(PairingManager.getPairingCode(app));
        assertNotNull(app.getSystemService(android.app.job.JobScheduler.class).getPendingJob(SyncHelper.PERIODIC_JOB));
        waitFor(() -> app.getString(R.string.link_done).equals(link.statusView.getText().toString()));
        // Linking must also make the notification permission the last requested permission and set
        // the verified flag.
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(link).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(app.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("verified", false));
    }

    @Test
    public void failedAndExpiredCodesOfferAgain() throws Exception {
        // An address the code request cannot reach must show the failed status and make the again
        // button visible.
        ServerApi.storeServer(app, "https://127.0.0.1:1");
        LinkActivity link = Robolectric.buildActivity(LinkActivity.class).setup().get();
        waitFor(() -> link.failed);
        assertEquals(app.getString(R.string.link_failed), link.statusView.getText().toString());
        assertEquals(View.VISIBLE, link.againButton.getVisibility());

        // A code that has expired, or that was made for another server, does not count.
        LinkActivity expired = showCode();
        SharedPreferences pairing = app.getSharedPreferences("pairing", Context.MODE_PRIVATE);
        long expires = pairing.getLong("expires", 0);
        // Moving the expiry one millisecond into the past and calling refreshState directly shows
        // the expired status without waiting.
        pairing.edit().putLong("expires", System.currentTimeMillis() - 1).apply();
        expired.refreshState();
        assertEquals(app.getString(R.string.link_expired), expired.statusView.getText().toString());
        assertEquals(View.VISIBLE, expired.againButton.getVisibility());
        // Restoring the real expiry while pointing the saved server elsewhere isolates the
        // other-server case, so getPairingCode must return null for that reason alone.
        pairing.edit().putLong("expires", expires).putString("server", "https://127.0.0.1:1").apply();
        assertNull(PairingManager.getPairingCode(app));
    }

    @Test
    public void pairingCheckDropsUnknownCodesAndRetriesOtherFailures() throws Exception {
        ServerApi.storeServer(app, stand.origin);
        SharedPreferences pairing = app.getSharedPreferences("pairing", Context.MODE_PRIVATE);
        // The server does not know this code, so checkPairing must return 3 and remove the saved
        // code.
        pairing.edit().putString("code", "UNKNOWN").putString("secret", "s").putString("server", stand.origin)
                .putLong("expires", System.currentTimeMillis() + 60000).apply();
        assertEquals(3, PairingManager.checkPairing(app));
        assertNull(pairing.getString("code", null));

        LinkActivity link = showCode();
        String code = link.codeView.getText().toString();
        // A wrong secret for a real code is a different failure: checkPairing returns 2, keeps the
        // code so it can be retried, and stores no token.
        pairing.edit().putString("secret", "wrong").apply();
        assertEquals(2, PairingManager.checkPairing(app));
        assertEquals(code, PairingManager.getPairingCode(app));
        assertNull(ServerApi.linkToken(app));
    }

    WebActivity openWeb() {
        return Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class)
                .setData(Uri.parse(stand.origin + "/chat"))).setup().get();
    }

    boolean verified() {
        return app.getSharedPreferences("app", Context.MODE_PRIVATE).getBoolean("verified", false);
    }

    @Test
    public void webViewSignsInWithTheToken() throws Exception {
        ServerApi.storeServer(app, stand.origin);
        // Registering "tok" on the server and storing it makes the sign-in succeed: the chat page
        // loads, a gm_session cookie is set and the verified flag is true.
        stand.tokens.put("tok", "0011223344556677");
        ServerApi.storeToken(app, "tok");
        WebActivity web = openWeb();
        waitFor(() -> shadowOf(web.webView).getLastLoadedUrl() != null);
        assertEquals(stand.origin + "/chat", shadowOf(web.webView).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(stand.origin).contains("gm_session="));
        assertTrue(verified());

        // A cookie of that name already there stays.
        CookieManager.getInstance().setCookie(stand.origin, "gm_session=kept");
        WebActivity again = openWeb();
        waitFor(() -> shadowOf(again.webView).getLastLoadedUrl() != null);
        assertTrue(CookieManager.getInstance().getCookie(stand.origin).contains("gm_session=kept"));
    }

    @Test
    public void signInFailuresClearTheFlagOnlyForClientErrors() throws Exception {
        ServerApi.storeServer(app, stand.origin);
        // With a token the server does not know, the page still loads but the verified flag ends
        // up cleared.
        ServerApi.storeToken(app, "unknown");
        WebActivity refused = openWeb();
        waitFor(() -> shadowOf(refused.webView).getLastLoadedUrl() != null);
        assertFalse(verified());

        for (int status : new int[]{429, 503}) {
            // With a 429 or a 503 answer injected for the sign-in path, the flag must still be set
            // once the page has loaded.
            stand.give(new JSONObject().put("failures", new JSONObject().put("/api/app/signin", status)));
            ServerApi.storeToken(app, "unknown");
            WebActivity kept = openWeb();
            waitFor(() -> shadowOf(kept.webView).getLastLoadedUrl() != null);
            assertTrue(String.valueOf(status), verified());
        }
        // Giving an empty failures object removes the injected status, so the later steps get
        // normal answers.
        stand.give(new JSONObject().put("failures", new JSONObject()));

        // A flag without a token is cleared and the page loads at once.
        app.getSharedPreferences("app", Context.MODE_PRIVATE).edit().remove("token").putBoolean("verified", true).apply();
        // There is no waitFor here: with no token, the page must already be loaded right after
        // setup and the flag must be cleared.
        assertEquals(stand.origin + "/chat", shadowOf(openWeb().webView).getLastLoadedUrl());
        assertFalse(verified());
    }

    @Test
    public void askWithoutLinkOpensLinking() {
        ServerApi.storeServer(app, stand.origin);
        // Without a link token, AskActivity finishes at once and starts LinkActivity instead.
        AskActivity ask = Robolectric.buildActivity(AskActivity.class).setup().get();
        assertTrue(ask.isFinishing());
        assertEquals(LinkActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void linkWithoutServerGoesToServerSetup() {
        // Only create() runs, yet with no server stored LinkActivity is already finishing and has
        // started ServerActivity.
        assertTrue(Robolectric.buildActivity(LinkActivity.class).create().get().isFinishing());
        assertEquals(ServerActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
