/*
 * Registers the given callback on the dispatcher at PRIORITY_DEFAULT, so a BackCallback must be
 * usable as an OnBackInvokedCallback.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** Registers a back callback with a dispatcher at the default priority. */
public abstract class BackCallbackHelper {
	public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
		dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
	}
}
