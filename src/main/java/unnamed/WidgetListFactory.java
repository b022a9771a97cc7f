/*
 * Supplies the rows of a collection widget as prebuilt RemoteViews. Each onDataSetChanged call
 * clears the list, re-themes the context and reads the synced state. By mode it then builds rows
 * for a briefing or news edition, for today's events and tasks, for a checklist, or, for any other
 * mode, for a multi-day schedule. getCount and getViewAt only serve that list by position. Every
 * row is created through newRowView, so a tap carries a link path into the app, and each colour
 * call passes a lambda that picks one palette field, applied to the light and the dark palette.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import me.love765.goodmorning.AlarmScheduler;
import me.love765.goodmorning.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds the rows of the list widgets for the briefing, news, today,
 *  checklist and schedule modes. */
public final class WidgetListFactory implements RemoteViewsService.RemoteViewsFactory {
    public final Context baseContext;  // context as passed in
    public Context context;            // themed context, for building rows
    public final String mode;
    public final int widgetId;
    /**
     * Rows in display order, rebuilt from scratch by onDataSetChanged and read by getCount and
     * getViewAt, so a position only means something until the next refresh.
     */
    public final ArrayList<RemoteViews> views = new ArrayList<>();
    /**
     * Set in onDataSetChanged before any row is built; createCardView, addHeading and every colour
     * call read it, so building rows before the first refresh would see null.
     */
    public FlaggedPair palette;
    /**
     * One entry per inline event slot in a schedule day row, in the order container, colour bar,
     * time text, subject text, used as ids[0] to ids[3]; the array length caps inline events at
     * three.
     */
    public static final int[][] eventRowIds = {
            {R.id.event1, R.id.bar1, R.id.time1, R.id.text1},
            {R.id.event2, R.id.bar2, R.id.time2, R.id.text2},
            {R.id.event3, R.id.bar3, R.id.time3, R.id.text3}};

    /**
     * Only stores the arguments; the themed context and the palette stay unset until
     * onDataSetChanged runs.
     */
    public WidgetListFactory(int widgetId, Context context, String mode) {
        this.baseContext = context; this.mode = mode; this.widgetId = widgetId;
    }

    @Override public void onCreate() {}

