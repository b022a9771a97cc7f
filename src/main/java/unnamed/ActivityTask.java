/*
 * Runs one of five jobs, chosen by the variant byte given to the constructor, over loosely typed
 * owner, argument and payload fields. The jobs are: resolving names and sizes of picked attachment
 * URIs, refreshing the active chat for a conversation, fetching a sorted note chat, installing a
 * sign-in cookie before loading a page, and handling an alarm broadcast. The first three do
 * blocking work and hand results to the UI through runOnUiThread or a Handler. Variant 3 runs on
 * the UI thread itself and checks whether the activity was destroyed. The broadcast variant always
 * finishes its PendingResult.
 */
package unnamed;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.Button;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import me.love765.goodmorning.AlarmScheduler;
import me.love765.goodmorning.AskActivity;
import me.love765.goodmorning.ConversationActivity;
import me.love765.goodmorning.NoteActivity;
import me.love765.goodmorning.R;
import me.love765.goodmorning.SyncJob;
import me.love765.goodmorning.WebActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityTask implements Runnable {
    public final byte variant;
    public final Object owner;
    public final Object argument;
    public final Object payload;

    /**
     * Here the second argument goes to payload and the third to argument, which is the reverse of
     * the Context constructor below.
     */
    public ActivityTask(Activity activity, Serializable payload, Object argument, byte variant) {
        this.variant = variant;
        this.owner = activity;
        this.payload = payload;
        this.argument = argument;
    }

    public ActivityTask(Activity activity, Context context, Object payload, byte variant) {
        this.variant = variant;
        this.owner = activity;
        this.argument = context;
        this.payload = payload;
    }

    /**
     * The broadcast action string is kept in owner, and variant is fixed at 4, which reaches the
     * default branch.
     */
    public ActivityTask(Context context, String action, BroadcastReceiver.PendingResult pendingResult) {
        this.variant = 4;
        this.argument = context;
        this.owner = action;
        this.payload = pendingResult;
    }

    @Override
    public final void run() {
        int i = 0;
        switch (this.variant) {
            case 0: {
                AskActivity askActivity = (AskActivity) this.owner;
                ArrayList uris = (ArrayList) this.payload;
                Context context = (Context) this.argument;
                ArrayList files = new ArrayList();
                Iterator it = uris.iterator();
                while (it.hasNext()) {
                    Uri uri = (Uri) it.next();
                    Object name = uri.getLastPathSegment();
                    long size = -1L;
                    // Falls back to the path segment and size -1 when the query fails
                    try (Cursor query = context.getContentResolver().query(uri, new String[]{"_display_name", "_size"}, null, null, null)) {
                        if (query != null) {
                            if (query.moveToFirst()) {
                                if (!query.isNull(0)) {
                                    name = query.getString(0);
                                }
                                if (!query.isNull(1)) {
                                    size = query.getLong(1);
                                }
                            }
                        }
                    } catch (RuntimeException unused) {
                    }
                    files.add(new Object[]{uri, name, Long.valueOf(size)});
                }
                // DeferredAction variant 0 receives the resolved list on the UI thread, in the
                // same order as the input URIs.
                askActivity.runOnUiThread(new DeferredAction(askActivity, files, (byte) 0));
                return;
            }
            case 1: {
                ConversationActivity conversationActivity = (ConversationActivity) this.owner;
                Context context = (Context) this.argument;
                JSONObject chat = (JSONObject) this.payload;
                boolean runSync = SyncHelper.runSync(context);
                // The chat passed in is replaced only after a successful sync. Otherwise it is
                // shown unchanged.
                if (runSync) {
                    chat = SyncHelper.activeChat(context, SyncHelper.readState(context));
                }
                conversationActivity.runOnUiThread(new DeferredAction(conversationActivity, chat, (byte) 1));
                return;
            }
            case 2: {
                NoteActivity noteActivity = (NoteActivity) this.owner;
                Context context2 = (Context) this.argument;
                Button button = (Button) this.payload;
                String token = ServerApi.linkToken(context2);
                String chat = null;
                String string;
                try {
                    // A missing token is handled like a 403 response, so it leads to the unlinked
                    // message.
                    if (token == null) {
                        throw new HttpException(403, "");
                    }
                    ServerApi.checkToken(context2, token);
                    JSONObject fetchChat = ServerApi.fetchChat(context2, token);
                    chat = fetchChat.getString("chat");
                    // remaining defaults to 0 when it is absent, and i also stays 0 on any error.
                    i = fetchChat.optInt("remaining");
                    ServerApi.checkToken(context2, token);
                    string = null;
                } catch (HttpException e) {
                    if (e.statusCode == 403) {
                        string = noteActivity.getString(R.string.ask_unlinked);
                    } else {
                        // A non-403 HTTP error shows the server's body text. The generic failure
                        // message is used only when the body is empty.
                        string = e.body;
                        if (string.isEmpty()) {
                            string = noteActivity.getString(R.string.note_sort_failed);
                        }
                    }
                } catch (IOException | JSONException e2) {
                    string = noteActivity.getString(R.string.note_sort_failed);
                }
                // Alarms are rescheduled whether the fetch succeeded or not.
                AlarmScheduler.scheduleAll(context2);
                // string is null on success, which NoteSortRunnable receives along with the chat
                // and the remaining count.
                noteActivity.handler.post(new NoteSortRunnable(noteActivity, button, string, i, context2, chat));
                return;
            }
            case 3: {
                WebActivity webActivity = (WebActivity) this.owner;
                String signInCookie = (String) this.payload;
                String url = (String) this.argument;
                // Skips everything when the activity has been destroyed before this task runs.
                if (!webActivity.isDestroyed()) {
                    String baseUrl = ServerApi.serverUrl(webActivity);
                    String cookie = CookieManager.getInstance().getCookie(baseUrl);
                    // Sets the cookie only when none of that name is stored yet
                    if (signInCookie != null) {
                        // The prefix is the cookie name up to and including '='. For example, with
                        // "sid=x" and a stored "a=1; sid=y", "; a=1; sid=y" contains "; sid=",
                        // so nothing is set. The "; " prefix stops "xsid=" from matching.
                        if (cookie == null || !("; " + cookie).contains("; " + signInCookie.substring(0, signInCookie.indexOf('=') + 1))) {
                            CookieManager.getInstance().setCookie(baseUrl, signInCookie);
                        }
                    }
                    webActivity.webView.loadUrl(url);
                    return;
                }
                return;
            }
            default: {
                Context context = (Context) this.argument;
                String action = (String) this.owner;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.payload;
                try {
                    // Alarms are rescheduled for every action, before the action is checked.
                    AlarmScheduler.scheduleAll(context);
                    if ("com.example.goodmorning.DAY".equals(action)) {
                        if (ServerApi.linkToken(context) != null) {
                            i = 1;
                        } else {
                            i = 0;
                        }
                        if (i != 0) {
                            // Job id 6 runs SyncJob once any network is available. It is scheduled
                            // only when a token exists.
                            context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(6, new ComponentName(context, SyncJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
                            return;
                        }
                        return;
                    }
                    return;
                } finally {
                    // Runs on every path, including the early returns above.
                    pendingResult.finish();
                }
            }
        }
    }
}
