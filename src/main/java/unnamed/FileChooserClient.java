/*
 * Answers the page's file input by launching the system picker and storing the callback on the
 * activity until the result arrives.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import me.love765.goodmorning.WebActivity;

/** Triggers a file pick intent on the web view request. */
public final class FileChooserClient extends WebChromeClient {
	public final WebActivity activity; // instance to control

	// initialize local variables
	public FileChooserClient(WebActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final boolean onShowFileChooser(WebView view,
			ValueCallback<Uri[]> callback,
			WebChromeClient.FileChooserParams params) {
		WebActivity activity = this.activity;

		// make sure that only one pick session is used
		ValueCallback<Uri[]> existingCallback = activity.filePathCallback;
		// An earlier request that is still waiting is answered with null, meaning no files, before
		// it is replaced.
		if (existingCallback != null) existingCallback.onReceiveValue(null);
		activity.filePathCallback = callback;

		try {
			activity.startActivityForResult(params.createIntent(), 1);
		} catch (ActivityNotFoundException ignored) {
			// With no picker app the callback is dropped, and false tells the web view the request
			// was not handled.
			activity.filePathCallback = null;
			return false;
		}

		return true;
	}
}
