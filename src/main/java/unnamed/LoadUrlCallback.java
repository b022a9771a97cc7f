/*
 * Receives a script result from the web view and loads the stored URL unless the result is exactly
 * the string true.
 */
package unnamed;

import android.webkit.ValueCallback;

import me.love765.goodmorning.WebActivity;

/** Loads the URL unless the evaluated script returned true. */
public final class LoadUrlCallback implements ValueCallback {
	public final WebActivity activity; // instance to control
	public final String url;

	// initialize local variables
	public LoadUrlCallback(WebActivity activity, String url) {
		this.activity = activity;
		this.url = url;
	}

	@Override
	public final void onReceiveValue(Object response) {
		WebActivity activity = this.activity;

		// Null, false or any other result counts as not linked.
		boolean linked = "true".equals(response);
		if (!linked) activity.webView.loadUrl(url);
	}
}
