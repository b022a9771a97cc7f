/*
 * Executes one NoteActivity UI step picked by the action code, meant to be posted and run later.
 * Code 0 shows the saved message, 1 reloads the notes before updating the views, 2 shows the
 * not-kept text in the message view, 3 reposts itself as code 4, and any other code re-renders the
 * note list.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import me.love765.goodmorning.NoteActivity;
import me.love765.goodmorning.R;

/** Runs one of NoteActivity's posted UI steps, chosen by a byte code. */
public final class NoteActionRunnable implements Runnable {
	public final byte action;
	public final NoteActivity activity;

	public NoteActionRunnable(NoteActivity activity, byte action) { this.action = action; this.activity = activity; }

	@Override
	public void run() {final byte action = this.action; final NoteActivity activity = this.activity; switch (action) {
					case 0:
						activity.saveNote();
						break;
					case 1:
						activity.updateView();
						break;
					case 2: {
						String text = activity.getString(R.string.note_not_kept);
						TextView message = activity.findViewById(R.id.message);
						message.setText(text);
						message.setVisibility(View.VISIBLE);
						break;
					}
					case 3:
						// Posting through the activity's handler defers the re-render to a later
						// turn of its queue instead of running it now.
						activity.handler.post(new NoteActionRunnable(activity, (byte) 4));
						break;
					default: activity.updateView();}
	}

}
