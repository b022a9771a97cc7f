/*
 * Shows one editable note on a themed sheet, with the other stored notes listed below it and a
 * status line for the current one. Loading, saving and sorting all work through m_noteId,
 * m_created and m_text. Every background step is queued on one single-thread executor, so a save
 * queued before a load, sort or pause task always finishes first. onSaveInstanceState stores the
 * id and creation time, and onCreate reads them back.
 */
package me.love765.goodmorning;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActionClickListener;
import unnamed.ActivityTask;
import unnamed.NoteActionRunnable;
import unnamed.NoteClickListener;
import unnamed.NoteTextWatcher;
import unnamed.SaveNoteTask;
import unnamed.ServerApi;
import unnamed.StoredNote;
import unnamed.SyncHelper;
import unnamed.TaskRunnable;
import unnamed.ThemePalette;

public class NoteActivity extends Activity {
	/**
	 * Posts run on the main thread; saveNote removes pending m_autoSave posts from it.
	 */
	public final  Handler   handler     = new Handler(Looper.getMainLooper());
	/**
	 * One worker thread runs tasks strictly in submission order, which keeps each save ahead of
	 * the loads, sorts and pause tasks queued after it.
	 */
	public final  ExecutorService  m_executor    = Executors.newSingleThreadExecutor();

	/**
	 * Id of the note being edited; it is null only until the first loadNote, so that first call
	 * skips saving.
	 */
	public String           m_noteId;

	/**
	 * Creation time in epoch milliseconds, shown in the label and passed to every save.
	 */
	public long             m_created;

	public EditText         m_text;

	public ThemePalette     m_theme;

	/**
	 * Kept as one instance so saveNote can cancel it with removeCallbacks.
	 */
	public final NoteActionRunnable autoSave = new NoteActionRunnable(this, (byte) 0);

	/**
	 * The action string becomes the intent's data URI, which makes intents for different actions
	 * distinct when PendingIntents are matched; the request code is its hash. FLAG_UPDATE_CURRENT
	 * replaces the extras of an existing match, and the passed intent is modified in place.
	 */
	public static PendingIntent currentPendingIntent(Context context, Intent i_args, String action) {
			i_args.setData(Uri.parse(action)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			int requestCode = action.hashCode();
			PendingIntent result = PendingIntent.getActivity(
				/*                    context = */context,
				/*              requestCode   = */requestCode,
				/* intent = */i_args,
				/* flags = */PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
			);
			return result;
	}

	public static PendingIntent notePendingIntent(Context context, String noteId) {
		// For note id "a1" the data URI is "note:a1", so each note gets its own PendingIntent.
		PendingIntent result = currentPendingIntent(context, new Intent(context, NoteActivity.class).putExtra("note", noteId), "note:" + noteId);
		return result;
	}

	/**
	 * Radii come in x,y pairs in the order top-left, top-right, bottom-right, bottom-left, so only
	 * the bottom-right corner takes bottom and the other three take top. The sheet, for example,
	 * gets three 3 dp corners and one 18 dp corner.
	 */
	public static GradientDrawable roundedBackground(int color, float top, float bottom) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadii(new float[] {
			/* outRadii[0] = */top,
			/* outRadii[1] = */top,
			/* outRadii[2] = */top,
			/* outRadii[3] = */top,
			/* outRadii[4] = */bottom, // 右下
			/* outRadii[5] = */bottom, // 右下
			/* outRadii[6] = */top,
			/* outRadii[7] = */top
    	});
		return drawable;
	}

