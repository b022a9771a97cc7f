/*
 * Runs one deferred job chosen by the variant byte, in the style of ActivityTask: 0 hands the
 * resolved attachments (Object[]{uri, name, size}) to AskActivity on the UI thread, 1 opens the
 * chat in ConversationActivity, 2 ticks a task (extras "id" and "date") on the server for
 * RowActivity and then syncs, 3 shows ServerActivity's check result on the UI thread (payload: the
 * error string id, or null on success), 4 checks an origin on the server for ServerActivity and
 * saves it, 5 runs SyncJob's sync and 6 UpdateJob's update check, each finishing its job.
 */
package unnamed;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.ArrayList;

import me.love765.goodmorning.AskActivity;
import me.love765.goodmorning.ConversationActivity;
import me.love765.goodmorning.Launcher;
import me.love765.goodmorning.R;
import me.love765.goodmorning.ServerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeferredAction implements Runnable {
    public final Object owner;
    public final Object payload;
    public final byte variant;

    public DeferredAction(Object owner, Object payload, byte variant) {
        this.owner = owner;
        this.payload = payload;
        this.variant = variant;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0: {
                AskActivity activity = (AskActivity) owner;
                for (Object item : (ArrayList) payload) {
                    Object[] file = (Object[]) item;
                    activity.attachments.add(new FileRecord(file[0].toString(), String.valueOf(file[1]),
                            (Long) file[2], FileRecord.randomId(), false));
                }
                activity.pendingAttachments = null;
                activity.refreshAttachments();
                return;
            }
            case 1:
                ((ConversationActivity) owner).openChat((JSONObject) payload);
                return;
            case 2: {
                Context context = (Context) owner;
                Intent intent = (Intent) payload;
                try {
                    ServerApi.request(context, "POST", "/api/app/tasks/tick", new JSONObject()
                            .put("id", intent.getStringExtra("id")).put("date", intent.getStringExtra("date")));
                } catch (IOException | JSONException ignored) {
                }
                SyncHelper.runSync(context);
                return;
            }
            case 3: {
                ServerActivity activity = (ServerActivity) owner;
                if (payload == null) {
                    activity.startActivity(new Intent(activity, Launcher.class));
                    activity.finish();
                    return;
                }
                activity.showStatus((Integer) payload, true);
                activity.nextButton.setEnabled(true);
                return;
            }
            case 4: {
                ServerActivity activity = (ServerActivity) owner;
                String origin = (String) payload;
                Integer error = null;
                try {
                    // The origin counts as a server only when it answers the app's info request.
                    if (!ServerApi.call(activity, origin, "GET", "/api/app/info", null, null, null).has("service"))
                        error = R.string.server_error_answer;
                } catch (IOException | JSONException e) {
                    error = e instanceof HttpException || e instanceof JSONException
                            ? R.string.server_error_answer : R.string.server_error_reach;
                }
                if (error == null) ServerApi.storeServer(activity, origin);
                activity.runOnUiThread(new DeferredAction(activity, error, (byte) 3));
                return;
            }
            case 5: {
                JobService job = (JobService) owner;
                JobParameters params = (JobParameters) payload;
                SyncHelper.runSync(job);
                // A soon sync follows the chat while the secretary is still working on it.
                JSONObject chat = SyncHelper.activeChat(job, SyncHelper.readState(job));
                if (params.getJobId() == SyncHelper.SOON_JOB && chat != null && "running".equals(chat.optString("state")))
                    SyncHelper.scheduleSoonSync(job, false);
                job.jobFinished(params, false);
                return;
            }
            default: {
                JobService job = (JobService) owner;
                ServerApi.refreshUpdateInfo(job);
                job.jobFinished((JobParameters) payload, false);
            }
        }
    }
}
