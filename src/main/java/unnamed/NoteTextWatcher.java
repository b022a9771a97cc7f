/*
 * Debounces edits: every change cancels and reposts the activity's autoSave runnable, so it runs
 * only once typing pauses for 300 ms.
 */
package unnamed;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import me.love765.goodmorning.NoteActivity;

/** Reposts the activity's delayed task 300 milliseconds after each text change. */
public final class NoteTextWatcher implements TextWatcher {
    public final NoteActivity activity;

    // initialize local variables
    public NoteTextWatcher(NoteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
    @Override
    public final void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
    @Override
    public final void afterTextChanged(Editable s) {
        NoteActivity a = activity;
        Handler h = a.handler;
        NoteActionRunnable r = a.autoSave;
        h.removeCallbacks(r); // restart the delay on each change
        // Example: edits at 0, 100 and 200 ms leave a single run at 500 ms.
        h.postDelayed(r, 300L);
    }
}
