/*
 * Unregisters a widget task and clears notification 0.
 */
package unnamed;

import android.content.Context;

import me.love765.goodmorning.AlarmScheduler;

/**
 * Removes this task's entry from the widget map if it is still the current one,
 * then cancels notification 0.
 */
public final class CancelTask implements Runnable {

	// task id and held reference to the current task
	public final byte key;
	public final Runnable[] tasks;
	public final Context context;

	// initialize local variables
	public CancelTask(int mode, Runnable[] state, Context caller) {
		key = (byte) mode;
		tasks = state;
		context = caller;
	}

	@Override
	public final void run() {
		byte id = key;
		Runnable[] r = tasks;

		// drop the entry only if it still belongs to this task
		Context c = context;
		// Locking widgetStates makes the check and the removal one step for others that lock it.
		synchronized (WidgetThread.widgetStates) {
			// The comparison is by identity, so a newer task stored under the same key is left in
			// place.
			if (WidgetThread.widgetStates.get((int) id) == r[0]) {
				WidgetThread.widgetStates.remove((int) id);
			}
		}

		// The notification is cancelled whether or not the entry was removed.
		AlarmScheduler.cancelNotification(c, 0);
	}
}
