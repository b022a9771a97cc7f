/*
 * Handles back for the web screen. It steps back through the web view's history and closes the
 * activity only when there is no earlier page.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

import me.love765.goodmorning.WebActivity;

/** Goes back in the web view's history or closes the activity. */
public final class WebBackCallback implements OnBackInvokedCallback {
	public final WebActivity activity; // instance to control

	// initialize local variables
	public WebBackCallback(WebActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onBackInvoked() {
		WebActivity activity = this.activity;

		if (activity.webView.canGoBack()) activity.webView.goBack();
		else activity.finish();
	}
}