    @Override
    public void onDataSetChanged() {
        // Clearing first means every mode starts from an empty list, so any early return leaves
        // the widget empty instead of showing stale rows.
        views.clear();
        // Recomputed on every refresh so the theme in force now is used; the palette is then
        // derived from this themed context.
        context = Util.themedContext(baseContext);
        palette = ThemePalette.currentTheme(context);
        boolean news = "news".equals(mode);
        // Briefing and news share one path: news fixes the section key to "gm", while briefing
        // asks AlarmScheduler for the key tied to this widget id.
        if ("briefing".equals(mode) || news) {
            String section = news ? "gm"
                    : AlarmScheduler.editionKey(context, widgetId);
            JSONObject root = SyncHelper.readState(context);
            JSONObject briefings = root.optJSONObject("briefings");
            // Each level is optional, so a missing briefings, editions or section object ends in
            // null, the block below is skipped and the list stays empty.
            JSONObject editions = briefings == null ? null
                    : briefings.optJSONObject("editions");
            JSONObject edition = editions == null ? null
                    : editions.optJSONObject(section);
            // Rows are built only for an edition whose state is "ready"; any other state falls
            // through to the return with no rows.
            if (edition != null
                    && "ready".equals(edition.optString("state"))) {
                // Every row in this mode opens the same path; for example, news mode with section
                // "gm" gives "/gm?section=news", and briefing mode with a key k gives "/k".
                String path = "/" + section
                        + (news ? "?section=news" : "");
                // News mode leaves out the greeting and opening heading here, and the closing card
                // further down.
                if (!news)
                    addHeading(edition.optString("greeting"),
                            edition.optString("opening"), path);
                JSONArray sectionRows = edition.optJSONArray("sections");
                // The null check in the loop condition makes a missing sections array produce no
                // section rows instead of failing.
                for (int sectionIndex = 0; sectionRows != null && sectionIndex
                        < sectionRows.length(); sectionIndex++) {
                    JSONObject briefingSection = sectionRows
                            .optJSONObject(sectionIndex);
                    // The news widget only shows the news sections.
                    if (news && !"news".equals(
                            briefingSection.optString("type")))
                        continue;
                    // Each kept section gets a heading card; setTextOrHide hides the title or the
                    // note whenever optString returns an empty string for it.
                    addHeading(briefingSection.optString("title"),
                            briefingSection.optString("note"), path);
                    JSONArray rows = briefingSection.optJSONArray("rows");
                    for (int rowIndex = 0; rows != null
                            && rowIndex < rows.length(); rowIndex++) {
                        JSONObject row = rows.optJSONObject(rowIndex);
                        // The style picks the layout. heading, story and text are matched by name;
                        // any other value, including a missing style, falls through to the item
                        // layout.
                        String style = row.optString("style");
                        if ("heading".equals(style)) {
                            // Heading rows are upper-cased with the app's locale and get a muted
                            // rule line under the text.
                            RemoteViews view = createCardView(
                                    R.layout.row_category, path);
                            view.setTextViewText(R.id.text,
                                    row.optString("title").toUpperCase(
                                            ServerApi.currentLocale(context)));
                            ThemePalette.applyTextColor(view, palette,
                                    R.id.text, p -> p.textColor);
                            ThemePalette.applyFilterColor(view, palette,
                                    R.id.rule, p -> p.muted);
                            views.add(view);
                        } else if ("story".equals(style)) {
                            // Story rows call newRowView directly instead of createCardView, so
                            // their fill is the containerTint set below and not the shared
                            // surfaceHigh.
                            RemoteViews view = newRowView(
                                    R.layout.row_story, path);
                            ThemePalette.applyFilterColor(view, palette,
                                    R.id.card_fill, p -> p.containerTint);
                            ThemePalette.applyTextColor(view, palette,
                                    R.id.title, p -> p.foreground);
                            ThemePalette.applyTextColor(view, palette,
                                    R.id.text, p -> p.muted);
                            ThemePalette.applyTextColor(view, palette,
                                    R.id.source, p -> p.textColor);
                            setTextOrHide(view, R.id.title,
                                    row.optString("title"));
                            setTextOrHide(view, R.id.text,
                                    row.optString("text"));
                            // The arrow is appended only to a non-empty source, so a story without
                            // a source keeps that view hidden.
                            String source = row.optString("source");
                            setTextOrHide(view, R.id.source,
                                    source.isEmpty() ? ""
                                            : source + "  ↗");
                            views.add(view);
                        } else if ("text".equals(style)) {
                            // Text rows set the text directly, without setTextOrHide, so an empty
                            // text still shows an empty card.
                            String text = row.optString("text");
                            RemoteViews view = createCardView(
                                    R.layout.row_text, path);
                            ThemePalette.applyTextColor(view, palette,
                                    R.id.text, p -> p.foreground);
                            view.setTextViewText(R.id.text, text);
                            views.add(view);
                        } else {
                            // Fallback item row with an optional side label, title and text, each
                            // hidden when empty.
                            RemoteViews view = createCardView(
                                    R.layout.row_item, path);
                            ThemePalette.applyTextColor(view, palette,
                                    R.id.side, p -> p.muted);
                            ThemePalette.applyTextColor(view, palette,
                                    R.id.title, p -> p.foreground);
                            ThemePalette.applyTextColor(view, palette,
                                    R.id.text, p -> p.muted);
                            setTextOrHide(view, R.id.side,
                                    row.optString("side"));
                            setTextOrHide(view, R.id.title,
                                    row.optString("title"));
                            setTextOrHide(view, R.id.text,
                                    row.optString("text"));
                            views.add(view);
                        }
                    }
                }
                // The closing card is added only outside news mode and only when the edition has
                // non-empty closing text.
                if (!news && !edition.optString("closing").isEmpty()) {
                    String closing = edition.optString("closing");
                    RemoteViews done = createCardView(
                            R.layout.row_text, path);
                    ThemePalette.applyTextColor(done, palette, R.id.text,
                            p -> p.foreground);
                    done.setTextViewText(R.id.text, closing);
                    views.add(done);
                }
            }
            // Briefing and news modes end here whether or not an edition was found.
            return;
        }

        JSONObject root = SyncHelper.readState(context);
        JSONObject day;
        // Today and checklist modes both need the current day, which SyncHelper picks from the
        // state and the server clock; with no day the list stays empty.
        if ("today".equals(mode) || "checklist".equals(mode)) {
            day = SyncHelper.currentDay(root, SyncHelper.serverClock(context));
            if (day == null) return;
            if ("today".equals(mode)) {
                JSONArray events = day.optJSONArray("events");
                JSONArray tasks = day.optJSONArray("tasks");
                // With neither events nor tasks the list stays empty.
                if (events.length() == 0 && tasks.length() == 0) return;
                for (int index = 0; index < events.length(); index++) {
                    JSONObject event = events.optJSONObject(index);
                    // Each event becomes a card that opens the day view, with its time text taken
                    // from formatTime.
                    RemoteViews view = createCardView(R.layout.row_event,
                            "/schedule?view=day");
                    // Provisional (tbc) events get their own bar colour.
                    ThemePalette.applyFilterColor(view, palette, R.id.bar,
                            event.optBoolean("tbc")
                                    ? p -> p.accentDim
                                    : p -> p.accent);
                    ThemePalette.applyTextColor(view, palette, R.id.time,
                            p -> p.foreground);
                    ThemePalette.applyTextColor(view, palette, R.id.text,
                            p -> p.muted);
                    ThemePalette.applyTextColor(view, palette, R.id.detail,
                            p -> p.muted);
                    view.setTextViewText(R.id.time, formatTime(event));
                    view.setTextViewText(R.id.text, event.optString("subject"));
                    // The detail combines the end time and the location. With both it reads the
                    // widget_until text, then " · ", then the location; with only a location it is
                    // the location; with neither, the detail view is hidden.
                    String detail = event.optString("location");
                    if (!event.optString("end").isEmpty())
                        detail = context.getString(R.string.widget_until,
                                event.optString("end"))
                                + (detail.isEmpty() ? "" : " · " + detail);
                    view.setTextViewText(R.id.detail, detail);
                    view.setViewVisibility(R.id.detail,
                            detail.isEmpty() ? View.GONE : View.VISIBLE);
                    views.add(view);
                }
                // The to-do heading appears only when there is at least one task, and always after
                // all event rows.
                if (tasks.length() > 0) {
                    RemoteViews heading = createCardView(R.layout.row_section,
                            "/schedule?view=day");
                    heading.setImageViewResource(R.id.icon,
                            R.drawable.desk_secretary);
                    heading.setTextViewText(R.id.text,
                            context.getString(R.string.section_todos));
                    ThemePalette.applyTextColor(heading, palette, R.id.text,
                            p -> p.textColor);
                    views.add(heading);
                }
                for (int index = 0; index < tasks.length(); index++) {
                    JSONObject task = tasks.optJSONObject(index);
                    // done drives the mark glyph, the text colour, the strikethrough and which
                    // tick description is used.
                    boolean done = task.optBoolean("done");
                    RemoteViews row = createCardView(R.layout.row_todo,
                            "/schedule?view=day");
                    ThemePalette.applyTextColor(row, palette, R.id.mark,
                            p -> p.error);
                    ThemePalette.applyTextColor(row, palette, R.id.text,
                            done ? p -> p.muted
                                    : p -> p.textColor);
                    row.setTextViewText(R.id.mark, done ? "✓" : "○");
                    // Only tasks with an id that are not deadlines can be
                    // ticked from the widget.
                    if (!task.optString("id").isEmpty()
                            && !"deadline".equals(task.optString("kind"))) {
                        // The fill-in intent for a tap on the mark carries the task id and the
                        // day's date as extras. Rows that skip this branch get neither a mark tap
                        // nor a content description.
                        row.setOnClickFillInIntent(R.id.mark,
                                new Intent().putExtra("id", task.optString("id"))
                                        .putExtra("date",
                                                day.optString("date")));
                        // The description names the opposite state: a done task uses
                        // widget_tick_open and an open one uses widget_tick_done, each formatted
                        // with the task text.
                        row.setContentDescription(R.id.mark,
                                context.getString(done ? R.string.widget_tick_open : R.string.widget_tick_done,
                                task.optString("text")));
                    }
                    String text = task.optString("text");
                    SpannableString visible = new SpannableString(text);
                    // Done tasks are struck through.
                    if (done) visible.setSpan(new StrikethroughSpan(), 0,
                            visible.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    row.setTextViewText(R.id.text, visible);
                    // The waiting label appears only for tasks flagged waiting; for all others the
                    // empty string hides it.
                    setTextOrHide(row, R.id.waiting,
                            task.optBoolean("waiting")
                                    ? context.getString(R.string.checklist_waiting)
                                    : "");
                    ThemePalette.applyTextColor(row, palette, R.id.waiting,
                            p -> p.error);
                    views.add(row);
                }
                // Today mode ends here; the code below handles checklist mode.
                return;
            }
            // Checklist mode hands the split into pending and finished tasks to
            // Util.buildChecklist, using the stored checklist options and the current wall-clock
            // time.
            DayChecklist checklist = Util.buildChecklist(day,
                    ServerApi.loadChecklist(context), System.currentTimeMillis());
            // Small widgets use the compact layout and skip the header row.
            int[] dimensions = AlarmScheduler.widgetSize(
                    context, widgetId);
            // The layout is compact when either dimension from AlarmScheduler.widgetSize is under
            // its threshold; for example, 180 by 300 is compact because 180 < 200.
            boolean compact = dimensions[0] < 200 || dimensions[1] < 250;
            boolean pixel = ThemePalette.isPixelStyle(context);
            // The header row needs both a non-compact widget and a confirmed checklist.
            if (!compact && checklist.isComplete()) views.add(AlarmScheduler.checklistHeader(
                    context, palette, checklist, pixel));
            ArrayList<JSONObject> pending = checklist.pending;
            ArrayList<JSONObject> finished = checklist.finished;
            for (JSONObject task : pending)
                views.add(AlarmScheduler.taskRow(
                        context, palette, task, checklist.key, compact,
                        pixel));
            // Finished tasks follow the pending ones under a heading that carries their count;
            // there is no heading when none are finished.
            if (!finished.isEmpty())
                views.add(AlarmScheduler.doneHeading(
                        context, palette, finished.size(), pixel));
            for (JSONObject task : finished)
                views.add(AlarmScheduler.taskRow(
                        context, palette, task, checklist.key, compact,
                        pixel));
            return;
        }

        // Any other mode renders the schedule, one row per day; nothing is shown when the days
        // array is missing or empty.
        JSONObject schedule = root.optJSONObject("schedule");
        JSONArray days = schedule == null ? null : schedule.optJSONArray("days");
        if (days == null || days.length() == 0) return;
        for (int index = 0; index < days.length(); index++) {
            day = days.optJSONObject(index);
            String date = day.optString("date");
            // The day index is part of the link, so tapping the first row opens day=0 of the day
            // view.
            RemoteViews view = newRowView(R.layout.row_day,
                    "/schedule?view=day&day=" + index);
            ThemePalette.applyFilterColor(view, palette, R.id.card_fill,
                    p -> p.surfaceHigh);
            // The first day (today) is coloured differently from the rest.
            ThemePalette.applyFilterColor(view, palette, R.id.circle, index == 0
                    ? p -> p.accent
                    : p -> p.surfaceLow);
            ThemePalette.applyTextColor(view, palette, R.id.number, index == 0
                    ? p -> p.background
                    : p -> p.muted);
            ThemePalette.applyTextColor(view, palette, R.id.weekday, index == 0
                    ? p -> p.accent
                    : p -> p.muted);
            ThemePalette.applyTextColor(view, palette, R.id.note,
                    p -> p.foreground);
            // Weekday abbreviation and day of month.
            view.setTextViewText(R.id.weekday,
                    AlarmScheduler.formatDate(context, date, "EEE").toUpperCase(
                            ServerApi.currentLocale(context)));
            // The text from index 8 of the date must parse as an integer, or parseInt throws; a
            // value of "07" is shown as "7".
            view.setTextViewText(R.id.number,
                    String.valueOf(Integer.parseInt(date.substring(8))));
            JSONArray events = day.optJSONArray("events");
            JSONArray tasks = day.optJSONArray("tasks");
            // Up to three events are shown inline in each day row.
            for (int eventIndex = 0; eventIndex < eventRowIds.length;
                 eventIndex++) {
                int[] ids = eventRowIds[eventIndex];
                // optJSONObject returns null past the end of events, so slots beyond the event
                // count are hidden; with two events, for example, the third slot is hidden.
                JSONObject event = events.optJSONObject(eventIndex);
                view.setViewVisibility(ids[0],
                        event == null ? View.GONE : View.VISIBLE);
                if (event == null) continue;
                ThemePalette.applyFilterColor(view, palette, ids[1],
                        event.optBoolean("tbc")
                                ? p -> p.accentDim
                                : p -> p.accent);
                ThemePalette.applyTextColor(view, palette, ids[2],
                        p -> p.muted);
                ThemePalette.applyTextColor(view, palette, ids[3],
                        p -> p.foreground);
                view.setTextViewText(ids[2], formatTime(event));
                view.setTextViewText(ids[3], event.optString("subject"));
            }
            // The note joins its pieces with " · ": the events beyond three, the done and total
            // task counts, or the free-day text.
            ArrayList<String> parts = new ArrayList<>();
            // For example, five events show three inline and pass 2 to widget_more.
            if (events.length() > 3)
                parts.add(context.getString(R.string.widget_more,
                        events.length() - 3));
            if (tasks.length() > 0) {
                // Counts the done tasks so that the done count and the total go to widget_tasks,
                // for example 2 and 5.
                int done = 0;
                for (int taskIndex = 0; taskIndex < tasks.length(); taskIndex++)
                    if (tasks.optJSONObject(taskIndex).optBoolean("done")) done++;
                parts.add(context.getString(R.string.widget_tasks, done, tasks.length()));
            }
            // The free text appears only when the day has neither events nor tasks. One to three
            // events with no tasks leave parts empty, so the note is hidden.
            if (events.length() == 0 && tasks.length() == 0)
                parts.add(context.getString(R.string.widget_free));
            view.setTextViewText(R.id.note, String.join(" · ", parts));
            view.setViewVisibility(R.id.note,
                    parts.isEmpty() ? View.GONE : View.VISIBLE);
            views.add(view);
        }
    }

    /**
     * Same as newRowView plus the shared cardFill colour on R.id.card_fill; most row kinds are
     * built through this.
     */
    public RemoteViews createCardView(int layout, String path) {
        RemoteViews view = newRowView(layout, path);
        ThemePalette.applyFilterColor(view, palette, R.id.card_fill,
                p -> p.surfaceHigh);
        return view;
    }

    /**
     * Appends a heading card; an empty title or note is hidden by setTextOrHide, so both empty
     * gives a card with no visible text.
     */
    public void addHeading(String title, String note, String path) {
        RemoteViews heading = createCardView(R.layout.row_heading, path);
        ThemePalette.applyTextColor(heading, palette, R.id.title,
                p -> p.foreground);
        ThemePalette.applyTextColor(heading, palette, R.id.text,
                p -> p.muted);
        setTextOrHide(heading, R.id.title, title);
        setTextOrHide(heading, R.id.text, note);
        views.add(heading);
    }

    /**
     * A tbc event always shows widget_tbc, even when it is also all-day; otherwise all-day events
     * show widget_all_day, and the rest show the time string, or "…" when it is empty.
     */
    public String formatTime(JSONObject event) {
        if (event.optBoolean("tbc")) return context.getString(R.string.widget_tbc);
        if (event.optBoolean("all_day")) return context.getString(R.string.widget_all_day);
        return event.optString("time").isEmpty() ? "…" : event.optString("time");
    }

    /** Creates a row whose tap opens the app at {@code path}. */
    public RemoteViews newRowView(int layout, String path) {
        // A fresh RemoteViews from this package's layout for every row. The tap on R.id.row is a
        // fill-in intent whose data is ServerApi.serverUrl plus the path, and it takes effect through
        // the collection's pending intent template.
        RemoteViews view = new RemoteViews(context.getPackageName(), layout);
        view.setOnClickFillInIntent(R.id.row, new Intent()
                .setData(Uri.parse(ServerApi.serverUrl(context) + path)));
        return view;
    }

    /**
     * Drops the built rows when the factory is torn down.
     */
    @Override public void onDestroy() { views.clear(); }
    @Override public int getCount() { return views.size(); }
    @Override public RemoteViews getViewAt(int position) { return views.get(position); }
    /**
     * Returning null lets the widget host show its default loading view.
     */
    @Override public RemoteViews getLoadingView() { return null; }
    /**
     * Must be at least the number of distinct row layouts that getViewAt can return.
     */
    @Override public int getViewTypeCount() { return 12; }
    /**
     * Ids are just positions, and hasStableIds returns false, because the list is rebuilt on every
     * refresh.
     */
    @Override public long getItemId(int position) { return position; }
    /**
     * Hides the view for empty text and shows it otherwise, so a view that gets new text is made
     * visible again; text must not be null.
     */
    public static void setTextOrHide(RemoteViews view, int id,
                                      String text) {
        view.setTextViewText(id, text);
        view.setViewVisibility(id, text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override public boolean hasStableIds() { return false; }
}
