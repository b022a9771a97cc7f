/*
 * Finishes a note sort on the UI thread. It re-enables the sort button and re-renders the note
 * list, then either shows a message or moves on to the chat for the list key.
 */
package unnamed;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import me.love765.goodmorning.NoteActivity;
import me.love765.goodmorning.R;

public final class NoteSortRunnable implements Runnable {
	public final NoteActivity activity;
	public final Button button;
	public final String message;
	public final int remaining;
	public final Context context;
	public final String listKey;
	public NoteSortRunnable(NoteActivity activity, Button button, String message, int remaining, Context context, String listKey)
	{this.activity = activity;this.button = button;this.message = message;this.remaining = remaining;this.context = context;this.listKey = listKey;}

	@Override
	public void run() {
		this.button.setEnabled(true);
		this.activity.updateView();
		// A non-null message is shown in the message view, and in that case no chat is opened.
		if (this.message != null) {
			TextView empty = activity.findViewById(R.id.message);
			empty.setText(message);
			empty.setVisibility(android.view.View.VISIBLE);
		} else {
			// Only a positive remaining count produces the toast; the count both picks the plural
			// form and fills it in.
			if (this.remaining > 0) {
				Toast.makeText(this.context,
						this.activity.getResources().getQuantityString(R.plurals.note_sort_remaining, this.remaining, this.remaining),
						Toast.LENGTH_LONG).show();
			}
			this.activity.openChat(this.listKey);
		}
    }
}
