/*
 * Builds the quick-note widget. It picks a regular or pixel-style layout and drawables and tints
 * them from the day/night palette pair. It then shows the most recent note as the lead card and up
 * to five older notes as tabs, with how many depending on the widget's maximum height. The tab
 * count and the lead note's line limit share the same height, so more tabs leave fewer lines. A
 * sort button appears only when the account is linked and notes are pending. Each tap target is a
 * NoteActivity intent: new note, a specific note id, or sort.
 */
package me.love765.goodmorning;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

import unnamed.StoredNote;
import unnamed.ServerApi;
import unnamed.ThemePalette;
import unnamed.ModeColorPicker;
import unnamed.FlaggedPair;
import unnamed.SyncHelper;
import unnamed.WidgetFieldSelector;

public class Widgets$QuickNote extends AlarmScheduler {
    // Tab views: container, fill, title, time. Each tab opens one of the recent notes.
    private static final int MAX_TABS = 5;
    /**
     * The loop reads row i for every i below MAX_TABS, so this array needs at least MAX_TABS rows.
     * The column order is what ids[0] to ids[3] assume.
     */
    public static final int[][] TAB_VIEW_IDS = {
            {R.id.tab1, R.id.tab1_fill, R.id.tab1_title, R.id.tab1_time},
            {R.id.tab2, R.id.tab2_fill, R.id.tab2_title, R.id.tab2_time},
            {R.id.tab3, R.id.tab3_fill, R.id.tab3_title, R.id.tab3_time},
            {R.id.tab4, R.id.tab4_fill, R.id.tab4_title, R.id.tab4_time},
            {R.id.tab5, R.id.tab5_fill, R.id.tab5_title, R.id.tab5_time},
    };
    @Override public final RemoteViews buildRemoteViews(Context ctx, int widgetId) {
        boolean pixel = ThemePalette.isPixelStyle(ctx);
        RemoteViews views = new RemoteViews(ctx.getPackageName(),
                pixel ? R.layout.widget_note_pixel : R.layout.widget_note);
        FlaggedPair<ThemePalette, ThemePalette> palette = ThemePalette.currentTheme(ctx);
        ThemePalette day = palette.offValue, night = palette.onValue;
        views.setImageViewResource(R.id.note_fill, pixel ? R.drawable.note_square : R.drawable.note_paper);
        views.setImageViewResource(R.id.note_shadow, pixel ? R.drawable.note_square : R.drawable.note_shadow);
        views.setImageViewResource(R.id.tape, pixel ? R.drawable.note_tape_pixel : R.drawable.note_tape);
        // Pixel mode tints the shadow with the border color and gives the add, chip and sort
        // backgrounds flat squares. These fills are tinted below in both modes.
        if (pixel) {
            ThemePalette.setColorByMode(views, palette, R.id.note_shadow, "setColorFilter", day.border, night.border);
            int[] squares = {R.id.add_fill, R.id.chip_fill, R.id.sort_fill};
            for (int id : squares) views.setImageViewResource(id, R.drawable.note_square);
        }
        ThemePalette.setColorByMode(views, palette, R.id.note_fill, "setColorFilter", day.containerTint, night.containerTint);
        // The tape is drawn slightly transparent.
        ThemePalette.setColorByMode(views, palette, R.id.tape, "setColorFilter", day.highlight, night.highlight);
        // setImageAlpha takes 0 to 255, so 210 leaves about 82% opacity.
        views.setInt(R.id.tape, "setImageAlpha", 210);
        ThemePalette.setColorByMode(views, palette, R.id.add_fill, "setColorFilter", day.foreground, night.foreground);
        ThemePalette.setColorByMode(views, palette, R.id.add_icon, "setColorFilter", day.containerTint, night.containerTint);
        ThemePalette.setColorByMode(views, palette, R.id.chip_fill, "setColorFilter", day.surfaceHigh, night.surfaceHigh);
        ThemePalette.setColorByMode(views, palette, R.id.sort_fill, "setColorFilter", day.foreground, night.foreground);
        ThemePalette.setColorByMode(views, palette, R.id.sort_text, "setTextColor", day.containerTint, night.containerTint);
        ThemePalette.setColorByMode(views, palette, R.id.label, "setTextColor", day.muted, night.muted);
        views.setContentDescription(R.id.add, ctx.getString(R.string.note_new));
        // The same new-note intent and tag are reused for the card's tap when there is no note.
        views.setOnClickPendingIntent(R.id.add,
                NoteActivity.currentPendingIntent(ctx, new Intent(ctx, NoteActivity.class), "note:new"));

        JSONObject state = SyncHelper.readState(ctx);
        AlarmScheduler.applyPortrait(ctx, views, state.optJSONObject("secretary"));

        // The number of tabs shown limits how far the lead note's text may run.
        int heightDp = AppWidgetManager.getInstance(ctx)
                .getAppWidgetOptions(widgetId)
                .getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 280);
        // Traces: the default height of 280 gives (280 - 200) / 24 = 3 tabs. A height of 200 or
        // less gives 0. A height of 350 gives 6, which is clamped to MAX_TABS = 5.
        int tabsShown = Math.max(0, Math.min(MAX_TABS, (heightDp - 200) / 24));
        ArrayList<StoredNote> tabNotes = ServerApi.loadNotes(ctx);
        // One note means the lead already shows it.
        boolean offered = tabsShown > 0 && tabNotes.size() > 1;
        views.setViewVisibility(R.id.tabs, offered ? View.VISIBLE : View.GONE);
        // The tape is hidden while the tabs are shown.
        views.setViewVisibility(R.id.tape, offered ? View.GONE : View.VISIBLE);
        for (int i = 0; i < MAX_TABS; i++) {
            int[] ids = TAB_VIEW_IDS[i];
            // The first note is the lead, so tab i shows note i + 1.
            StoredNote note = i + 1 < tabNotes.size() && i < tabsShown ? tabNotes.get(i + 1) : null;
            // Visibility is set for all five tabs, used or not, so no tab relies on the layout's
            // default.
            views.setViewVisibility(ids[0], note == null ? View.GONE : View.VISIBLE);
            if (note == null) continue;
            // Pixel mode swaps the paper image for a flat square.
            views.setImageViewResource(ids[1], pixel ? R.drawable.note_square : R.drawable.note_tab);
            // The fill alternates by position: tabs 1, 3 and 5 (even i) use one picker, and tabs 2
            // and 4 use the other.
            ThemePalette.applyColor(views, palette, ids[1], "setColorFilter",
                    i % 2 == 0 ? new ModeColorPicker((byte) 1) : new WidgetFieldSelector((byte) 26));
            ThemePalette.setColorByMode(views, palette, ids[2], "setTextColor", day.foreground, night.foreground);
            ThemePalette.setColorByMode(views, palette, ids[3], "setTextColor", day.muted, night.muted);
            // Title = the note's first line.
            views.setTextViewText(ids[2], note.text.split("\n", 2)[0]);
            // A note from today shows only its time in the device's 12- or 24-hour format. Older
            // notes show ServerApi's formatted date.
            views.setTextViewText(ids[3], DateUtils.isToday(note.created)
                    ? DateFormat.getTimeFormat(ctx).format(new Date(note.created))
                    : ServerApi.formatDate(ctx, note.created));
            views.setOnClickPendingIntent(ids[0], NoteActivity.notePendingIntent(ctx, note.id));
        }