	public final void updateView() {
		// Rebuilt from scratch on every call, so rows never accumulate.
		ViewGroup group = findViewById(R.id.list);
		group.removeAllViews();
		Resources rs = getResources();
		float f_d = rs.getDisplayMetrics().density;
		final Context context = this;
		ArrayList<StoredNote> r_notes = ServerApi.loadNotes(this);

		int cnt = 0;
		r_notes:
		for (StoredNote q : r_notes) {

			// The note being edited is skipped, and the counter only counts rows that are shown,
			// so the stripes stay regular around the gap.
			if (q.id.equals(m_noteId)) {continue r_notes;}

			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.VERTICAL);
			int        padding = Math.round(12 * f_d);
			row.setPadding(Math.round(14 * f_d), padding, padding, padding);

			int    colorInt = (0 == cnt % 2)? m_theme.containerMid: m_theme.containerHigh;
			final float roundSize = 3 * f_d;
			GradientDrawable bkgnd = roundedBackground(colorInt, roundSize, roundSize);
			row.setBackground(bkgnd);

			LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			rowParams.bottomMargin = Math.round(6 * f_d);

			LinearLayout header = new LinearLayout(context);
			header.setGravity(Gravity.CENTER_VERTICAL);

			{
				TextView title = new TextView(context);
				// Only the first line becomes the title, so "Buy milk\nand eggs" shows "Buy milk".
				// Empty text gives an empty title.
				title.setText(q.text.split("\n", 2)[0]);
				title.setMaxLines(1);
				title.setEllipsize(TextUtils.TruncateAt.END);
				title.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
				title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
				title.setTextColor(m_theme.foreground);

				// Zero width with weight 1 gives the title whatever space the date leaves, so a
				// long title ellipsizes instead of pushing the date out.
				LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				header.addView(title, titleParams);
			}

			{
				TextView date = new TextView(context);
				long created = q.created;
				String siCreated;
				// Notes created today show only the time; older ones show the date from
				// ServerApi.formatDate.
				if (DateUtils.isToday(created)) {
					siCreated = DateFormat.getTimeFormat(context).format(new Date(created));
				} else {
					siCreated = ServerApi.formatDate(context, created);
				}
				date.setText(siCreated);
				date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
				date.setTypeface(Typeface.DEFAULT_BOLD);
				date.setTextColor(m_theme.muted);
				date.setPadding(Math.round(8 * f_d),0,0,0);
				header.addView(date);
			}
			row.addView(header);

			{
				TextView status = new TextView(context);
				String siRemark = ServerApi.describeState(context, q);
				status.setText(siRemark);
				status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				int stateColor = m_theme.muted;
				// Sent notes in the "question" state get the accent color, the same rule
				// updateState uses.
				if (q.sent && "question".equals(q.state)) {stateColor = m_theme.accent;}
				status.setTextColor(stateColor);
				row.addView(status);
			}

			row.setOnClickListener(new ActionClickListener(this, q, (byte) 0));
			group.addView(row, rowParams);
			cnt++;
		}
		boolean isEmpty = (0 == cnt);
		// The "earlier" heading is hidden when no other note was shown.
		findViewById(R.id.earlier).setVisibility(isEmpty? View.GONE: View.VISIBLE);

