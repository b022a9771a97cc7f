/*
 * Robolectric tests that place app widgets through the shadow AppWidgetManager, write synced
 * state, redraw the widgets and then check the drawn views, their clicks and the intents those
 * clicks start. place creates a widget with a height and draws it. state stores a summary that
 * always names the secretary "Ada". link stores the server origin and token from `stand`. A state
 * change shows in a placed widget only after AlarmScheduler.scheduleAll runs again, so each test
 * calls it after every state or link change before reading getViewFor.
 */
package me.love765.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import unnamed.FlaggedPair;
import unnamed.ServerApi;
import unnamed.SyncHelper;
import unnamed.ThemePalette;

/** Widgets that draw the synced state: chat, portrait, quick note, briefing, news, today, week. */
public class WidgetTest extends AppTestBase {
    /**
     * createWidget and getViewFor on this shadow let a test place a widget and read back the view
     * last set for its id, with no launcher.
     */
    ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Returns the new widget id after it has been drawn once with the current state and link.
     */
    int place(Class<? extends AppWidgetProvider> type, int layout, int heightDp) {
        int id = widgets().createWidget(type, layout);
        Bundle options = new Bundle();
        // The height is set before scheduleAll so the first draw already uses it. The chat widget
        // at 300 dp, for example, gets a six-line reply.
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options);
        AlarmScheduler.scheduleAll(app);
        return id;
    }


    /**
     * put mutates the passed object and returns it, so the secretary is added to the caller's
     * state. Strings such as portrait_open and chat_working are then formatted with "Ada".
     */
    void state(JSONObject state) throws Exception {
        SyncHelper.writeSummary(app, state.put("secretary", new JSONObject().put("name", "Ada")));
    }

    /**
     * Until both the server and the token are stored, widgets show the widget_link prompt and a
     * tap opens LinkActivity, as the first two tests check.
     */
    void link() {
        ServerApi.storeServer(app, stand.origin);
        ServerApi.storeToken(app, "tok");
    }

    /**
     * "updated" is in seconds as a double (millis / 1000.0). The reply is empty, so the finished
     * chat in the chat test falls back to chat_empty.
     */
    JSONObject chat(String state) throws Exception {
        return new JSONObject().put("id", "c1").put("title", "Trip").put("state", state).put("reply", "")
                .put("updated", System.currentTimeMillis() / 1000.0);
    }

    /**
     * The same id is redrawn when the link changes, and a widget whose isAvailable is false is
     * drawn as hidden.
     */
    @Test
    public void everyPlacedWidgetIsRedrawnAndAnUnavailableOneHidden() throws Exception {
        state(new JSONObject());
        int id = place(Widgets$Portrait.class, R.layout.widget_portrait, 100);
        assertEquals(app.getString(R.string.widget_link), widgets().getViewFor(id).getContentDescription());
        link();
        AlarmScheduler.scheduleAll(app);
        assertEquals(app.getString(R.string.portrait_open, "Ada"), widgets().getViewFor(id).getContentDescription());
        // The anonymous subclass overrides only isAvailable. draw is called directly, so its
        // RemoteViews are applied to a new FrameLayout to read the root's visibility.
        RemoteViews hidden = new Widgets$Portrait() {
            @Override public boolean isAvailable(android.content.Context ctx) { return false; }
        }.draw(app, id);
        assertEquals(View.GONE, hidden.apply(app, new FrameLayout(app)).getVisibility());
    }

    /**
     * Four stages on one widget id: unlinked, linked and running, done with a pending
     * confirmation, and done with an undelivered message.
     */
    @Test
    public void chatWidgetFollowsTheLinkTheChatAndItsHeight() throws Exception {
        state(new JSONObject().put("chat", chat("running")));
        int id = place(Widgets$Chat.class, R.layout.widget_chat, 300);
        View view = widgets().getViewFor(id);
        assertEquals(app.getString(R.string.widget_link), text(view, R.id.reply));
        // The composer is hidden while unlinked and opens AskActivity once linked.
        assertEquals(View.GONE, view.findViewById(R.id.composer).getVisibility());
        view.findViewById(R.id.root).performClick();
        assertEquals(LinkActivity.class.getName(), nextStarted().getComponent().getClassName());

        link();
        AlarmScheduler.scheduleAll(app);
        view = widgets().getViewFor(id);
        assertEquals("Trip", text(view, R.id.title));
        assertEquals(app.getString(R.string.chat_working, "Ada"), text(view, R.id.state));
        assertEquals("", text(view, R.id.reply));
        // Six lines follows from the 300 dp maximum height passed to place.
        assertEquals(6, ((TextView) view.findViewById(R.id.reply)).getMaxLines());
        view.findViewById(R.id.composer).performClick();
        assertEquals(AskActivity.class.getName(), nextStarted().getComponent().getClassName());
        view.findViewById(R.id.root).performClick();
        assertEquals(ConversationActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Confirmation seq 4 with setting "unlink" is drawn as "Confirm: Unlink this phone", and
        // tapping it starts an intent whose int extra "confirm" is 4.
        state(new JSONObject().put("chat", chat("done").put("confirm", new JSONObject().put("seq", 4).put("setting", "unlink"))));
        AlarmScheduler.scheduleAll(app);
        view = widgets().getViewFor(id);
        assertEquals(app.getString(R.string.chat_empty, "Ada"), text(view, R.id.reply));
        // A finished chat hides the state line, while the empty reply is replaced by chat_empty.
        assertEquals(View.GONE, view.findViewById(R.id.state).getVisibility());
        assertEquals("Confirm: Unlink this phone", text(view, R.id.confirm_text));
        view.findViewById(R.id.confirm).performClick();
        assertEquals(4, nextStarted().getIntExtra("confirm", 0));

        // The undelivered text "Call mom!! " is shown as "Call mom", without the trailing "!! ".
        // Tapping the root then passes the chat id "c1" as the "resend" extra.
        state(new JSONObject().put("chat", chat("done").put("undelivered", new JSONObject().put("text", "Call mom!! "))));
        AlarmScheduler.scheduleAll(app);
        view = widgets().getViewFor(id);
        assertEquals(app.getString(R.string.chat_unsent_reply, "Ada", "Call mom"), text(view, R.id.reply));
        view.findViewById(R.id.root).performClick();
        assertEquals("c1", nextStarted().getStringExtra("resend"));
    }

    /**
     * The dot is visible for a "waiting" chat and gone once the chat is "done". Tapping the
     * portrait opens the conversation.
     */
    @Test
    public void portraitDotShowsWhileTheSecretaryWorksOrWaits() throws Exception {
        link();
        state(new JSONObject().put("chat", chat("waiting")));
        int id = place(Widgets$Portrait.class, R.layout.widget_portrait, 100);
        View view = widgets().getViewFor(id);
        assertEquals(View.VISIBLE, view.findViewById(R.id.dot).getVisibility());
        assertEquals(app.getString(R.string.chat_waiting, "Ada"), view.getContentDescription());
        view.performClick();
        assertEquals(ConversationActivity.class.getName(), nextStarted().getComponent().getClassName());
        state(new JSONObject().put("chat", chat("done")));
        AlarmScheduler.scheduleAll(app);
        assertEquals(View.GONE, widgets().getViewFor(id).findViewById(R.id.dot).getVisibility());
    }

    /**
     * Five notes are placed at 280 dp. Their order, tabs, state chip and sort button are checked
     * before and after linking.
     */
    @Test
    public void quickNoteShowsTheLeadNoteTabsAndSort() throws Exception {
        state(new JSONObject());
        long now = System.currentTimeMillis();
        // Notes are created one minute apart going back from now, so n0 is the newest and is shown
        // as the lead note with its full two-line text.
        for (int i = 0; i < 5; i++) ServerApi.postNote(app, "n" + i, "Note " + i + "\nmore", now - i * 60000);
        int id = place(Widgets$QuickNote.class, R.layout.widget_note, 280);
        View view = widgets().getViewFor(id);
        assertEquals("Note 0\nmore", text(view, R.id.text));
        // With five notes, tabs 1 to 3 are visible and tab4 is gone. Each tab title is the first
        // line of its note, so tab1 reads "Note 1".
        assertEquals(View.VISIBLE, view.findViewById(R.id.tab3).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.tab4).getVisibility());
        assertEquals("Note 1", text(view, R.id.tab1_title));
        assertEquals(app.getString(R.string.note_state_unsent), text(view, R.id.chip_text));
        // The sort bar stays hidden until linked. Then it reads "Sort 5 notes with Ada", counting
        // every posted note.
        assertEquals(View.GONE, view.findViewById(R.id.sort).getVisibility());
        view.findViewById(R.id.tab2).performClick();
        assertEquals("n2", nextStarted().getStringExtra("note"));

        link();
        AlarmScheduler.scheduleAll(app);
        view = widgets().getViewFor(id);
        assertEquals("Sort 5 notes with Ada", text(view, R.id.sort_text));
        // Views that have not been laid out have zero size, so without this measure and layout
        // pass the fill-size equalities below would hold trivially.
        view.measure(View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 900, 900);
        assertEquals(view.findViewById(R.id.sort_text).getWidth(), view.findViewById(R.id.sort_fill).getWidth());
        assertEquals(view.findViewById(R.id.chip_text).getHeight(), view.findViewById(R.id.chip_fill).getHeight());
        view.findViewById(R.id.sort).performClick();
        assertTrue(nextStarted().getBooleanExtra("sort", false));
    }


    /**
     * A ready edition is listed row by row in the briefing widget, the news widget lists only the
     * news section, and an edition with no entry offers to generate it.
     */
    @Test
    public void briefingListsTheEditionOrOffersToWriteIt() throws Exception {
        link();
        JSONObject edition = new JSONObject().put("state", "ready").put("greeting", "Good morning").put("opening", "Sunny")
                .put("closing", "Have a good day").put("sections", new JSONArray()
                        .put(new JSONObject().put("title", "Today").put("type", "day").put("rows", new JSONArray()
                                .put(new JSONObject().put("style", "heading").put("title", "Plans"))
                                .put(new JSONObject().put("side", "9:00").put("title", "Standup"))))
                        .put(new JSONObject().put("title", "Headlines").put("type", "news").put("rows", new JSONArray()
                                .put(new JSONObject().put("style", "story").put("title", "Rain").put("text", "It rains").put("source", "Paper")))));
        state(new JSONObject().put("briefings", new JSONObject().put("current", "gm").put("editions", new JSONObject().put("gm", edition))));
        int id = place(Widgets$Briefing.class, R.layout.widget_list, 300);
        List<View> rows = rows(id, "briefing");
        // The two sections and their three rows give seven rows in all. Row 0 carries the
        // greeting, row 2 the upper-cased heading "PLANS", row 5 the story's source with "  ↗",
        // and row 6 the closing.
        assertEquals(7, rows.size());
        assertEquals("Good morning", text(rows.get(0), R.id.title));
        assertEquals("PLANS", text(rows.get(2), R.id.text));
        assertEquals("Paper  ↗", text(rows.get(5), R.id.source));
        assertEquals("Have a good day", text(rows.get(6), R.id.text));
        // The news widget lists 2 rows for the one news section, the first titled with the section
        // title "Headlines".
        List<View> news = rows(place(Widgets$News.class, R.layout.widget_list, 300), "news");
        assertEquals(2, news.size());
        assertEquals("Headlines", text(news.get(0), R.id.title));

        // This replaces the whole "briefings" object. The current edition "ge" then has no entry,
        // so the empty view shows briefing_generate.
        state(new JSONObject().put("briefings", new JSONObject().put("current", "ge")));
        AlarmScheduler.scheduleAll(app);
        View view = widgets().getViewFor(id);
        assertEquals(app.getString(R.string.briefing_generate), text(view, R.id.empty));
        view.findViewById(R.id.empty).performClick();
        // The tap's broadcast is the newest one, so it is read from the end of the list.
        Intent generate = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(AlarmScheduler.GENERATE, generate.getAction());
        assertEquals("ge", generate.getStringExtra("edition"));
    }

    /**
     * Five events and two tasks today, with an empty day tomorrow. The today widget lists them row
     * by row, and the week widget shows one row per day.
     */
    @Test
    public void todayAndWeekListTheSchedule() throws Exception {
        link();
        String today = LocalDate.now().toString(), tomorrow = LocalDate.now().plusDays(1).toString();
        JSONArray events = new JSONArray();
        // "1" + i builds times 10:00 to 14:00, each ending at :30. Event 1 is marked tbc and shows
        // widget_tbc instead of its time.
        for (int i = 0; i < 5; i++) events.put(new JSONObject().put("subject", "Event " + i).put("time", "1" + i + ":00").put("end", "1" + i + ":30"));
        events.getJSONObject(1).put("tbc", true);
        state(new JSONObject().put("schedule", new JSONObject().put("days", new JSONArray()
                .put(new JSONObject().put("date", today).put("events", events).put("tasks", new JSONArray()
                        .put(new JSONObject().put("id", "t1").put("text", "Pay rent"))
                        .put(new JSONObject().put("id", "t2").put("text", "Call").put("done", true).put("waiting", true))))
                .put(new JSONObject().put("date", tomorrow).put("events", new JSONArray()).put("tasks", new JSONArray())))));
        int todayId = place(Widgets$Today.class, R.layout.widget_list, 300);
        List<View> rows = rows(todayId, "today");
        // Eight rows: five events, the section_todos heading at row 5, then open task t1 as "○"
        // and done, waiting task t2 as "✓" with the checklist_waiting label.
        assertEquals(8, rows.size());
        assertEquals("10:00", text(rows.get(0), R.id.time));
        assertEquals(app.getString(R.string.widget_until, "10:30"), text(rows.get(0), R.id.detail));
        assertEquals(app.getString(R.string.widget_tbc), text(rows.get(1), R.id.time));
        assertEquals(app.getString(R.string.section_todos), text(rows.get(5), R.id.text));
        assertEquals("○", text(rows.get(6), R.id.mark));
        assertEquals("✓", text(rows.get(7), R.id.mark));
        assertEquals(app.getString(R.string.checklist_waiting), text(rows.get(7), R.id.waiting));

        List<View> week = rows(place(Widgets$Week.class, R.layout.widget_list, 300), "week");
        assertEquals(2, week.size());
        // Today's row fills event slots up to event3. Its note joins widget_more with 2 and
        // widget_tasks with 1 and 2 using " · ". Tomorrow has no events, so its slots are gone and
        // its note is widget_free.
        assertEquals(View.VISIBLE, week.get(0).findViewById(R.id.event3).getVisibility());
        assertEquals(View.GONE, week.get(1).findViewById(R.id.event1).getVisibility());
        assertEquals(app.getString(R.string.widget_more, 2) + " · " + app.getString(R.string.widget_tasks, 1, 2), text(week.get(0), R.id.note));
        assertEquals(app.getString(R.string.widget_free), text(week.get(1), R.id.note));
        assertEquals(String.valueOf(LocalDate.now().plusDays(1).getDayOfMonth()), text(week.get(1), R.id.number));
    }

    /**
     * RowActivity passes on a data URI as a started intent with the same data, and an id plus date
     * ticks that task on the server and in local state.
     */
    @Test
    public void rowTapsOpenTheAppOrTickTheTask() throws Exception {
        link();
        // `stand` answers calls to /api/ with 403 unless the bearer token is in its token map, so
        // "tok" is registered before syncing.
        stand.tokens.put("tok", "aabbccddeeff0011");
        String today = LocalDate.now().toString();
        stand.give(new JSONObject().put("schedule", new JSONObject().put("days", new JSONArray().put(new JSONObject()
                .put("date", today).put("events", new JSONArray()).put("tasks", new JSONArray().put(new JSONObject().put("id", "t1").put("text", "Pay")))))));
        // The sync pulls the given schedule into local state, so task t1 exists before the tick.
        SyncHelper.runSync(app);
        Robolectric.buildActivity(RowActivity.class, new Intent().setData(android.net.Uri.parse(stand.origin + "/schedule?view=day"))).setup();
        assertEquals(stand.origin + "/schedule?view=day", nextStarted().getDataString());
        Robolectric.buildActivity(RowActivity.class, new Intent().putExtra("id", "t1").putExtra("date", today)).setup();
        // The tick runs asynchronously, so the test polls the current day's first task until it
        // reads done. Only then does it check the request `stand` recorded.
        waitFor(() -> SyncHelper.currentDay(SyncHelper.readState(app), SyncHelper.serverClock(app))
                .optJSONArray("tasks").optJSONObject(0).optBoolean("done"));
        assertEquals("t1", stand.ticked.getJSONObject(0).getString("id"));
    }

    /**
     * The widget theme follows appearance.widgets: "night" and "day" force dark and light, "phone"
     * gives a null flag, and no setting picks dark only from 18:00 to before 6:00.
     */
    @Test
    public void themeFollowsTheAppearanceSetting() throws Exception {
        state(new JSONObject().put("appearance", new JSONObject().put("widgets", "night").put("night", "city-lights")));
        FlaggedPair night = ThemePalette.currentTheme(app);
        assertEquals(Boolean.TRUE, night.flag);
        // With the night palette "city-lights", the chat widget's name text is drawn in that
        // palette's foreground colour.
        int id = place(Widgets$Chat.class, R.layout.widget_chat, 180);
        assertEquals(((ThemePalette) ThemePalette.darkThemes.get("city-lights")).foreground,
                ((TextView) widgets().getViewFor(id).findViewById(R.id.name)).getCurrentTextColor());
        // An unknown day theme "nowhere" falls back to the light palette "morning-sky", which is
        // read from offValue.
        state(new JSONObject().put("appearance", new JSONObject().put("widgets", "day").put("day", "nowhere")));
        assertEquals(Boolean.FALSE, ThemePalette.currentTheme(app).flag);
        assertEquals(ThemePalette.lightThemes.get("morning-sky"), ThemePalette.currentTheme(app).offValue);
        state(new JSONObject().put("appearance", new JSONObject().put("widgets", "phone")));
        assertNull(ThemePalette.currentTheme(app).flag);
        state(new JSONObject());
        int hour = java.time.LocalTime.now().getHour();
        assertEquals(hour < 6 || hour >= 18, ThemePalette.currentTheme(app).flag);
    }
}
