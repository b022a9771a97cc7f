/*
 * Runs on the main thread after ConfirmTask and colours, fills and toggles the ask screen's views.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import me.love765.goodmorning.AskActivity;

/** Shows the confirmation result in the activity's views. */
public final class ResultUiTask implements Runnable {
    public final AskActivity activity;
    public final boolean success, hideProgress; // operation flag and progress visibility
    public final View progressView; // view to show and hide
    public final TextView button, statusView; // button to re-enable, status to update
    public final String message; // text to show

    public ResultUiTask(AskActivity activity, boolean success, TextView statusView, View progressView,
            boolean hideProgress, TextView button, String message) {

        this.activity = activity;
        this.success = success;
        this.statusView = statusView;
        this.progressView = progressView;
        this.hideProgress = hideProgress;
        this.button = button;
        this.message = message;
    }

    @Override
    public final void run() {
        TextView status = statusView;

        // The accent colour is applied only on success; a failure leaves the current colour.
        if (success) status.setTextColor(activity.palette.accent);
        boolean hide = hideProgress;
        // When hideProgress is true the view is hidden and the button stays disabled; when false
        // the view is shown and the button is enabled for another try.
        progressView.setVisibility(hide ? View.GONE : View.VISIBLE);
        button.setEnabled(!hide);
        status.setText(message);
    }
}
