/*
 * Shows the web app in a WebView, with an offline panel stacked above it that offers a retry.
 * Incoming intents are turned into a URL, and only URLs on the server's scheme and authority are
 * loaded; anything else falls back to the base "/app" page. The user agent carries an app tag and,
 * when valid, a device id, and it is refreshed on every resume. Lifecycle callbacks flush cookies,
 * cancel the retry runnable, record a pending departure and start a sync when the user leaves.
 */
package me.love765.goodmorning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import unnamed.BackCallbackHelper;
import unnamed.FileChooserClient;
import unnamed.IntentWorker;
import unnamed.LinkActivityTask;
import unnamed.LoadUrlCallback;
import unnamed.ServerApi;
import unnamed.SyncHelper;
import unnamed.TaskRunnable;
import unnamed.ViewClickListener;
import unnamed.WebBackCallback;
import unnamed.WebInsetsListener;
import unnamed.WebPageClient;
import unnamed.WindowInsetsHelper;

public class WebActivity extends Activity {
    public WebView webView;
    public View offlineView;
    public Button retryButton;
    /**
     * userAgent is the base string built once in onCreate, so updateUserAgent can add the device
     * suffix again without repeating it. startUrl is the page retryLoad reloads.
     */
    public String startUrl, pendingDeparture, userAgent;
    public boolean loadFailed;
    /**
     * Set by the file chooser client and used once in onActivityResult for request code 1.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LinkActivityTask retryRunnable = new LinkActivityTask(this, (byte) 2);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(webView);
        // Added after the WebView, so it lies on top of it in the FrameLayout.
        offlineView = getLayoutInflater().inflate(R.layout.offline, root, false);
        root.addView(offlineView);
        retryButton = offlineView.findViewById(R.id.retry);
        retryButton.setOnClickListener(new ViewClickListener(this, (byte) 2));
        setContentView(root);
        // WindowInsets.Type, used by applyWindowInsets, only exists from API 30.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            root.setOnApplyWindowInsetsListener(new WebInsetsListener());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        userAgent = settings.getUserAgentString() + " GoodMorningApp/0.20";
        updateUserAgent();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Cookies are kept, but third-party cookies are refused for this WebView.
        cookieManager.setAcceptThirdPartyCookies(webView, false);
        webView.setWebViewClient(new WebPageClient(this));
        webView.setWebChromeClient(new FileChooserClient(this));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            BackCallbackHelper.registerBackCallback(getOnBackInvokedDispatcher(), new WebBackCallback(this));
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            String url = resolveUrl(getIntent());
            SharedPreferences prefs = getSharedPreferences("app", Context.MODE_PRIVATE);
            String token = ServerApi.linkToken(this);
            // A verified flag with no token is cleared, so the page is loaded plainly and the
            // worker thread is skipped.
            if (prefs.getBoolean("verified", false) && token != null) {
                new Thread(new IntentWorker(this, token, prefs, url)).start();
            } else {
                prefs.edit().remove("verified").apply();
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents with no data URI are ignored here.
        if (intent.getData() == null) return;
        String url = resolveUrl(intent);
        String curUrl = webView.getUrl();
        String nextParam = Uri.parse(url).getQueryParameter("next");
        // Staying on the chat page: ask the page about unsent input before navigating
        if (nextParam != null && "/chat".equals(Uri.parse(nextParam).getPath())
                && curUrl != null && "/chat".equals(Uri.parse(curUrl).getPath())) {
            webView.evaluateJavascript(
                    "typeof hasUnsentInput === 'function' && hasUnsentInput()",
                    new LoadUrlCallback(this, url));
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        updateUserAgent();
        // The offline panel is still visible, so loading is tried again as soon as the user comes
        // back.
        if (offlineView.getVisibility() == View.VISIBLE) retryLoad();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public final void onPause() {
        // Writes cookies to storage before the app may be killed in the background.
        CookieManager.getInstance().flush();
        handler.removeCallbacks(retryRunnable);
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        // The pending retry is removed before the WebView is destroyed so it can't load into a
        // destroyed view.
        handler.removeCallbacks(retryRunnable);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && filePathCallback != null) {
            filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    }

    @Override
    public final void onStop() {
        if (pendingDeparture != null)
            SyncHelper.putJsonEntry(this, "departures", pendingDeparture,
                    System.currentTimeMillis());
        // Rotation and other configuration changes don't count as leaving. The application context
        // is used because the thread may outlive this activity.
        if (!isChangingConfigurations() && ServerApi.linkToken(this) != null) {
            Context appCtx = getApplicationContext();
            new Thread(new TaskRunnable(appCtx, (byte) 2)).start();
        }
        super.onStop();
    }

    public final String resolveUrl(Intent intent) {
        Uri uri = intent.getData();
        // Null or foreign data falls back to the base URL plus "/app"; isSameOrigin handles null
        // itself.
        return isSameOrigin(uri) ? uri.toString() : ServerApi.serverUrl(this) + "/app";
    }

    public final boolean isSameOrigin(Uri uri) {
        Uri base = Uri.parse(ServerApi.serverUrl(this));
        return uri != null && base.getScheme().equals(uri.getScheme())
                && base.getAuthority().equals(uri.getAuthority());
    }

    public final void updateUserAgent() {
        String deviceId = SyncHelper.readState(this).optString("device");
        // optString gives "" for a missing id, which fails the pattern; only exactly 16 lowercase
        // hex characters add the suffix.
        boolean valid = deviceId.matches("[a-f0-9]{16}");
        webView.getSettings().setUserAgentString(userAgent
                + (valid ? " GoodMorningLink/" + deviceId : ""));
    }

    public final void retryLoad() {
        // Cancels any scheduled retry, so the page is not loaded twice when the user taps retry.
        handler.removeCallbacks(retryRunnable);
        retryButton.setEnabled(false);
        retryButton.setText(R.string.offline_retrying);
        webView.loadUrl(startUrl);
    }

    @Override
    public final void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else finish();
    }

    /**
     * Pads the view by the combined system bar, keyboard and cutout insets, so content stays above
     * the keyboard. It returns a rebuilt copy made through WindowInsetsHelper.withInsets with the
     * same mask.
     */
    public static WindowInsets applyWindowInsets(View view, WindowInsets insets) {
        int mask = WindowInsets.Type.systemBars() | WindowInsets.Type.ime()
                | WindowInsets.Type.displayCutout();
        Insets i = insets.getInsets(mask);
        view.setPadding(i.left, i.top, i.right, i.bottom);
        return WindowInsetsHelper.withInsets(new WindowInsets.Builder(insets), mask).build();
    }
}
