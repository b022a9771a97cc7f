/*
 * Click handler that sends the text typed in AskActivity and its attachments as a chat request. It
 * builds a key from the text, the optional signature and the attachment ids. It compares that key
 * with the previous attempt to decide whether to keep the activity's draft id, then publishes a
 * shared pending state. Finally it marks the activity as sending and starts a ChatSendTask on a
 * new thread.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import me.love765.goodmorning.AskActivity;

public final class SearchClickListener implements View.OnClickListener {
    public final AskActivity activity;
    public final CheckBox checkBox;
    public final EditText input;
    public final String label;
    public final String signature;
    public final TextView statusView;

    public SearchClickListener(AskActivity askActivity, EditText editText, CheckBox checkBox, String str, TextView textView, String str2) {
        this.activity = askActivity;
        this.input = editText;
        this.checkBox = checkBox;
        this.signature = str;
        this.statusView = textView;
        this.label = str2;
    }

    @Override
    public final void onClick(View view) {
        ArrayList arrayList = this.activity.attachments;
        String trim = this.input.getText().toString().trim();
        CheckBox checkBox2 = this.checkBox;
        // Does nothing when there is neither text nor an attachment. Whitespace-only text counts
        // as empty because of trim().
        if (trim.isEmpty() && arrayList.isEmpty()) {
            return;
        }
        AskActivity askActivity = this.activity;
        TextView textView2 = this.statusView;
        String str2 = this.label;
        // A checked box suppresses the signature, so null is sent to ChatSendTask.
        String str = checkBox2.isChecked() ? null : this.signature;
        StringBuilder sb = new StringBuilder(trim);
        sb.append('\n');
        // A null signature is appended as the text null, so a checked box and an unchecked one
        // still give different keys.
        sb.append(str);
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            FileRecord fileRecord = (FileRecord) it.next();
            sb.append('\n');
            sb.append(fileRecord.id);
        }
        // A changed request gets a fresh draft id
        if (askActivity.attempted != null && !askActivity.attempted.contentEquals(sb)) {
            askActivity.draft = FileRecord.randomId();
        }
        askActivity.attempted = sb.toString();
        textView2.setText("");
        // Uses a copy of the attachment list, so later edits to activity.attachments do not change
        // the request that is in flight.
        FlaggedPair flaggedPair2 = AskActivity.pendingState = new FlaggedPair(askActivity.draft, new ArrayList(arrayList), askActivity);
        askActivity.sending = true;
        askActivity.refreshAttachments();
        // Network work runs off the UI thread. The trimmed text and the signature decision are
        // passed by value.
        new Thread(new ChatSendTask(askActivity.getApplicationContext(), str, flaggedPair2, str2, trim)).start();
    }
}