        // The latest note fills what the tabs leave of the card.
        StoredNote note = tabNotes.isEmpty() ? null : tabNotes.get(0);
        // With no note, the label is the plain note label. Otherwise it is the note's date and
        // time. Both are upper-cased in the app's locale.
        views.setTextViewText(R.id.label, (note == null
                ? ctx.getString(R.string.note_label)
                : ctx.getString(R.string.note_when,
                        ServerApi.formatDate(ctx, note.created),
                        DateFormat.getTimeFormat(ctx).format(new Date(note.created)))
        ).toUpperCase(ServerApi.currentLocale(ctx)));
        views.setTextViewText(R.id.text, note == null ? ctx.getString(R.string.note_empty) : note.text);
        // The text color selector differs between the empty placeholder and a real note.
        ThemePalette.applyColor(views, palette, R.id.text, "setTextColor", note == null
                ? new WidgetFieldSelector((byte) 27)
                : new WidgetFieldSelector((byte) 28));
        // Traces: at 280 with 3 tabs, (280 - 72 - 150) / 22 = 2 lines. At 400, tabs cap at 5 and
        // (400 - 120 - 150) / 22 = 5 lines. Anything smaller is raised to 2.
        int leadLines = Math.max(2, (heightDp - tabsShown * 24 - 150) / 22);
        views.setInt(R.id.text, "setMaxLines", leadLines);
        views.setViewVisibility(R.id.status, note == null ? View.GONE : View.VISIBLE);
        // Tapping the card starts a new note when there is none, and otherwise opens the lead note
        // by id.
        views.setOnClickPendingIntent(R.id.note, note == null
                ? NoteActivity.currentPendingIntent(ctx, new Intent(ctx, NoteActivity.class), "note:new")
                : NoteActivity.notePendingIntent(ctx, note.id));
        if (note != null) {
            views.setTextViewText(R.id.chip_text, ServerApi.describeState(ctx, note));
            // The chip's color marks a note as answered only if its kind is "question" and its
            // answered flag is set.
            boolean answered = "question".equals(note.state) && note.sent;
            ThemePalette.applyColor(views, palette, R.id.chip_text, "setTextColor", answered
                    ? new WidgetFieldSelector((byte) 29)
                    : new ModeColorPicker((byte) 0));
        }
        int pending = ServerApi.pendingCount(ctx);
        // The sort button needs both an account token and a positive pending count. With no token
        // it stays hidden even when notes are pending.
        boolean queued = ServerApi.linkToken(ctx) != null && pending > 0;
        views.setViewVisibility(R.id.sort, queued ? View.VISIBLE : View.GONE);
        if (queued) {
            // The pending count picks the plural form and is also the first format argument. The
            // sort label is the second.
            views.setTextViewText(R.id.sort_text, ctx.getResources().getQuantityString(
                    R.plurals.note_sort, pending, pending, ServerApi.serviceName(ctx, false)));
            views.setOnClickPendingIntent(R.id.sort, NoteActivity.currentPendingIntent(ctx,
                    new Intent(ctx, NoteActivity.class).putExtra("sort", true),
                    "note:sort"));
        }
        return views;
    }
}
