/*
 * Sends the ask screen's confirmation on a background thread. It calls ServerApi.confirmNote and
 * picks a status message from the outcome. When the outcome is final it runs a sync and an alarm
 * refresh, then hands the result to ResultUiTask on the UI thread.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import me.love765.goodmorning.AlarmScheduler;
import me.love765.goodmorning.AskActivity;
import me.love765.goodmorning.R;

import org.json.JSONException;

/** Sends a confirmation to the server and shows the result. */
public final class ConfirmTask implements Runnable {
    public final AskActivity activity;
    public final Context context;
    public final String chatId, text;
    public final View progressView; // view to show and hide
    public final TextView button, statusView; // button to re-enable, status to update
    public final int noteIndex;

    // initialize local variables
    public ConfirmTask(int noteIndex, Context context, View progressView,
            TextView statusView, TextView button, String chatId,
            String text, AskActivity activity) {

        this.activity = activity;
        this.context = context;
        this.chatId = chatId;
        this.text = text;
        this.noteIndex = noteIndex;
        this.statusView = statusView;
        this.progressView = progressView;
        this.button = button;
    }

    @Override
    public final void run() {
        AskActivity context = activity;
        Context apiKey = this.context;
        String id = chatId, chatState = text;
        int returnCode = noteIndex;

        // sync unless the request failed on the network or with a server error
        boolean sync = true;
        String status;
        int messageId;
        boolean closeButton = false;
        try {
            // Success gives confirm_done with a sync. HTTP below 500 or bad JSON gives
            // confirm_failed with a sync. HTTP 500 or more gives confirm_retry and a network
            // failure gives ask_failed, both without a sync.
            ServerApi.confirmNote(returnCode, apiKey, id, chatState);
            closeButton = true;
            status = context.getString(R.string.confirm_done);
        } catch (HttpException e) {
            // Caught before IOException, its superclass. Example: 404 gives confirm_failed, 503
            // gives confirm_retry.
            messageId = e.statusCode < 500 ? R.string.confirm_failed : R.string.confirm_retry;
            status = context.getString(messageId);
            sync = e.statusCode < 500;
        } catch (JSONException e) {
            status = context.getString(R.string.confirm_failed);
        } catch (IOException e) {
            status = context.getString(R.string.ask_failed);
            sync = false;
        }

        if (sync) {
            SyncHelper.runSync(apiKey);
            AlarmScheduler.scheduleAll(apiKey);
        }

        // show the result on the main thread
        final View divider = progressView;
        final TextView label = button;
        // closeButton becomes ResultUiTask's success flag and sync becomes its hideProgress flag,
        // so failures that can be retried leave the button usable.
        context.runOnUiThread(new ResultUiTask(
            context, closeButton, this.statusView, divider, sync, label, status
        ));
    }
}
