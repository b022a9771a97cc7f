/*
 * Exercises the quick-note screen: typing keeps the note on the phone, earlier notes are listed,
 * sent notes show their state, and sorting hands notes to a secretary and opens a chat. link
 * stores the server and a registered token, empties stand.notes, gives the server a secretary
 * named "Ada" and runs one sync, so later assertions can expect that name and a device id. open
 * builds NoteActivity with the given extras. type sets the text and waits until the stored note
 * matches it trimmed, and text reads a TextView by id. Each note is checked both in the activity's
 * fields and through ServerApi.findNote, loadNotes and pendingCount.
 */
package me.love765.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import unnamed.ServerApi;
import unnamed.StoredNote;
import unnamed.SyncHelper;

/** Quick notes and sorting them with the secretary. */
public class NoteTest extends AppTestBase {
    void link() throws Exception {
        ServerApi.storeServer(app, stand.origin);
        stand.tokens.put("tok", "aabbccddeeff0011");
        ServerApi.storeToken(app, "tok");
        stand.notes.clear();
        // The secretary name given here is what the sort button and the sorting message show, e.g.
        // "Sort 1 note with Ada".
        stand.give(new JSONObject().put("secretary", new JSONObject().put("name", "Ada")));
        SyncHelper.runSync(app);
    }

    NoteActivity open(Intent intent) {
        return Robolectric.buildActivity(NoteActivity.class, intent.setClass(app, NoteActivity.class)).setup().get();
    }

    void type(NoteActivity note, String text) throws Exception {
        ((EditText) note.findViewById(R.id.text)).setText(text);
        // Moving the main looper's clock 300 ms forward runs work posted with a delay up to that.
        // The stored note is then polled until its text equals the trimmed input, so "Buy
        // milk\nand eggs " is kept as "Buy milk\nand eggs".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> ServerApi.findNote(app, note.m_noteId) != null && ServerApi.findNote(app, note.m_noteId).text.equals(text.trim()));
    }

    String text(NoteActivity note, int id) {
        return ((TextView) note.findViewById(id)).getText().toString();
    }

