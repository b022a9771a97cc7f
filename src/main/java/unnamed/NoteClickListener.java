/*
 * Maps a NoteActivity button click to an action by code: 0 finishes the activity, 1 calls saveNote
 * with a null note, and any other code calls sortNotes.
 */
package unnamed;

import android.view.View;

import me.love765.goodmorning.NoteActivity;

/** Click listener for NoteActivity's buttons; the byte code picks the action. */
public final class NoteClickListener implements View.OnClickListener {
	public final byte action;
	public final NoteActivity activity;

	public NoteClickListener(NoteActivity activity, byte action) { this.action = action; this.activity = activity; }

	@Override
	public void onClick(View view) {final byte action = this.action;final NoteActivity activity = this.activity;switch (action) {
					case 0: activity.finish();	break;
					case 1: activity.loadNote(null, true);	break;
					default: activity.sortNotes();}
	}

}
