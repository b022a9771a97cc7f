/*
 * Pairs the device with a server. requestPairing asks the current server for a code and stores the
 * code, secret, server key and expiry in the pairing preferences. startPairingCheck starts at most
 * one TaskRunnable mode 1 thread, which calls checkPairing every 3 seconds until it stops
 * returning 2. checkPairing trades the secret for a token, clears the preferences on success or a
 * 404, and then schedules and runs a sync.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Pairs the app with a server using a pairing code. */
public abstract class PairingManager {

	/** Whether a pairing check thread is active. */
	public static final AtomicBoolean running = new AtomicBoolean();

	/** Guards the pairing check. */
	public static final Object lock = new Object();

	/**
	 * Checks whether a pairing request was accepted or denied and
	 * acts accordingly.
	 * Returns 1 when the device is paired, 2 when the check should be repeated
	 * and 3 when there is no pending pairing.
	 */
	public static int checkPairing(Context c) {
		// The lock covers only the preference reads and the server exchange; the sync runs after
		// the lock is released.
		synchronized (lock) {
			if (getPairingCode(c) == null) {
				// With no valid code, a linked account counts as paired; otherwise there is
				// nothing to wait for.
				return ServerApi.linkToken(c) != null ? 1 : 3;
			} else {
				SharedPreferences p = c.getSharedPreferences(
					"pairing", Context.MODE_PRIVATE);
				String secret = p.getString("secret", "");
				try {
					// ask the server whether a token is available yet
					JSONObject response = ServerApi.fetchToken(c, secret);
					// A token means the pairing was accepted; control then leaves the lock and
					// falls through to the sync below.
					if (response.has("token")) {
						// store the received token and drop the pairing data
						ServerApi.storeToken(c, response.getString("token"));
						c.getSharedPreferences("pairing",
							Context.MODE_PRIVATE).edit().clear().apply();
					} else {
						// keep the current pairing code and secret key, but retry
						return 2;
					}
				} catch (HttpException e) {
					// Any status other than 404 is treated as temporary and retried.
					if (e.statusCode != 404) {
						return 2;
					}

					// the pairing request is unknown to the server, so drop it
					c.getSharedPreferences("pairing",
						Context.MODE_PRIVATE).edit().clear().apply();
					return 3;
				} catch (IOException | JSONException | GeneralSecurityException ignored) {
					// Network, JSON and key errors also ask for another try.
					return 2;
				}
			}
		}

		// the device is paired now
		SyncHelper.scheduleSync(c);
		SyncHelper.runSync(c);
		return 1;
	}

	/**
	 * Starts the pairing check thread when a valid pairing code exists
	 * and no check is running yet.
	 */
	public static void startPairingCheck(Context c) {
		// The application context is used so the thread holds no reference to an activity.
		Context a = c.getApplicationContext();

		// compareAndSet lets only one caller flip running to true; TaskRunnable clears it when its
		// loop ends.
		if (getPairingCode(a) == null || !running.compareAndSet(false, true)) return;
		new Thread(new TaskRunnable(a, (byte) 1)).start();
	}

	/**
	 * Returns the pairing code if it has not expired and belongs to the
	 * current server, else null.
	 */
	public static String getPairingCode(Context c) {
		SharedPreferences pairings = c.getSharedPreferences(
			"pairing", Context.MODE_PRIVATE);
		// The code is valid only before expiry and only when it was saved for the current server
		// key. A missing expiry reads as 0, so the code counts as expired.
		return System.currentTimeMillis() < pairings.getLong("expires", 0L)
			&& String.valueOf(ServerApi.getServerKey(c)).equals(
				pairings.getString("server", null)
			) ? pairings.getString("code", null) : null;
	}

	/**
	 * Requests a pairing code from the current server and stores it with its
	 * secret, server and expiry time.
	 */
	public static void requestPairing(Context c) throws IOException, JSONException {
		// label the device with its manufacturer and model, at most 60 characters
		String identity = (Build.MANUFACTURER + " " + Build.MODEL).trim();
		// Example: a 70-character label keeps its first 60 characters.
		if (identity.length() > 60) identity = identity.substring(0, 60);
		JSONObject response = ServerApi.request(
			c, "POST", "/api/app/pair",
			new JSONObject().put("label", identity)
		);

		// expire the code 15 seconds before the server does
		long expiry = System.currentTimeMillis() + (response.optLong("expires", 600L) - 15L) * 1000L;

		// Example: expires of 600 seconds gives now plus 585000 ms. The code and secret are read
		// before apply, so a reply missing either throws and nothing is stored.
		c.getSharedPreferences("pairing", Context.MODE_PRIVATE)
			.edit()
			.putString("code", response.getString("code"))
			.putString("secret", response.getString("secret"))
			.putString("server", ServerApi.getServerKey(c))
			.putLong("expires", expiry)
			.apply();
		response.getString("code");
	}
}
