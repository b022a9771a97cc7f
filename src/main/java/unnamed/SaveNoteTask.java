/*
 * Sends one note to the server on a background thread. It reports the outcome by posting a
 * NoteActionRunnable to the activity's handler: mode 1 on success, mode 2 on failure.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;

import me.love765.goodmorning.NoteActivity;

/** Sends a note to the server and reports the result to the activity. */
public final class SaveNoteTask implements Runnable {
    public final NoteActivity activity;
    public final Context context;
    public final String noteId, text;
    public final long time;

    // initialize local variables
    public SaveNoteTask(NoteActivity activity, Context context, String noteId, String text, long time) {
        this.activity = activity;
        this.context = context;
        this.noteId = noteId;
        this.text = text;
        this.time = time;
    }

    @Override
    public final void run() {
        NoteActivity a = activity;
        Handler h = a.handler;
        // Any IOException, HttpException included, takes the mode 2 branch; other exceptions are
        // not caught here.
        try {
            // submit note to the server
            ServerApi.postNote(context, noteId, text, time);

            // Reached only when postNote returns without throwing.
            h.post(new NoteActionRunnable(a, (byte) 1));
        } catch (IOException e) {
            // failed to send text to server
            h.post(new NoteActionRunnable(a, (byte) 2));
        }
    }
}