    @Test
    public void typingKeepsTheNoteOnThePhone() throws Exception {
        NoteActivity note = open(new Intent());
        // A fresh note gets a 32-character lowercase hex id, the text field has focus, and the
        // label shows the creation date and time.
        assertTrue(note.m_noteId.matches("[0-9a-f]{32}"));
        assertTrue(note.m_text.hasFocus());
        Date created = new Date(note.m_created);
        assertEquals(app.getString(R.string.note_when, ServerApi.formatDate(app, note.m_created),
                DateFormat.getTimeFormat(app).format(created)), text(note, R.id.label));
        type(note, "Buy milk\nand eggs ");
        // Without a link, the kept note shows as unsent.
        assertEquals(app.getString(R.string.note_state_unsent), text(note, R.id.state));
        ((EditText) note.findViewById(R.id.text)).setText("Buy milk");
        // After the text changes to "Buy milk" and updateState runs before the delay passes, the
        // label must switch to the unlinked state.
        note.updateState();
        assertEquals(app.getString(R.string.note_state_unlinked), text(note, R.id.state));
        ((EditText) note.findViewById(R.id.text)).setText("Buy milk\nand eggs");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The id is read before finishing, so that a new activity can open the same note through
        // the "note" extra and restore its text and creation time.
        String id = note.m_noteId;
        note.finish();

        // A new activity, as after the process is gone, finds it.
        NoteActivity again = open(new Intent().putExtra("note", id));
        assertEquals("Buy milk\nand eggs", again.m_text.getText().toString());
        assertEquals(created.getTime(), again.m_created);

        // A directory now holds the name notes.json.tmp, so no file of that name can be written
        // there; the next save must then show the not-kept message.
        new File(app.getFilesDir(), "notes.json.tmp").mkdirs();
        again.m_text.setText("Buy bread");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor(() -> again.findViewById(R.id.message).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.note_not_kept), text(again, R.id.message));
    }

    void keep(String id, String text, long created) throws Exception {
        ServerApi.postNote(app, id, text, created);
    }

    @Test
    public void earlierNotesAreListedNewestFirstAndOpenOnTap() throws Exception {
        long now = System.currentTimeMillis();
        // One note is three days old and the other one minute old, so the first row must show only
        // a time and the second a date from formatDate.
        keep("a", "Older\nsecond line", now - 3 * 86400000L);
        keep("b", "Newer", now - 60000);
        NoteActivity note = open(new Intent());
        LinearLayout list = note.findViewById(R.id.list);
        assertEquals(2, list.getChildCount());
        assertEquals(View.VISIBLE, note.findViewById(R.id.earlier).getVisibility());
        LinearLayout first = (LinearLayout) list.getChildAt(0), second = (LinearLayout) list.getChildAt(1);
        LinearLayout header = (LinearLayout) first.getChildAt(0), olderHeader = (LinearLayout) second.getChildAt(0);
        // Rows are newest first, and a row header shows only the first line of its note, so
        // "Older\nsecond line" appears as "Older".
        assertEquals("Newer", ((TextView) header.getChildAt(0)).getText().toString());
        assertEquals(DateFormat.getTimeFormat(app).format(new Date(now - 60000)), ((TextView) header.getChildAt(1)).getText().toString());
        assertEquals("Older", ((TextView) olderHeader.getChildAt(0)).getText().toString());
        assertEquals(ServerApi.formatDate(app, now - 3 * 86400000L), ((TextView) olderHeader.getChildAt(1)).getText().toString());
        assertEquals(app.getString(R.string.note_state_unsent), ((TextView) first.getChildAt(1)).getText().toString());

        ((EditText) note.findViewById(R.id.text)).setText("Current");
        // Tapping a row while another note is being typed opens the tapped note. The typed
        // "Current" note is kept as well, which brings the stored count to three.
        second.performClick();
        assertEquals("a", note.m_noteId);
        assertEquals("Older\nsecond line", note.m_text.getText().toString());
        waitFor(() -> ServerApi.loadNotes(app).size() == 3);
        // The add button starts an empty note, and a tap on the backdrop closes the screen.
        note.findViewById(R.id.add).performClick();
        assertEquals("", note.m_text.getText().toString());
        note.findViewById(R.id.backdrop).performClick();
        assertTrue(note.isFinishing());
    }

    @Test
    public void aSentNoteShowsItsStateAndOpensItsChat() throws Exception {
        link();
        NoteActivity note = open(new Intent());
        type(note, "Is the shop open?");
        // After linking, the note gets sent; the main looper is then drained and the view
        // refreshed, so the label reflects a sent note that is not yet sorted.
        waitFor(() -> ServerApi.findNote(app, note.m_noteId).sent);
        shadowOf(Looper.getMainLooper()).idle();
        note.updateView();
        assertEquals(app.getString(R.string.note_state_unsorted), text(note, R.id.state));
        Button sort = note.findViewById(R.id.sort);
        assertEquals(View.VISIBLE, sort.getVisibility());
        // One pending note gives the label "Sort 1 note with Ada".
        assertEquals("Sort 1 note with Ada", sort.getText().toString());
        // Sorting shows a message with the secretary's name, closes the screen, marks the note as
        // a question and opens its chat through Launcher at origin + "/chat?id=" + the note's
        // chatId.
        sort.performClick();
        assertEquals(app.getString(R.string.note_sorting, "Ada"), text(note, R.id.message));
        waitFor(note::isFinishing);
        StoredNote sorted = ServerApi.findNote(app, note.m_noteId);
        assertEquals("question", sorted.state);
        Intent chat = nextStarted();
        assertEquals(Launcher.class.getName(), chat.getComponent().getClassName());
        assertEquals(stand.origin + "/chat?id=" + sorted.chatId, chat.getDataString());

        // Reopened, a sorted note hides the sort button, and tapping its state label opens the
        // same chat.
        NoteActivity shown = open(new Intent().putExtra("note", sorted.id));
        assertEquals(app.getString(R.string.note_state_question, "Ada"), text(shown, R.id.state));
        assertEquals(View.GONE, shown.findViewById(R.id.sort).getVisibility());
        shown.findViewById(R.id.state).performClick();
        assertEquals(stand.origin + "/chat?id=" + sorted.chatId, nextStarted().getDataString());
    }

    @Test
    public void sortOnStartSendsPendingNotesAndReportsWhatIsLeft() throws Exception {
        // Each note is created i seconds ago, so n0 is the newest of the twelve.
        for (int i = 0; i < 12; i++) keep("n" + i, "Note " + i, System.currentTimeMillis() - i * 1000);
        link();
        // The "sort" extra starts sorting at once and shows the newest note. All twelve notes
        // reach the server, and the screen then closes with a toast and pendingCount both
        // reporting two notes still left.
        NoteActivity note = open(new Intent().putExtra("sort", true));
        assertEquals("n0", note.m_noteId);
        waitFor(note::isFinishing);
        assertEquals(12, stand.notes.size());
        assertEquals(app.getResources().getQuantityString(R.plurals.note_sort_remaining, 2, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(2, ServerApi.pendingCount(app));
    }

    @Test
    public void sortFailuresAreShown() throws Exception {
        link();
        keep("x", "Something", System.currentTimeMillis());
        // Each pair is a status injected for the sort path and the message it must cause: 403
        // reads as unlinked and 500 as a failed sort. Either way the screen stays open and sort is
        // enabled again.
        for (Object[] failure : new Object[][]{{403, app.getString(R.string.ask_unlinked)},
                {500, app.getString(R.string.note_sort_failed)}}) {
            stand.give(new JSONObject().put("failures", new JSONObject().put("/api/app/notes/sort", failure[0])));
            NoteActivity note = open(new Intent().putExtra("sort", true));
            waitFor(() -> note.findViewById(R.id.sort).isEnabled());
            assertEquals(failure[1], text(note, R.id.message));
            assertFalse(note.isFinishing());
        }
        stand.give(new JSONObject().put("failures", new JSONObject()));
        // With the token removed, sorting must show the unlinked message too.
        app.getSharedPreferences("app", 0).edit().remove("token").apply();
        NoteActivity unlinked = open(new Intent().putExtra("sort", true));
        waitFor(() -> unlinked.findViewById(R.id.sort).isEnabled());
        assertEquals(app.getString(R.string.ask_unlinked), text(unlinked, R.id.message));
    }

    @Test
    public void recreatedActivityKeepsItsNoteAndLeavingSyncs() throws Exception {
        link();
        ActivityController<NoteActivity> controller = Robolectric.buildActivity(NoteActivity.class,
                new Intent(app, NoteActivity.class)).setup();
        NoteActivity note = controller.get();
        type(note, "Half written");
        String id = note.m_noteId;
        long created = note.m_created;
        // The new activity is built from the saved bundle and has no "note" extra, yet it must
        // keep the same note id and creation time.
        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        NoteActivity recreated = Robolectric.buildActivity(NoteActivity.class, new Intent(app, NoteActivity.class))
                .setup(saved).get();
        assertEquals(id, recreated.m_noteId);
        assertEquals(created, recreated.m_created);

        ((EditText) recreated.findViewById(R.id.text)).setText("Leaving now");
        // Deleting state.json first means the device id can only reappear through a new sync, so
        // the poll waits for the sync that leaving starts; the server must then hold the note.
        app.deleteFile("state.json");
        recreated.onPause();
        waitFor(() -> ServerApi.findNote(app, id) != null && SyncHelper.readState(app).has("device"));
        assertNotNull(stand.notes.get(id));
    }
}
