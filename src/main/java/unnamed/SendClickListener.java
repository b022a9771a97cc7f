/*
 * Click handler that sends the text typed in AskActivity and its attachments as a chat request. It
 * builds a key from the text, the chat to continue and the attachment ids. It compares that key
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

public final class SendClickListener implements View.OnClickListener {
    public final AskActivity activity;
    public final CheckBox checkBox;
    public final EditText input;
    public final String token;
    public final String chatId;
    public final TextView statusView;

    public SendClickListener(AskActivity askActivity, EditText editText, CheckBox checkBox, String chatId, TextView textView, String token) {
        this.activity = askActivity;
        this.input = editText;
        this.checkBox = checkBox;
        this.chatId = chatId;
        this.statusView = textView;
        this.token = token;
    }

    @Override
    public final void onClick(View view) {
        ArrayList attachments = this.activity.attachments;
        String text = this.input.getText().toString().trim();
        // Does nothing when there is neither text nor an attachment. Whitespace-only text counts
        // as empty because of trim().
        if (text.isEmpty() && attachments.isEmpty()) {
            return;
        }
        AskActivity askActivity = this.activity;
        // A checked box starts a new chat, so null is sent to ChatSendTask as the chat to continue.
        String continueId = checkBox.isChecked() ? null : chatId;
        StringBuilder sb = new StringBuilder(text);
        sb.append('\n');
        // A null chat id is appended as the text null, so a checked box and an unchecked one
        // still give different keys.
        sb.append(continueId);
        Iterator it = attachments.iterator();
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
        statusView.setText("");
        // Uses a copy of the attachment list, so later edits to activity.attachments do not change
        // the request that is in flight.
        FlaggedPair pending = AskActivity.pendingState = new FlaggedPair(askActivity.draft, new ArrayList(attachments), askActivity);
        askActivity.sending = true;
        askActivity.refreshAttachments();
        // Network work runs off the UI thread. The trimmed text and the chat choice are
        // passed by value.
        new Thread(new ChatSendTask(askActivity.getApplicationContext(), continueId, pending, token, text)).start();
    }
}
