/*
 * Shows a themed dialog window where the user writes a message, picks attachments and sends it,
 * either continuing the stored chat or starting a new one. onCreate restores any saved or resent
 * draft, colours every view from a ThemePalette, and wires the buttons to listener objects that
 * work on this activity's public fields. Attachments live in a list that refreshAttachments draws.
 * Picked URIs wait in pendingAttachments while a background ActivityTask handles them, and that
 * field together with sending gates the send and attach buttons through updateSendState. The
 * static pendingState lets a send that outlives one instance be taken over by the next instance
 * with the same draft id.
 */
package me.love765.goodmorning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionClickListener;
import unnamed.ActivityTask;
import unnamed.AskClickListener;
import unnamed.ChatStateListener;
import unnamed.FileRecord;
import unnamed.FlaggedPair;
import unnamed.IntentWorker;
import unnamed.ItemException;
import unnamed.SendClickListener;
import unnamed.ServerApi;
import unnamed.SubmitClickListener;
import unnamed.SyncHelper;
import unnamed.ThemePalette;
import unnamed.ViewClickListener;

public class AskActivity extends Activity {
    /**
     * Shared by all instances: offValue holds the draft id of a send in progress, onValue holds
     * its attachment list, and flag holds the instance now showing it, or null when no instance
     * does.
     */
    public static FlaggedPair pendingState;
    public String chatId;
    public String title;
    public boolean chosen;
    /**
     * Random id for this compose session. It is kept in the saved state so that a recreated
     * activity can match pendingState to the same draft.
     */
    public String draft;
    public final ArrayList attachments = new ArrayList();
    /**
     * URIs still being handled by a background task. A non-null value means an upload is in
     * progress and blocks sending.
     */
    public ArrayList pendingAttachments;
    public boolean sending;
    public ThemePalette palette;
    /**
     * Only restored and saved with the instance state here, and null on a fresh start.
     */
    public String attempted;

    /**
     * Opens the record's URI through the content resolver. A null stream, a missing file and a
     * permission denial all end in an ItemException carrying the record, so callers deal with a
     * single failure type.
     */
    public static InputStream openStream(Context context, FileRecord record) throws ItemException {
        try {
            InputStream stream = context.getContentResolver().openInputStream(Uri.parse(record.uri));
            if (stream != null) return stream;
        } catch (FileNotFoundException | SecurityException ignore) {
        }
        throw new ItemException(record);
    }

    /**
     * Builds a rounded rectangle with a fill and a border. The stroke width is rounded to whole
     * pixels, so callers pass density to get a one-dp border; for example, 2.75 becomes 3 px.
     */
    public static GradientDrawable makeBubbleDrawable(int fill, int stroke, float radius, float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setStroke(Math.round(strokeWidth), stroke);
        drawable.setCornerRadius(radius);
        return drawable;
    }

    // Sending and attachment buttons stay disabled while a send or an upload is in progress.
    public final void updateSendState() {
        // Example: with sending false but a picked batch still in pendingAttachments, both buttons
        // are disabled and dimmed to 45% opacity.
        boolean busy = sending || pendingAttachments != null;
        int[] ids = {R.id.send, R.id.attach};
        for (int id : ids) {
            findViewById(id).setEnabled(!busy);
            findViewById(id).setAlpha(busy ? 0.45F : 1.0F);
        }
    }

    @Override
    public final void attachBaseContext(Context base) {
        // Attaches the context returned by ServerApi.localizedContext, so the strings and
        // resources this activity loads come from that context.
        super.attachBaseContext(ServerApi.localizedContext(base));
    }

