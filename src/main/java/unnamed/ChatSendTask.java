/*
 * Sends a chat in two phases. The background instance (mode 0) uploads pending attachments, sends
 * the message and then posts a new mode 1 instance to the main looper with the outcome. The mode 1
 * instance clears AskActivity.pendingState, then either records the sent chat, refreshes sync and
 * alarms and closes the activity, or shows the error. The same fields carry different data in each
 * mode.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import me.love765.goodmorning.AlarmScheduler;
import me.love765.goodmorning.AskActivity;
import me.love765.goodmorning.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a chat message with its attachments in the background (mode 0)
 * and shows the result on the main thread (mode 1).
 */
public final class ChatSendTask implements Runnable {
    public final FlaggedPair state;
    public final String chatId, text;
    public final Object target;
    public final Context context;
    /**
     * 0 selects the sending step and 1 the result step; only the constructors set it.
     */
    public final byte mode;

    // result step, posted to the main thread
    public ChatSendTask(FlaggedPair state, String chatId, Context context,
            String text, Context target) {

        // In this step chatId holds the error text (null on success), text holds the chat id, and
        // target is the context used for the toast text.
        mode = 1;
        this.state = state;
        this.chatId = chatId;
        this.context = context;
        this.text = text;
        this.target = target;
    }

    // sending step, run on a background thread
    public ChatSendTask(Context context, String chatId, FlaggedPair state, String text, String target) {
        // Here text is the link token and target the message; state carries the attachment list in
        // onValue and the draft id in offValue.
        mode = 0;
        this.context = context;
        this.chatId = chatId;
        this.state = state;
        this.text = text;
        this.target = target;
    }


    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // get stored attributes before referencing them multiple times
                Context c = context;
                String cont = chatId, token = text, message = (String) target;
                FlaggedPair current = state;
                Context ctx = ServerApi.localizedContext(c);

                String error;
                try {
                    ArrayList<String> ids = new ArrayList<>();

                    // upload attachments not sent yet
                    @SuppressWarnings("unchecked")
                    ArrayList<FileRecord> fields = (ArrayList<FileRecord>) current.onValue;
                    // Uploaded records are flagged so a resend after a failure skips them, while
                    // every record's id, old or new, is sent with the chat.
                    for (FileRecord record : fields) {
                        if (!record.uploaded) {
                            ServerApi.uploadAttachment(c, token, record,
                                AskActivity.openStream(c, record));
                            // Set only after uploadAttachment returns, so a failed upload is tried
                            // again on the next send.
                            record.uploaded = true;
                        }
                        ids.add(record.id);
                    }

                    // the server may return the chat id
                    JSONObject replyState = ServerApi.sendChat(
                        c, token, (String) current.offValue, message, cont, ids
                    );
                    // Keeps the chat id that was passed in when the reply has no chat field.
                    cont = replyState.optString("chat", cont);

                    error = null;
                } catch (ItemException e) {
                    error = ctx.getString(R.string.ask_unreadable, e.item.name);
                } catch (HttpException e) {
                    // show the server's response as-is
                    String errorBody = e.body;
                    // Example: 403 gives ask_unlinked; 500 with an empty body gives ask_failed;
                    // 400 with body text shows that text.
                    error = (e.statusCode == 403) ? ctx.getString(R.string.ask_unlinked)
                        : (errorBody.isEmpty()) ? ctx.getString(R.string.ask_failed) : errorBody;
                } catch (IOException | JSONException ex) {
                    // Only non-HTTP failures reach this branch, since HttpException is caught
                    // above.
                    error = ctx.getString(R.string.ask_failed);
                }

                // show the result on the main thread
                new Handler(Looper.getMainLooper()).post(new ChatSendTask(current, error, c, cont, ctx));
                break;

            case 1:
                // get stored attributes before referencing them multiple times
                current = state;
                error = chatId;
                cont = text;
                c = context;
                Context appContext = (Context) target;

                AskActivity.pendingState = null;

                // flag holds the activity that started the send; the code allows it to be null.
                AskActivity a = (AskActivity) current.flag;
                if (error == null) {
                    // the message was sent successfully
                    if (cont != null) {
                        // cont is the chat id, possibly replaced by the server's reply, and is
                        // recorded with the send time.
                        SyncHelper.putJsonEntry(c, "departures", cont, System.currentTimeMillis());
                    }
                    // Removes the soon key from the sync preferences before scheduleSoonSync runs.
                    c.getSharedPreferences("sync", Context.MODE_PRIVATE).edit().remove("soon").apply();
                    SyncHelper.scheduleSoonSync(c, true);

                    // mark the chat as running in the stored summary
                    synchronized (SyncHelper.fileLock) {
                        try {
                            JSONObject summary = SyncHelper.readState(c);
                            JSONObject chat = summary.optJSONObject("chat");
                            // A stored chat with another id, or no stored chat, is replaced by a
                            // fresh object; a null chat id is stored as an empty string.
                            if (chat == null || !chat.optString("id").equals(cont)) {
                                chat = new JSONObject().put("id", cont != null ? cont : "");
                            }
                            chat.remove("undelivered");
                            // Drops undelivered and marks the chat running with an empty reply.
                            // The read and write happen under fileLock, so they form one step for
                            // other holders of that lock.
                            summary.put("chat", chat.put("state", "running").put("reply", ""));
                            SyncHelper.writeSummary(c, summary);
                        } catch (IOException | JSONException ignored) { }
                    }
                    AlarmScheduler.scheduleAll(c);

                    String sent = appContext.getString(R.string.ask_sent);
                    Toast.makeText(appContext, sent, Toast.LENGTH_LONG).show();

                    if (a != null) {
                        a.finish();
                    }
                } else {
                    // When the activity is still open, the error goes into its status view and
                    // sending is cleared so the user can try again; otherwise a toast reports the
                    // failure.
                    if (a != null && !a.isFinishing()) {
                        // show the error and allow sending again
                        TextView status = a.findViewById(R.id.status);
                        status.setText(error);
                        a.sending = false;
                        a.refreshAttachments();
                    } else {
                        // the activity is gone, so report the failure with a toast
                        Toast.makeText(appContext, R.string.ask_failed_closed, Toast.LENGTH_LONG).show();
                    }
                }
        }
    }
}