		updateSortButton();
		updateState();
	}

	public final void updateSortButton() {
		final Context context = this;

		final int cnt = ServerApi.pendingCount(this);

		Button sort = findViewById(R.id.sort);
		int visibility = View.GONE;
		// Visible only with a linked account and a positive pending count.
		if (null != ServerApi.linkToken(context) && 0 < cnt) {
			visibility = View.VISIBLE;
		}
		sort.setVisibility(visibility);

		Resources resources = getResources();
		String service      = ServerApi.serviceName(context, false);
		// The plural form is chosen with at least 1, while the real count is still the first
		// format argument. With 3 pending, the quantity is 3 and the arguments are 3 and the
		// service name.
		int n               = Math.max(cnt, 1);
		sort.setText(resources.getQuantityString(R.plurals.note_sort, n, cnt, service));
	}

	/**
	 * Shows the line only when the trimmed editor text is non-empty and a stored note with the
	 * current id exists; otherwise it hides it.
	 */
	public final void updateState() {
		TextView state = findViewById(R.id.state);

		final Context context = this;
		String    content = m_text.getText().toString().trim();
		boolean isSaved = false;
		StoredNote    q = ServerApi.findNote(context, m_noteId);

		boolean isRecorded = !content.isEmpty();
		String msg;
		if (isRecorded && null != q) {
			// The note counts as saved only if the stored text equals the trimmed editor text
			// exactly. Any other case gets a message that depends only on whether an account is
			// linked.
			isSaved = q.text.equals(content);
			state.setVisibility(View.VISIBLE);

			if (isSaved) {
				msg = ServerApi.describeState(context, q);
			} else {
				int id = R.string.note_state_unlinked;
				if (null != ServerApi.linkToken(this)) {id = R.string.note_state_local;}
				msg = getString(id);
			}
			state.setText(msg);

			int color = m_theme.muted;
			boolean attention = isSaved && q.sent && "question".equals(q.state);
			if (attention) {color = m_theme.accent;}
			state.setTextColor(color);

			// Cleared first so a listener from an earlier state never lingers; it is set again
			// only for a saved note with a chat id.
			state.setOnClickListener(null);
			if (null != q.chatId && isSaved) {
				state.setOnClickListener(new ActionClickListener(this, q, (byte) 1));
			}

		} else { // if (isRecorded && null != q)
			state.setVisibility(View.GONE);
		}
	}

	@Override public final void onCreate(Bundle i_args) {
    	super.onCreate(i_args);
    	setContentView(R.layout.note);

    	// テーマ色
    	m_theme = ThemePalette.shownPalette(this, ThemePalette.currentTheme(this));

    	m_text = findViewById(R.id.text);

		float f_d = getResources().getDisplayMetrics().density;
		// ピクセルスタイル
		boolean pixel = ThemePalette.isPixelStyle(this);
		final float           roundSz = (pixel)?  0: 3 * f_d;
		final float roundSz2 = (pixel)?  0: 18 * f_d;
		GradientDrawable sheetBg = roundedBackground(m_theme.containerTint, roundSz, roundSz2);
		findViewById(R.id.sheet).setBackground(sheetBg);
		findViewById(R.id.sheet).setElevation(8 * f_d);

		if (!pixel) {
			findViewById(R.id.paper).setRotation(-1);
		}

		ImageView tape = findViewById(R.id.tape);
		tape.setImageResource((pixel)? R.drawable.note_tape_pixel: R.drawable.note_tape);
		tape.setColorFilter(m_theme.highlight);
		tape.setImageAlpha(210);
		tape.setElevation(9 * f_d);

		m_text.setTextColor(m_theme.foreground);
		m_text.setHintTextColor(m_theme.muted);

		TextView label = findViewById(R.id.label);
		label.setTextColor(m_theme.muted);
		if (pixel) {
			Typeface font = getResources().getFont(R.font.silkscreen);
			label.setTypeface(font);
		}

		ImageButton add = findViewById(R.id.add);
		GradientDrawable gd2 = new GradientDrawable();
		gd2.setShape((pixel)? GradientDrawable.RECTANGLE: GradientDrawable.OVAL);
		gd2.setColor(m_theme.foreground);
		add.setBackground(gd2);
		add.setColorFilter(m_theme.containerTint);

		TextView state = findViewById(R.id.state);
		int bkntFg = m_theme.background;
		float radius = (pixel)? 0: 13 * f_d;
		GradientDrawable bkBtns = roundedBackground(bkntFg, radius, radius);
		state.setBackground(bkBtns);

		Button sort = findViewById(R.id.sort);
		radius = (pixel)? 0: 23 * f_d;
		float radius2 = (pixel)? 0: 23 * f_d;
		GradientDrawable bkBtns2 = roundedBackground(m_theme.containerTint, radius, radius2);
		sort.setBackground(bkBtns2);
		sort.setTextColor(m_theme.foreground);
		sort.setTypeface(Typeface.DEFAULT_BOLD);

		// 背景
		findViewById(R.id.backdrop).setOnClickListener(new NoteClickListener(this, (byte) 0));
		// 追加
		findViewById(R.id.add).setOnClickListener(new NoteClickListener(this, (byte) 1));
		// ソート
		findViewById(R.id.sort).setOnClickListener(new NoteClickListener(this, (byte) 2));
		m_text.addTextChangedListener(new NoteTextWatcher(this));

    	Intent triggerIn = getIntent();
    	// The sort extra counts only on a fresh start, so recreating the activity does not start
    	// another sort.
    	boolean sortStart = i_args == null && triggerIn.getBooleanExtra("sort", false);
    	String noteId;
    	// A saved id takes precedence over the intent's id.
    	if (null != i_args) {noteId = i_args.getString("note");} else {noteId = triggerIn.getStringExtra("note");}
    	ArrayList<StoredNote> list = ServerApi.loadNotes(this);
		// With a note id, the note is looked up, and a null result means a new note. Without a
		// note id, a sort start takes the first stored note, and any other start begins a new note.
		StoredNote q = (null != noteId)? ServerApi.findNote(this, noteId): (sortStart && !list.isEmpty())? list.get(0): null;
		loadNote(q, !sortStart);

    	// Restored after loadNote, because loadNote resets m_created to the found note's time or
    	// to the current time.
    	if (null != i_args) {m_created = i_args.getLong("created", m_created);}

		// Runs last, once the chosen note is loaded; sortNotes saves that note before it queues
		// its own task.
		if (sortStart) {sortNotes();}
	}

	@Override public final void attachBaseContext(Context i_base) {
    	// Replaced before super runs, so every resource lookup of this activity goes through
    	// ServerApi.localized.
    	Context c_app = ServerApi.localizedContext(i_base);
    	super.attachBaseContext(c_app);
	} // public final void attachBaseContext(Context i_base)

	public final void openChat(String id) {
		Context context = this;
		Intent it = new Intent(context, Launcher.class);
		String server = ServerApi.serverUrl(context);
		// The id is appended as given, so id 42 gives the server URL followed by "/chat?id=42".
		Uri di = Uri.parse(server + "/chat?id=" + id);
		it.setData(di).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(it);
		finish();
	}

	public final void loadNote(StoredNote q, boolean focus) {
		// The outgoing note is saved before its fields are overwritten.
		if (null != m_noteId) {saveNote();}

		// A new note gets a random UUID with its dashes removed, a 32-character hex id.
		m_noteId  = (null == q)? UUID.randomUUID().toString().replace("-", ""): q.id;
		m_created = (null == q)? System.currentTimeMillis(): q.created;

		m_text.setText((null != q)? q.text: "");
		m_text.setSelection(m_text.length());
		// With focus the keyboard is shown; without it the keyboard stays hidden, as on a sort
		// start.
		if (focus) {
			m_text.requestFocus();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}

		TextView label = findViewById(R.id.label);
		String localCreated = ServerApi.formatDate(this, m_created);
		String siTime = DateFormat.getTimeFormat(this).format(new Date(m_created));
		label.setText(getString(R.string.note_when, localCreated, siTime));
		// Queued after the save above, so it runs only once that save has finished.
		m_executor.execute(new NoteActionRunnable(this, (byte) 3));
	}

	public final void sortNotes() {
		// The save goes onto the executor before the sort task, so the sort runs on the current
		// text.
		saveNote();
		final Context context = this;

		Button sort = findViewById(R.id.sort);
		// Disabled so repeated taps on the button cannot queue more sorts.
		sort.setEnabled(false);
		String service = ServerApi.serviceName(context, false);
		String message = getString(R.string.note_sorting, service);
		TextView msgView = findViewById(R.id.message);
		msgView.setText(message);
		msgView.setVisibility(View.VISIBLE);
		m_executor.execute(new ActivityTask(this, getApplicationContext(), sort, (byte) 2));
	}

	public final void saveNote() {
		final Context context = getApplicationContext();
		// Dropping a pending auto-save avoids a second save of the same text.
		handler.removeCallbacks(autoSave);
		// The text is read here on the main thread and passed as a string, so later edits do not
		// change what this task writes.
		m_executor.execute(new SaveNoteTask(this, context, m_noteId, m_text.getText().toString(), m_created));
		updateState();
	}

	@Override public final void onPause() {
		super.onPause();
		saveNote();

		final Context context = getApplicationContext();
		// Queued after the save, so it always runs once the current note is written.
		m_executor.execute(new TaskRunnable(context, (byte) 0));
	} // public final void onPause()

	@Override public final void onSaveInstanceState(Bundle i_args) {
		super.onSaveInstanceState(i_args);
		i_args.putString("note", m_noteId);
		i_args.putLong("created", m_created);
	}

	@Override public final void onDestroy() {
		super.onDestroy();
		// Tasks already queued still run, but no new task can be submitted after this.
		m_executor.shutdown();
	} // public final void onDestroy()
}
