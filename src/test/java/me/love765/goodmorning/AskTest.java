package me.love765.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import unnamed.ServerApi;
import unnamed.SyncHelper;

/** Ask the secretary, attachments, confirmations, the conversation, and replies from a notification. */
public class AskTest extends AppTestBase {
    /** Files the document picker hands back: content://files/<name>?size=<bytes>. */
    public static class Files extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
            cursor.addRow(new Object[]{uri.getLastPathSegment(), Long.parseLong(uri.getQueryParameter("size"))});
            return cursor;
        }
        /**
         * The picker's files are only queried and read, so the remaining operations return empty
         * results.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The chat id stored with the seeded chat, and the one the tests expect in the /chat?id= page
     * addresses.
     */
    String chatId = "0123456789abcdef0123456789abcdef";

    void link(JSONObject chat) throws Exception {
        ServerApi.storeServer(app, stand.origin);
        stand.tokens.put("tok", "aabbccddeeff0011");
        ServerApi.storeToken(app, "tok");
        stand.give(new JSONObject().put("secretary", new JSONObject().put("name", "Ada").put("avatar", "m1")));
        stand.chats.clear();
        stand.currentChat = null;
        if (chat != null) {
            stand.chats.put(chat.getString("id"), chat);
            stand.currentChat = chat.getString("id");
        }
        SyncHelper.runSync(app);
    }

    JSONObject chat() throws Exception {
        // updated is in seconds as a fraction, taken from the current time, so the chat counts as
        // recent.
        return new JSONObject().put("id", chatId).put("title", "Trip").put("state", "done").put("updated", System.currentTimeMillis() / 1000.0);
    }

    AskActivity open(Intent intent) {
        // setClass replaces any component, so callers pass only extras; setup() runs the activity
        // through create, start and resume.
        return Robolectric.buildActivity(AskActivity.class, intent.setClass(app, AskActivity.class)).setup().get();
    }

    String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void askContinuesTheActiveChatAndSends() throws Exception {
        link(chat());
        AskActivity ask = open(new Intent());
        assertEquals("Ask Ada", text(ask, R.id.heading));
        assertEquals("Continues “Trip”", text(ask, R.id.conversation));
        ask.findViewById(R.id.send).performClick();
        assertFalse(ask.sending);
        ((EditText) ask.findViewById(R.id.text)).setText("Book the train");
        ask.findViewById(R.id.send).performClick();
        assertTrue(ask.sending);
        assertFalse(ask.findViewById(R.id.send).isEnabled());
        waitFor(ask::isFinishing);
        assertEquals(app.getString(R.string.ask_sent), ShadowToast.getTextOfLatestToast());
        assertEquals("Book the train", stand.chats.get(chatId).getJSONArray("messages").getJSONObject(0).getString("text"));
        JSONObject stored = SyncHelper.readState(app).getJSONObject("chat");
        assertEquals("running", stored.getString("state"));
        assertTrue(SyncHelper.departures(app).has(chatId));
        assertNotNull(app.getSystemService(android.app.job.JobScheduler.class).getPendingJob(SyncHelper.SOON_JOB));

        // The fresh box starts a new chat.
        AskActivity fresh = open(new Intent());
        ((CheckBox) fresh.findViewById(R.id.fresh)).setChecked(true);
        assertEquals(app.getString(R.string.ask_starts_new), text(fresh, R.id.conversation));
        ((EditText) fresh.findViewById(R.id.text)).setText("Something else");
        fresh.findViewById(R.id.send).performClick();
        waitFor(fresh::isFinishing);
        assertEquals(2, stand.chats.size());
    }

    @Test
    public void aSentChatStaysActiveUntilTheUserLeavesItsAnswer() throws Exception {
        link(chat());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget exists before the send, so the sync after it redraws the widget with the
        // working text.
        int id = widgets.createWidget(Widgets$Chat.class, R.layout.widget_chat);
        AskActivity ask = open(new Intent());
        ((EditText) ask.findViewById(R.id.text)).setText("Book a table for Friday");
        ask.findViewById(R.id.send).performClick();
        waitFor(ask::isFinishing);
        SyncHelper.runSync(app);
        View view = widgets.getViewFor(id);
        assertEquals(app.getString(R.string.chat_working, "Ada"), text(view, R.id.state));
        view.findViewById(R.id.root).performClick();
        // The tap on the widget starts ConversationActivity, and that activity in turn starts the
        // web page for the active chat.
        Robolectric.buildActivity(ConversationActivity.class, nextStarted()).setup();
        String page = stand.origin + "/chat?id=" + chatId;
        assertEquals(page, nextStarted().getDataString());

        stand.chats.get(chatId).put("state", "waiting").put("reply", "Which time?").put("updated", System.currentTimeMillis() / 1000.0);
        SyncHelper.runSync(app);
        assertEquals("Which time?", text(widgets.getViewFor(id), R.id.reply));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).setData(Uri.parse(page))).setup().get();
        // The WebViewClient's history callback is driven directly: first the chat page, then /app,
        // as if the user read the answer and left it.
        shadowOf(web.webView).getWebViewClient().doUpdateVisitedHistory(web.webView, page, false);
        shadowOf(web.webView).getWebViewClient().doUpdateVisitedHistory(web.webView, stand.origin + "/app", false);
        // Redrawing after leaving the page shows the widget's empty text in place of the answer.
        AlarmScheduler.scheduleAll(app);
        assertEquals(app.getString(R.string.chat_empty, "Ada"), text(widgets.getViewFor(id), R.id.reply));
    }

    @Test
    public void aCustomPortraitIsFetchedBySyncAndShown() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 30×20 image, so width and height each identify it in the views checked below.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        stand.portrait = png.toByteArray();
        link(null);
        // Given after link, which seeds the avatar m1, so the sync sees the custom avatar and
        // fetches the portrait.
        stand.give(new JSONObject().put("secretary", new JSONObject().put("name", "Ada").put("avatar", "custom")));
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widgets$Portrait.class, R.layout.widget_portrait);
        assertTrue(SyncHelper.runSync(app));
        // Cleared after the sync, so the widget and AskActivity can only show the copy the sync
        // fetched.
        stand.portrait = null;
        ImageView widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.portrait);
        assertEquals(30, ((BitmapDrawable) widget.getDrawable()).getBitmap().getWidth());
        ImageView asked = open(new Intent()).findViewById(R.id.portrait);
        assertEquals(20, ((BitmapDrawable) asked.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void aChatThatIsNoLongerActiveTicksTheFreshBoxAfterASync() throws Exception {
        link(chat());
        // A departure five seconds ahead for the chat makes the background check tick the fresh
        // box once it runs.
        SyncHelper.putJsonEntry(app, "departures", chatId, System.currentTimeMillis() + 5000);
        AskActivity ask = open(new Intent().putExtra("resend", chatId));
        CheckBox fresh = ask.findViewById(R.id.fresh);
        waitFor(fresh::isChecked);

        AskActivity chosen = open(new Intent().putExtra("resend", chatId));
        // Once the user has changed the box, the test expects the later result not to tick it
        // again after 1.5 seconds.
        chosen.findViewById(R.id.fresh).performClick();
        ((CheckBox) chosen.findViewById(R.id.fresh)).setChecked(false);
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(((CheckBox) chosen.findViewById(R.id.fresh)).isChecked());
    }

    @Test
    public void sendFailuresLetTheUserTryAgain() throws Exception {
        link(chat());
        AskActivity ask = open(new Intent());
        ((EditText) ask.findViewById(R.id.text)).setText("Hello");
        for (Object[] failure : new Object[][]{{403, R.string.ask_unlinked}, {500, R.string.ask_failed}}) {
            stand.give(new JSONObject().put("failures", new JSONObject().put("/api/app/chat", failure[0])));
            ask.findViewById(R.id.send).performClick();
            waitFor(() -> !ask.sending);
            assertEquals(app.getString((Integer) failure[1]), text(ask, R.id.status));
            assertTrue(ask.findViewById(R.id.send).isEnabled());
        }
        // An empty failures map stops the forced errors for the later calls.
        stand.give(new JSONObject().put("failures", new JSONObject()));

        // A file that cannot be read is named; a send whose activity is gone is reported by a toast.
        Robolectric.setupContentProvider(Files.class, "files");
        // No input stream is registered for this URI, so reading its bytes fails and the status
        // names gone.pdf.
        ask.attachments.add(new unnamed.FileRecord("content://files/gone.pdf?size=10", "gone.pdf", 10, "f1", false));
        ask.findViewById(R.id.send).performClick();
        waitFor(() -> !ask.sending);
        assertEquals(app.getString(R.string.ask_unreadable, "gone.pdf"), text(ask, R.id.status));
        ask.findViewById(R.id.send).performClick();
        ask.finish();
        // pendingState returning to null marks the background send as ended after the activity was
        // finished.
        waitFor(() -> AskActivity.pendingState == null);
        assertEquals(app.getString(R.string.ask_failed_closed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void attachmentsAreReadListedUploadedAndSent() throws Exception {
        Robolectric.setupContentProvider(Files.class, "files");
        link(chat());
        AskActivity ask = open(new Intent());
        ask.findViewById(R.id.attach).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(ask).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // The result is delivered below through onActivityResult with this same request code 1.
        assertEquals(1, pick.requestCode);
        // 1500 bytes is expected to show as "2 KB", and 1572864 bytes (1.5 × 1024 × 1024) as "1.5
        // MB".
        Uri small = Uri.parse("content://files/note.txt?size=1500"), big = Uri.parse("content://files/photo.jpg?size=1572864");
        shadowOf(app.getContentResolver()).registerInputStream(small, new ByteArrayInputStream(new byte[1500]));
        shadowOf(app.getContentResolver()).registerInputStream(big, new ByteArrayInputStream(new byte[1572864]));
        Intent picked = new Intent();
        picked.setClipData(android.content.ClipData.newRawUri("", small));
        picked.getClipData().addItem(new android.content.ClipData.Item(big));
        ask.onActivityResult(1, Activity.RESULT_OK, picked);
        // Names and sizes are read off the main thread; pendingAttachments turns null when the
        // list is ready.
        waitFor(() -> ask.pendingAttachments == null);
        LinearLayout list = ask.findViewById(R.id.attachments);
        assertEquals("note.txt · 2 KB", ((TextView) ((LinearLayout) list.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("photo.jpg · 1.5 MB", ((TextView) ((LinearLayout) list.getChildAt(1)).getChildAt(0)).getText().toString());
        ((LinearLayout) list.getChildAt(1)).getChildAt(1).performClick();
        // The second row's second child removes photo.jpg, leaving one attachment while the upload
        // note stays visible.
        assertEquals(1, ask.attachments.size());
        assertEquals(View.VISIBLE, ask.findViewById(R.id.upload_note).getVisibility());
        ask.findViewById(R.id.send).performClick();
        waitFor(ask::isFinishing);
        String id = ((unnamed.FileRecord) ask.attachments.get(0)).id;
        // Only note.txt is uploaded, all 1500 bytes, and the id it received is the one the message
        // lists.
        assertEquals(1500, stand.uploads.get(id).length);
        assertEquals(id, stand.chats.get(chatId).getJSONArray("messages").getJSONObject(0).getJSONArray("attachments").getString(0));
    }

    @Test
    public void resendRestoresTheUndeliveredMessage() throws Exception {
        // The undelivered message has one attachment already uploaded (id up1) and one marked
        // removed.
        link(chat().put("undelivered", new JSONObject().put("text", "Call mom").put("attachments", new JSONArray()
                .put(new JSONObject().put("name", "a.pdf").put("size", 2048).put("id", "up1"))
                .put(new JSONObject().put("name", "b.pdf").put("removed", true)))));
        AskActivity ask = open(new Intent().putExtra("resend", chatId));
        assertEquals("Call mom", text(ask, R.id.text));
        // Reopening with resend restores the text, names the removed file in the status, keeps
        // only the uploaded file and marks the chat as chosen.
        assertEquals(app.getString(R.string.ask_resend_removed, "b.pdf"), text(ask, R.id.status));
        assertEquals(1, ask.attachments.size());
        assertTrue(((unnamed.FileRecord) ask.attachments.get(0)).uploaded);
        assertTrue(ask.chosen);
    }

    @Test
    public void confirmAppliesThePendingSetting() throws Exception {
        // The pending confirmation has seq 3; the confirm extra must carry the same seq for the
        // panel to be shown.
        link(chat().put("confirm", new JSONObject().put("seq", 3).put("setting", "language")));
        AskActivity ask = open(new Intent().putExtra("confirm", 3));
        View panel = ask.findViewById(R.id.confirm_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Confirm: Change the language", text(ask, R.id.confirm_title));
        assertEquals(app.getString(R.string.confirm_body_language), text(ask, R.id.confirm_body));
        // Later only hides the panel; the confirmation stays pending, so a new AskActivity shows
        // it again.
        ask.findViewById(R.id.confirm_later).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        AskActivity retry = open(new Intent().putExtra("confirm", 3));
        // A 503 from the confirm call must leave apply enabled with the retry message.
        stand.give(new JSONObject().put("failures", new JSONObject().put("/api/app/confirm", 503)));
        retry.findViewById(R.id.confirm_apply).performClick();
        waitFor(() -> retry.findViewById(R.id.confirm_apply).isEnabled());
        assertEquals(app.getString(R.string.confirm_retry), text(retry, R.id.status));
        stand.give(new JSONObject().put("failures", new JSONObject()));
        retry.findViewById(R.id.confirm_apply).performClick();
        waitFor(() -> app.getString(R.string.confirm_done).equals(text(retry, R.id.status)));
        assertEquals(3, stand.confirmed.getJSONObject(0).getInt("seq"));
        assertEquals(View.GONE, retry.findViewById(R.id.confirm_panel).getVisibility());
        // After success the stored chat no longer holds the confirmation, so a third apply reports
        // confirm_failed.
        assertFalse(SyncHelper.readState(app).getJSONObject("chat").has("confirm"));

        retry.findViewById(R.id.confirm_apply).performClick();
        waitFor(() -> app.getString(R.string.confirm_failed).equals(text(retry, R.id.status)));
        retry.findViewById(R.id.cancel).performClick();
        assertTrue(retry.isFinishing());
    }

    @Test
    public void conversationOpensTheActiveChatOrTheSecretary() throws Exception {
        link(chat());
        Robolectric.buildActivity(ConversationActivity.class).setup();
        // With the chat active, the chat page opens at once.
        assertEquals(stand.origin + "/chat?id=" + chatId, nextStarted().getDataString());
        // A departure five seconds ahead makes ConversationActivity wait and then open the
        // secretary page.
        SyncHelper.putJsonEntry(app, "departures", chatId, System.currentTimeMillis() + 5000);
        ConversationActivity later = Robolectric.buildActivity(ConversationActivity.class).setup().get();
        waitFor(later::isFinishing);
        assertEquals(stand.origin + "/chat?mode=secretary", nextStarted().getDataString());
    }

    @Test
    public void waitingChatNotifiesAndTakesAReply() throws Exception {
        link(chat().put("state", "waiting").put("reply", "Which day?"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The sync inside link already posted the notification, titled with the secretary's name
        // and carrying the reply.
        Notification shown = shadowOf(manager).getNotification(SyncHelper.CHAT_NOTIFICATION);
        assertEquals("Ada", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Which day?", shown.extras.getString(Notification.EXTRA_TEXT));
        SyncHelper.runSync(app);
        manager.cancelAll();
        SyncHelper.runSync(app);
        // A notification the user dismissed is not posted again by later syncs of the same reply.
        assertNull(shadowOf(manager).getNotification(SyncHelper.CHAT_NOTIFICATION));

        Notification.Action action = shown.actions[0];
        // The action's saved intent gets the typed answer under the key reply, then is broadcast
        // as the notification would send it.
        Intent reply = shadowOf(action.actionIntent).getSavedIntent();
        Bundle answer = new Bundle();
        answer.putCharSequence("reply", "Friday");
        RemoteInput.addResultsToIntent(action.getRemoteInputs(), reply, answer);
        app.sendBroadcast(reply);
        waitFor(() -> stand.replies.length() == 1);
        assertEquals("Friday", stand.replies.getJSONObject(0).getString("text"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // After the reply, a SYNC alarm is scheduled and the stored chat turns to running.
        waitFor(() -> alarms.getScheduledAlarms().stream().anyMatch(a -> AlarmScheduler.SYNC.equals(shadowOf(a.operation).getSavedIntent().getAction())));
        waitFor(() -> "running".equals(SyncHelper.readState(app).optJSONObject("chat").optString("state")));
    }
}