    public final void refreshAttachments() {
        LinearLayout list = findViewById(R.id.attachments);
        // The list is rebuilt from scratch on each call, so it always mirrors attachments exactly,
        // including removals.
        list.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (Object item : attachments) {
            FileRecord attachment = (FileRecord) item;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            float radius = density * 14.0F;
            row.setBackground(makeBubbleDrawable(palette.background, palette.divider, radius, density));
            row.setPadding(Math.round(radius), 0, 0, 0);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.topMargin = Math.round(8.0F * density);
            TextView label = new TextView(this);
            long size = attachment.size;
            // Sizes below 1 MiB round up to whole KB: 1500 bytes gives (1500+1023)/1024 = 2 KB,
            // and 0 bytes gives 0 KB. Larger sizes show one decimal in MB, so 1572864 bytes gives
            // 1.5 MB, and Locale.ROOT keeps the dot as the separator.
            label.setText(attachment.name + " \u00b7 " + (size < 1048576L ? (size + 1023L) / 1024L + " KB"
                    : String.format(Locale.ROOT, "%.1f MB", size / 1048576.0)));
            label.setTextColor(palette.foreground);
            label.setTextSize(14.0F);
            label.setSingleLine(true);
            label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            Button remove = new Button(this, null, 0, android.R.style.Widget_Material_Button_Borderless);
            remove.setText("\u00d7");
            remove.setTextSize(18.0F);
            remove.setTextColor(palette.muted);
            remove.setMinWidth(0);
            // 48dp keeps the remove button a full touch target even though its text is a single
            // glyph.
            float touch = 48.0F * density;
            remove.setMinimumWidth(Math.round(touch));
            remove.setContentDescription(getString(R.string.ask_remove, attachment.name));
            // Removal is blocked while sending, so the list cannot change under a send in
            // progress.
            remove.setEnabled(!sending);
            remove.setOnClickListener(new ActionClickListener(this, attachment, (byte) 2));
            row.addView(remove, new LinearLayout.LayoutParams(Math.round(touch), Math.round(touch)));
            list.addView(row, rowParams);
        }
        findViewById(R.id.upload_note).setVisibility(attachments.isEmpty() ? View.GONE : View.VISIBLE);
        // Measuring with unspecified specs gives the list's natural height, whatever size the
        // scroll container has now.
        list.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The list scrolls once it grows beyond 160dp.
        int maxHeight = Math.round(density * 160.0F);
        View scroll = findViewById(R.id.attachments_scroll);
        // At density 2.0 the cap is 320 px: a 400 px list gets a fixed 320 px scroll area, while a
        // 200 px list just wraps its content.
        scroll.getLayoutParams().height = list.getMeasuredHeight() > maxHeight ? maxHeight
                : LinearLayout.LayoutParams.WRAP_CONTENT;
        scroll.requestLayout();
        // Re-applied here so that every caller that changes attachments also refreshes the send
        // and attach buttons.
        updateSendState();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 with an OK result and data is handled; a cancelled result leaves the
        // state untouched.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            ArrayList picked = new ArrayList();
            // Several selections arrive as ClipData, and a single one arrives as the intent's data
            // URI.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++)
                    picked.add(data.getClipData().getItemAt(i).getUri());
            } else if (data.getData() != null) {
                picked.add(data.getData());
            }
            // pendingAttachments gets its own copy and is set before the thread starts, so the
            // buttons are disabled before any background work begins.
            pendingAttachments = new ArrayList(picked);
            updateSendState();
            new Thread(new ActivityTask(this, picked, getApplicationContext(), (byte) 0)).start();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each restored value falls back to its fresh-start default when there is no saved state.
        chosen = savedInstanceState != null && savedInstanceState.getBoolean("chosen");
        // A new draft id is made only on a fresh start. A recreated instance keeps its id so that
        // it can take over pendingState.
        draft = savedInstanceState == null ? FileRecord.randomId() : savedInstanceState.getString("draft", FileRecord.randomId());
        attempted = savedInstanceState == null ? null : savedInstanceState.getString("attempted");
        if (savedInstanceState != null) try {
            // Attachments are read back from the JSON string written in onSaveInstanceState. A
            // parse error keeps whatever entries were already added.
            JSONArray stored = new JSONArray(savedInstanceState.getString("attachments", "[]"));
            for (int i = 0; i < stored.length(); i++) attachments.add(FileRecord.fromJson(stored.getJSONObject(i)));
        } catch (JSONException ignore) {
        }
        String token = ServerApi.linkToken(this);
        // Without a link token the activity hands off to LinkActivity and returns before
        // setContentView, so none of the view setup below runs.
        if (token == null) {
            startActivity(new Intent(this, LinkActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.ask);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window is as wide as the card's minimum width, but never wider than the screen.
        getWindow().setLayout(Math.min(findViewById(R.id.card).getMinimumWidth(), getResources().getDisplayMetrics().widthPixels), WindowManager.LayoutParams.WRAP_CONTENT);
        palette = ThemePalette.shownPalette(this, ThemePalette.currentTheme(this));
        float density = getResources().getDisplayMetrics().density;
        findViewById(R.id.card).setBackground(makeBubbleDrawable(palette.surfaceAlt, palette.divider, 24 * density, density));
        findViewById(R.id.text).setBackground(makeBubbleDrawable(palette.background, palette.divider, 16 * density, density));
        ((EditText) findViewById(R.id.text)).setTextColor(palette.foreground);
        ((EditText) findViewById(R.id.text)).setHintTextColor(palette.muted);
        ((TextView) findViewById(R.id.label)).setTextColor(palette.muted);
        ((TextView) findViewById(R.id.heading)).setTextColor(palette.foreground);
        ((TextView) findViewById(R.id.conversation)).setTextColor(palette.muted);
        ((CheckBox) findViewById(R.id.fresh)).setTextColor(palette.foreground);
        ((CheckBox) findViewById(R.id.fresh)).setButtonTintList(ColorStateList.valueOf(palette.accent));
        ((Button) findViewById(R.id.send)).setBackground(makeBubbleDrawable(palette.foreground, palette.foreground, 22 * density, density));
        ((Button) findViewById(R.id.send)).setTextColor(palette.background);
        ((Button) findViewById(R.id.cancel)).setTextColor(palette.muted);
        ((ImageButton) findViewById(R.id.attach)).setImageTintList(ColorStateList.valueOf(palette.foreground));
        ((TextView) findViewById(R.id.upload_note)).setTextColor(palette.muted);
        View portrait = findViewById(R.id.portrait);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(palette.border);
        portrait.setBackground(circle);
        findViewById(R.id.confirm_panel).setBackground(makeBubbleDrawable(palette.background, palette.divider, 14 * density, density));
        ((TextView) findViewById(R.id.confirm_title)).setTextColor(palette.foreground);
        ((TextView) findViewById(R.id.confirm_body)).setTextColor(palette.muted);
        ((Button) findViewById(R.id.confirm_later)).setTextColor(palette.accent);
        ((TextView) findViewById(R.id.confirm_apply)).setBackground(makeBubbleDrawable(palette.accent, palette.accent, 22 * density, density));
        ((TextView) findViewById(R.id.confirm_apply)).setTextColor(palette.background);
        JSONObject chat = SyncHelper.readState(this).optJSONObject("chat");
        // The stored chat id counts as active only when it is present and non-empty; otherwise it
        // is null.
        String active = chat == null || chat.optString("id").isEmpty() ? null : chat.optString("id");
        String resend = getIntent().getStringExtra("resend");
        // A recreated instance keeps its own chat and title. A fresh one prefers the resend extra
        // over the active chat, and it knows the title only when it targets the active chat;
        // otherwise the title is empty.
        if (savedInstanceState != null) {
            chatId = savedInstanceState.getString("chat");
            title = savedInstanceState.getString("title");
        } else {
            chatId = resend != null ? resend : active;
            title = chatId != null && chatId.equals(active) ? chat.optString("title") : "";
        }
        // Captured once here, so the listeners built below keep this value even if chatId changes
        // later.
        final String continueId = chatId;
        TextView conversation = findViewById(R.id.conversation);
        JSONObject secretary = SyncHelper.readState(this).optJSONObject("secretary");
        // Falls back to the default name when the secretary entry is missing or its name is JSON
        // null or empty.
        String name = ServerApi.secretaryName(this, secretary);
        ((TextView) findViewById(R.id.heading)).setText(getString(R.string.ask_heading, name));
        String avatar = secretary == null ? "f1" : secretary.optString("avatar", "f1");
        ImageView portraitImage = findViewById(R.id.portrait);
        // The custom portrait is used only when it is selected and the file decodes. Any failure
        // falls through to the built-in set, where unknown keys get f1.
        Bitmap bitmap = AlarmScheduler.customPortrait(this, avatar);
        if (bitmap != null) {
            portraitImage.setImageBitmap(bitmap);
        } else {
            portraitImage.setImageResource(AlarmScheduler.portraitRes(avatar));
        }
        CheckBox fresh = findViewById(R.id.fresh);
        // An undelivered message is restored only on a fresh start, and only when the resend
        // targets the active chat. It prefills the text and marks the chat choice as already made.
        JSONObject undelivered = savedInstanceState == null && resend != null && resend.equals(active) ? chat.optJSONObject("undelivered") : null;
        if (undelivered != null) {
            chosen = true;
            ((EditText) findViewById(R.id.text)).setText(undelivered.optString("text"));
            JSONArray items = undelivered.optJSONArray("attachments");
            ArrayList removed = new ArrayList();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Attachments flagged as removed are not restored; their names are listed in the
                // status line instead.
                if (item.optBoolean("removed")) {
                    removed.add(item.optString("name"));
                    continue;
                }
                try {
                    // Rebuilt records have an empty uri and uploaded set to true, and carry only
                    // the stored name, size and id.
                    attachments.add(FileRecord.fromJson(new JSONObject().put("uri", "")
                            .put("name", item.optString("name")).put("size", item.optLong("size"))
                            .put("id", item.optString("id")).put("uploaded", true)));
                } catch (JSONException ignore) {
                }
            }
            ((TextView) findViewById(R.id.status)).setText(removed.isEmpty() ? getString(R.string.ask_resend)
                    : getString(R.string.ask_resend_removed, TextUtils.join(", ", removed)));
        }
        JSONObject confirm = chat == null ? null : chat.optJSONObject("confirm");
        // The confirm panel appears only when the launching intent's confirm extra equals the
        // stored seq and a chat is active.
        if (confirm != null && getIntent().getIntExtra("confirm", -1) == confirm.optInt("seq") && active != null) {
            View panel = findViewById(R.id.confirm_panel);
            TextView status = findViewById(R.id.status);
            TextView apply = findViewById(R.id.confirm_apply);
            String label = AlarmScheduler.confirmLabel(this, confirm);
            String setting = confirm.optString("setting");
            ((TextView) findViewById(R.id.confirm_title)).setText(getString(R.string.confirm_title, label));
            ((TextView) findViewById(R.id.confirm_body)).setText(
                    "language".equals(setting) ? R.string.confirm_body_language :
                            "device_notifications_off".equals(setting) ? R.string.confirm_body_notifications :
                                    R.string.confirm_body_unlink);
            apply.setText(label);
            // Taps are ignored while another window covers this view, so the apply action needs an
            // unobscured tap.
            apply.setFilterTouchesWhenObscured(true);
            panel.setVisibility(View.VISIBLE);
            findViewById(R.id.confirm_later).setOnClickListener(new ViewClickListener(panel, (byte) 0));
            // Apply is given the seq, the token, the active chat id, the panel and the status
            // view, so it can report back on this screen.
            apply.setOnClickListener(new SubmitClickListener(confirm.optInt("seq"), getApplicationContext(), panel, apply, status, token, active, this));
        }
        // With no chat to continue there is nothing to opt out of, so the new-chat checkbox is
        // hidden.
        if (continueId == null) {
            conversation.setText(R.string.ask_starts_new);
            fresh.setVisibility(View.GONE);
        } else {
            fresh.setOnCheckedChangeListener(new ChatStateListener(this, conversation));
            conversation.setText(getString(R.string.ask_continues, title));
            // When SyncHelper.activeChat finds no active chat, the checkbox gets an extra click
            // listener, and a background IntentWorker starts with the chat id and the checkbox.
            if (SyncHelper.activeChat(this, SyncHelper.readState(this)) == null) {
                fresh.setOnClickListener(new AskClickListener(this, (byte) 0));
                new Thread(new IntentWorker(this, getApplicationContext(), continueId, fresh)).start();
            }
        }
        EditText text = findViewById(R.id.text);
        TextView status = findViewById(R.id.status);
        Button send = findViewById(R.id.send);
        findViewById(R.id.cancel).setOnClickListener(new AskClickListener(this, (byte) 1));
        findViewById(R.id.attach).setOnClickListener(new AskClickListener(this, (byte) 2));
        if (savedInstanceState != null)
            status.setText(savedInstanceState.getCharSequence("status"));
        // A send from an earlier instance with this draft id is still pending. This instance
        // claims it, shows its attachments and stays in sending mode.
        if (pendingState != null && ((String) pendingState.offValue).equals(draft)) {
            pendingState.flag = this;
            attachments.clear();
            attachments.addAll((ArrayList) pendingState.onValue);
            sending = true;
            refreshAttachments();
        } else refreshAttachments();
        // URIs that were still being handled when the state was saved go to a new background task.
        ArrayList arriving = savedInstanceState == null ? null
                : savedInstanceState.getParcelableArrayList("pending");
        if (arriving != null) {
            pendingAttachments = new ArrayList(arriving);
            updateSendState();
            new Thread(new ActivityTask(this, arriving, getApplicationContext(), (byte) 0)).start();
        }
        // The send listener is wired last, once the token, the chat id and the restored state are
        // final.
        send.setOnClickListener(new SendClickListener(this, text, fresh, continueId, status, token));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Releases the claim only if this instance holds it, so a newer instance that has already
        // claimed pendingState keeps it.
        if (pendingState != null && pendingState.flag == this) pendingState.flag = null;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("chosen", chosen);
        outState.putString("draft", draft);
        outState.putString("attempted", attempted);
        outState.putString("chat", chatId);
        outState.putString("title", title);
        // May be null, which comes back as null in onCreate and means there is no upload to
        // resume.
        outState.putParcelableArrayList("pending", pendingAttachments);
        TextView status = findViewById(R.id.status);
        // The status view may be absent when onCreate ended early without setting a layout.
        if (status != null) outState.putCharSequence("status", status.getText());
        JSONArray saved = new JSONArray();
        try {
            // A JSON error stops the loop but keeps the entries written so far.
            for (Object attachment : attachments) saved.put(((FileRecord) attachment).toJson());
        } catch (JSONException ignore) {
        }
        outState.putString("attachments", saved.toString());
    }
}
