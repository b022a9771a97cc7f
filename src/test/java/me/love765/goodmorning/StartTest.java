/*
 * Covers the app's entry points: Launcher, server setup in ServerActivity and the web app screen
 * in WebActivity. Launcher is checked for where it sends the user, which scheduled jobs it removes
 * or adds, and the web URL it builds from the stored server, an incoming link and a linked device
 * id. Server setup is driven through typeAddress or through direct key and editor actions,
 * checking how addresses are normalised, rejected or checked over the network. The web tests reach
 * the WebViewClient and WebChromeClient through Robolectric shadows and call their callbacks by
 * hand, using request to build minimal page requests.
 */
package me.love765.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.xmlpull.v1.XmlPullParser;

import unnamed.ServerApi;
import unnamed.SyncHelper;
import unnamed.WebBackCallback;

/** Start: Launcher, server setup and the web app. */
public class StartTest extends AppTestBase {
    @Test
    public void launcherWithoutServerOpensServerSetup() {
        // With no stored server, Launcher sends the user to ServerActivity.
        Robolectric.buildActivity(Launcher.class).setup();
        assertEquals(ServerActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void launcherKeepsJobsInOrderAndOpensTheWebApp() throws Exception {
        ServerApi.storeServer(app, stand.origin);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Jobs 1 and 4 are scheduled for SyncJob and UpdateJob beforehand. After Launcher runs,
        // both are gone and job 8 exists for UpdateJob, periodic and persisted.
        jobs.schedule(new JobInfo.Builder(1, new ComponentName(app, SyncJob.class)).setMinimumLatency(60000).build());
        jobs.schedule(new JobInfo.Builder(4, new ComponentName(app, UpdateJob.class)).setMinimumLatency(60000).build());
        Robolectric.buildActivity(Launcher.class, new Intent().setData(Uri.parse(stand.origin + "/chat?id=abc"))).setup();
        assertNull(jobs.getPendingJob(1));
        assertNull(jobs.getPendingJob(4));
        JobInfo update = jobs.getPendingJob(8);
        assertEquals(UpdateJob.class.getName(), update.getService().getClassName());
        assertTrue(update.isPeriodic() && update.isPersisted());
        Uri web = nextStarted().getData();
        // The incoming link's path and query are percent-encoded into next, so "/chat?id=abc"
        // becomes "%2Fchat%3Fid%3Dabc".
        assertEquals(stand.origin + "/app?app=22&next=%2Fchat%3Fid%3Dabc", web.toString());

        // A linked device adds its id; job 4 of another service stays; a foreign link is not forwarded.
        ServerApi.storeToken(app, "t");
        // The device id written to the summary is what the web URL carries as its link parameter.
        SyncHelper.writeSummary(app, new JSONObject().put("device", "0123456789abcdef"));
        jobs.schedule(new JobInfo.Builder(4, new ComponentName(app, SyncJob.class)).setMinimumLatency(60000).build());
        Robolectric.buildActivity(Launcher.class, new Intent().setData(Uri.parse("https://elsewhere.example/chat"))).setup();
        assertNotNull(jobs.getPendingJob(4));
        assertEquals(stand.origin + "/app?app=22&link=0123456789abcdef", nextStarted().getData().toString());
    }

    /**
     * Builds a fresh ServerActivity, enters the address and presses Next, returning before any
     * check has finished.
     */
    ServerActivity typeAddress(String address) {
        ServerActivity server = Robolectric.buildActivity(ServerActivity.class).setup().get();
        ((EditText) server.findViewById(R.id.address)).setText(address);
        server.findViewById(R.id.next).performClick();
        return server;
    }

    @Test
    public void serverSetupChecksTheOriginAndOpensLauncher() throws Exception {
        // The substring keeps the port's colon, so the typed address is "  LocalHost:" plus the
        // port, then a trailing slash and spaces.
        String port = stand.origin.substring(stand.origin.lastIndexOf(':'));
        ServerActivity server = typeAddress("  LocalHost" + port + "/ ");
        // While the check runs, Next is disabled and the status reads as checking.
        assertFalse(server.nextButton.isEnabled());
        assertEquals(app.getString(R.string.server_checking), server.statusView.getText().toString());
        waitFor(server::isFinishing);
        // The stored origin is trimmed, lowercased, stripped of its trailing slash and given
        // https, and Launcher opens next.
        assertEquals("https://localhost" + port, ServerApi.serverUrl(app));
        assertEquals(Launcher.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void serverSetupChecksOncePerEnterKeyAndOnTheKeyboardsGo() throws Exception {
        ServerActivity server = Robolectric.buildActivity(ServerActivity.class).setup().get();
        server.addressField.setText(stand.origin);
        // Enter arrives as a down and an up event. The test waits, sleeps and drains the main
        // looper, which gives a second check time to open Launcher again, and then asserts that
        // Launcher was started only once.
        server.addressField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        server.addressField.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        waitFor(server::isFinishing);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Launcher.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());

        ServerActivity typed = Robolectric.buildActivity(ServerActivity.class).setup().get();
        // The keyboard's Go action on a new screen must also run the check and finish the screen.
        typed.addressField.onEditorAction(EditorInfo.IME_ACTION_GO);
        waitFor(typed::isFinishing);
    }

    @Test
    public void serverSetupRejectsWhatIsNoBareHttpsOrigin() {
        // The rejected inputs are an empty string, the http scheme, a path, a query, user info and
        // a fragment. Each must show the address error in the error colour with Next left enabled,
        // and nothing may be stored.
        for (String bad : new String[]{"", "http://server.example", "https://server.example/path",
                "server.example?x=1", "user@server.example", "https://server.example#top"}) {
            ServerActivity server = typeAddress(bad);
            assertEquals(bad, app.getString(R.string.server_error_address), server.statusView.getText().toString());
            assertEquals(app.getColor(R.color.error), server.statusView.getCurrentTextColor());
            assertTrue(server.nextButton.isEnabled());
        }
        assertNull(ServerApi.serverUrl(app));
    }

    @Test
    public void serverSetupShowsAFailedCheckAndEnablesNextAgain() throws Exception {
        // An address the check cannot reach shows the reach error, enables Next again, stores
        // nothing and keeps the screen open.
        ServerActivity server = typeAddress("127.0.0.1:1");
        waitFor(() -> server.nextButton.isEnabled());
        assertEquals(app.getString(R.string.server_error_reach), server.statusView.getText().toString());
        assertNull(ServerApi.serverUrl(app));
        assertFalse(server.isFinishing());
    }

    /**
     * With a null url the intent carries no data, which exercises the default page.
     */
    WebActivity openWeb(String url) {
        Intent intent = new Intent(app, WebActivity.class);
        if (url != null) intent.setData(Uri.parse(url));
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void webAppLoadsItsOwnPagesAndTagsTheUserAgent() throws Exception {
        ServerApi.storeServer(app, stand.origin);
        // With a device id in the summary, the user agent must carry the app tag and version
        // followed by that id.
        SyncHelper.writeSummary(app, new JSONObject().put("device", "00112233aabbccdd"));
        WebActivity web = openWeb(stand.origin + "/chat?id=x");
        assertEquals(stand.origin + "/chat?id=x", shadowOf(web.webView).getLastLoadedUrl());
        String agent = web.webView.getSettings().getUserAgentString();
        assertTrue(agent, agent.contains(" GoodMorningApp/0.20 GoodMorningLink/00112233aabbccdd"));
        // A foreign URL and a missing URL both load origin + "/app" instead.
        assertEquals(stand.origin + "/app", shadowOf(openWeb("https://elsewhere.example/app").webView).getLastLoadedUrl());
        assertEquals(stand.origin + "/app", shadowOf(openWeb(null).webView).getLastLoadedUrl());
    }

    @Test
    public void webAppShowsTheOfflinePanelAndRetries() {
        ServerApi.storeServer(app, stand.origin);
        WebActivity web = openWeb(stand.origin + "/app");
        ShadowWebView shadow = shadowOf(web.webView);
        WebViewClient client = shadow.getWebViewClient();
        String failed = stand.origin + "/schedule";
        // The callbacks are called in the order a failed load produces: start, then a main-frame
        // error, then finish; only after that does the offline panel show.
        client.onPageStarted(web.webView, failed, null);
        client.onReceivedError(web.webView, request(failed, true), null);
        client.onPageFinished(web.webView, failed);
        assertEquals(View.VISIBLE, web.offlineView.getVisibility());
        // Loading about:blank first lets the retry's load show up as a change in the last loaded
        // URL.
        web.webView.loadUrl("about:blank");
        web.findViewById(R.id.retry).performClick();
        // Retry reloads the failed page and disables the button, which shows the retrying label.
        assertEquals(failed, shadow.getLastLoadedUrl());
        assertFalse(web.retryButton.isEnabled());
        assertEquals(app.getString(R.string.offline_retrying), web.retryButton.getText().toString());

        // Finishing the retried load and then advancing the main looper by 30 seconds must load
        // the failed page again without a tap.
        client.onPageFinished(web.webView, failed);
        web.webView.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(failed, shadow.getLastLoadedUrl());

        // A failed sub-resource does not count; a load that works hides the panel.
        client.onPageStarted(web.webView, failed, null);
        // Only the main-frame flag differs from the earlier failure, so that flag alone decides
        // whether the page counts as failed.
        client.onReceivedError(web.webView, request(stand.origin + "/x.png", false), null);
        client.onPageFinished(web.webView, failed);
        assertEquals(View.GONE, web.offlineView.getVisibility());
    }

    /**
     * Only the URL and the main-frame flag vary; every other method returns a fixed value.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    @Test
    public void webAppKeepsItsLinksStepsBackAndReturnsPickedFiles() throws Exception {
        ServerApi.storeServer(app, stand.origin);
        // Robolectric's package parser skips the Android 13 back opt-in; read it from the built manifest.
        XmlResourceParser manifest = app.getAssets().openXmlResourceParser("AndroidManifest.xml");
        // Advances the parser to the start tag of the application element, whose back opt-in
        // attribute is then copied into the app's ApplicationInfo, defaulting to false.
        while (!(manifest.next() == XmlPullParser.START_TAG && "application".equals(manifest.getName()))) { }
        app.getApplicationInfo().setEnableOnBackInvokedCallback(manifest.getAttributeBooleanValue(
                "http://schemas.android.com/apk/res/android", "enableOnBackInvokedCallback", false));
        WebActivity web = openWeb(stand.origin + "/app");
        WebViewClient client = shadowOf(web.webView).getWebViewClient();
        // Links on the server's own origin stay in the web view, and any other link goes out in an
        // ACTION_VIEW intent with that URL.
        assertFalse(client.shouldOverrideUrlLoading(web.webView, request(stand.origin + "/chat", true)));
        assertTrue(client.shouldOverrideUrlLoading(web.webView, request("https://news.example/a", true)));
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://news.example/a", view.getDataString());

        // Back goes to the web screen's own callback: a page back while there is one, else it closes.
        OnBackInvokedCallback back = web.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback();
        assertTrue(back instanceof WebBackCallback);
        // The shadow's canGoBack flag picks the branch, and counting goBack invocations proves
        // that exactly one page step was taken.
        shadowOf(web.webView).setCanGoBack(true);
        back.onBackInvoked();
        assertEquals(1, shadowOf(web.webView).getGoBackInvocations());
        shadowOf(web.webView).setCanGoBack(false);
        back.onBackInvoked();
        assertTrue(web.isFinishing());

        // A file input opens the picker for request code 1; an earlier waiting request gets no files.
        AtomicReference<Uri[]> earlier = new AtomicReference<>(new Uri[0]);
        // The earlier callback is seeded with an empty array, so finding null afterwards proves it
        // was called with null.
        web.filePathCallback = earlier::set;
        ValueCallback<Uri[]> callback = uris -> { };
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // onShowFileChooser must return true, replace filePathCallback with the new callback and
        // start the picker for a result.
        assertTrue(shadowOf(web.webView).getWebChromeClient().onShowFileChooser(web.webView, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        }));
        assertNull(earlier.get());
        assertEquals(callback, web.filePathCallback);
        assertEquals(1, shadowOf(web).getNextStartedActivityForResult().requestCode);
    }
}
