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
    public final String token, chatId;
    public final View progressView; // view to show and hide
    public final TextView button, statusView; // button to re-enable, status to update
    public final int seq;

    // initialize local variables
    public ConfirmTask(int seq, Context context, View progressView,
            TextView statusView, TextView button, String token,
            String chatId, AskActivity activity) {

        this.activity = activity;
        this.context = context;
        this.token = token;
        this.chatId = chatId;
        this.seq = seq;
        this.statusView = statusView;
        this.progressView = progressView;
        this.button = button;
    }

    @Override
    public final void run() {
        // sync unless the request failed on the network or with a server error
        boolean sync = true;
        String status;
        int messageId;
        boolean closeButton = false;
        try {
            // Success gives confirm_done with a sync. HTTP below 500 or bad JSON gives
            // confirm_failed with a sync. HTTP 500 or more gives confirm_retry and a network
            // failure gives ask_failed, both without a sync.
            ServerApi.confirmNote(seq, context, token, chatId);
            closeButton = true;
            status = activity.getString(R.string.confirm_done);
        } catch (HttpException e) {
            // Caught before IOException, its superclass. Example: 404 gives confirm_failed, 503
            // gives confirm_retry.
            messageId = e.statusCode < 500 ? R.string.confirm_failed : R.string.confirm_retry;
            status = activity.getString(messageId);
            sync = e.statusCode < 500;
        } catch (JSONException e) {
            status = activity.getString(R.string.confirm_failed);
        } catch (IOException e) {
            status = activity.getString(R.string.ask_failed);
            sync = false;
        }

        if (sync) {
            SyncHelper.runSync(context);
            AlarmScheduler.scheduleAll(context);
        }

        // show the result on the main thread
        // closeButton becomes ResultUiTask's success flag and sync becomes its hideProgress flag,
        // so failures that can be retried leave the button usable.
        activity.runOnUiThread(new ResultUiTask(
            activity, closeButton, statusView, progressView, sync, button, status
        ));
    }
}
