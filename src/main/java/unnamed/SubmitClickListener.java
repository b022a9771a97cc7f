/*
 * Handles clicks on the ask screen's send button. It disables the button on the main thread, then
 * runs a ConfirmTask on a new thread with the views and text captured at construction. ConfirmTask
 * later decides, through ResultUiTask, whether the button is enabled again.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import me.love765.goodmorning.AskActivity;

/** Disables the button and starts the confirmation in the background. */
public final class SubmitClickListener implements View.OnClickListener {
    public final AskActivity activity;
    public final Context context;
    public final TextView sendButton, statusView;
    public final View progressView;
    public final String token;
    public final String chatId;
    public final int seq;

    // initialize local variables
    public SubmitClickListener(int seq, Context context, View progressView,
            TextView sendButton, TextView statusView,
            String token, String chatId, AskActivity activity) {

        this.activity = activity;
        this.sendButton = sendButton;
        this.context = context;
        this.token = token;
        this.chatId = chatId;
        this.seq = seq;
        this.statusView = statusView;
        this.progressView = progressView;
    }

    @Override
    public final void onClick(View v) {
        // disable the button while the request runs in the background
        TextView submitButton = sendButton;
        // Disabled before the thread starts, so a second tap cannot launch another confirmation
        // while one is running.
        submitButton.setEnabled(false);
        // seq becomes ConfirmTask's first argument, which is passed on to ServerApi.confirmNote.
        new Thread(new ConfirmTask(
            seq, context, progressView, statusView, submitButton, token, chatId, activity
        )).start();
    }
}
