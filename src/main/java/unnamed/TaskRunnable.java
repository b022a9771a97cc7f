/*
 * Runs one background job chosen by the mode byte given at construction. PairingManager starts
 * mode 1 and ReceiverTask starts mode 4.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import me.love765.goodmorning.AlarmScheduler;

/** Runs one of several background tasks selected by its mode. */
public final class TaskRunnable implements Runnable {

	public final byte taskId; // task to do
	public final Context context;

	public TaskRunnable(Context context, byte mode) {
		taskId = mode;
		this.context = context;
	}

	@Override
	public final void run() {
		// get stored attributes before referencing them multiple times
		byte taskId = this.taskId;
		Context c = this.context;
		switch (taskId) {
			case 0: {
				AlarmScheduler.scheduleAll(c);

				// fetch the state from the server if a device is paired
				if (ServerApi.linkToken(c) != null) SyncHelper.runSync(c);
			}
			break;

			case 1: {
				AtomicBoolean running = PairingManager.running;
				try {
					// repeat the pairing check every 3000 milliseconds while it asks for a retry
					while (PairingManager.checkPairing(c) == 2) {
						Thread.sleep(3000L);
					}
				} catch (InterruptedException ignored) {
				} finally {
					// Cleared on every exit, including interruption, so
					// PairingManager.startPairingCheck can start a new check thread later.
					running.set(false);
				}
			}
			break;

			case 2:
				SyncHelper.runSync(c);
			break;

			case 3:
				ServerApi.refreshUpdateInfo(c);
			break;

			// Any mode other than 0 to 3, such as the 4 used by ReceiverTask, polls the server.
			default:
				ServerApi.pollServer(c);
		}
	}
}
