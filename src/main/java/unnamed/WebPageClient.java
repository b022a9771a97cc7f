/*
 * Handles page loads and navigation for WebActivity. A load clears the error flag when it starts,
 * and a main-frame error sets the flag and remembers the failed URL. When the load finishes, the
 * offline view is shown with a retry in 30 seconds, or hidden if the load worked. Links to other
 * origins are handed to other apps, and history updates track which chat page is open so that
 * leaving a chat is recorded.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import me.love765.goodmorning.R;
import me.love765.goodmorning.WebActivity;

/** Shows the retry screen on load errors, tracks the open chat and guards navigation. */
public final class WebPageClient extends WebViewClient {
    public final WebActivity activity; // instance to control

    // initialize local variables
    public WebPageClient(WebActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        WebActivity activity = this.activity;
        Uri uri = request.getUrl();
        // Links to the same origin return false, so the web view loads them itself.
        if (activity.isSameOrigin(uri)) return false; // stay in page

        // relay external link to android
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
        } catch (ActivityNotFoundException ignored) { }
        // Returns true in every other case, so the web view never navigates to another origin,
        // even when no app can open the link.
        return true;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap icon) {
        // clear the error flag on a new load attempt
        activity.loadFailed = false;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        WebActivity activity = this.activity;
        Runnable retryTask = activity.retryRunnable;
        Handler handler = activity.handler;

        if (activity.loadFailed) {
            // show the retry screen on load failure and schedule the retry task in 30 seconds
            activity.offlineView.setVisibility(View.VISIBLE);
            activity.retryButton.setEnabled(true);
            activity.retryButton.setText(R.string.offline_retry);
            // Removing the task first keeps at most one retry pending when several loads fail in a
            // row.
            handler.removeCallbacks(retryTask);
            handler.postDelayed(retryTask, 30_000L);
        } else {
            // clear the retry screen on an actual loaded state
            handler.removeCallbacks(retryTask);
            activity.offlineView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request,
            WebResourceError error) {

        // Errors on sub-resources are ignored; only a failure of the page itself counts.
        if (!request.isForMainFrame()) return;

        // remember the failed main frame url for the retry
        WebActivity activity = this.activity;
        activity.loadFailed = true;
        activity.startUrl = request.getUrl().toString();
    }

    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        String departure = activity.pendingDeparture;

        // keep the id only on chat pages with a well-formed chat id
        Uri page = Uri.parse(url);
        String id = page.getQueryParameter("id");
        // Example: /chat?id= followed by 32 lowercase hex characters keeps the id; uppercase hex,
        // another length or another path gives null.
        if (!"/chat".equals(page.getPath()) || id == null || !id.matches("[a-f0-9]{32}")) id = null;

        // record the departure when the open chat id changes
        WebActivity activity = this.activity;
        // Leaving a chat, for another chat or a page that is not a chat, records the old id with
        // the current time; reloading the same chat records nothing.
        if (departure != null && !departure.equals(id)) {
            SyncHelper.putJsonEntry(activity, "departures", departure, System.currentTimeMillis());
        }
        activity.pendingDeparture = id;
    }
}
