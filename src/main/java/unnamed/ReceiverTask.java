/*
 * Does broadcast work off the main thread. It sends a reply and cancels its notification, and on
 * success updates the status and alarms. It always finishes the pending broadcast, then starts a
 * poll thread.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;

import me.love765.goodmorning.AlarmScheduler;

/** Sends a reply in the background and finishes the broadcast afterwards. */
public final class ReceiverTask implements Runnable {
	public final Context context;
	public final String chatId, text;
	public final boolean immediate;
	public final int notifyId;
	public final BroadcastReceiver.PendingResult pendingResult;

	// initialize local variables
	public ReceiverTask(Context context, String chatId, String text,
			boolean immediate, int notifyId, BroadcastReceiver.PendingResult pendingResult) {
		this.context = context;
		this.chatId = chatId;
		this.text = text;
		this.immediate = immediate;
		this.notifyId = notifyId;
		this.pendingResult = pendingResult;
	}

	@Override
	public final void run() {
		Context c = context;
		String id = chatId;
		String reply = text;
		boolean isImmediate = immediate;
		int code = notifyId;
		BroadcastReceiver.PendingResult pending = pendingResult;

		boolean success;
		try {
			success = ServerApi.sendReply(c, id, reply, isImmediate, false);
			// The inner finally runs the success steps even if cancelling the notification throws.
			try {
				AlarmScheduler.cancelNotification(c, code);
			} finally {
				if (success) {
					ServerApi.setStatus(c, 7);
					if (!isImmediate) {
						// schedule an alarm 5200 ms from now
						long fetch = System.currentTimeMillis() + 5_200L;
						// Only replies that are not immediate get alarm 6, 5.2 seconds later.
						AlarmScheduler.scheduleAlarm(c, fetch, 6);
					}
				}
			}
		} finally {
			// Called on every exit, so the broadcast is released even when sendReply throws.
			pending.finish();
		}

		// poll the server in the background
		if (success) new Thread(new TaskRunnable(
			c, (byte) 4)
		).start();
	}
}
