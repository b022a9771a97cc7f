/*
 * Talks to the user's server and keeps what the phone knows about it. The "app" preferences hold
 * the server's origin ("server"), the device token ("token") and the web sign-in flag
 * ("verified"); the "updates" preferences hold the last offered build ("code", "version", "url")
 * with the times it was "checked" and "snoozed". Every request goes to <origin><path> with a JSON
 * body, the app's user agent and, once linked, "Authorization: Bearer <token>"; a non-2xx answer
 * throws HttpException with its status and body. The language the server sets in the state's
 * settings picks the locale of localizedContext and currentLocale. Quick notes are kept in
 * files/notes.json (under NOTES_LOCK): a note is "sent" once the server has it, and its state is
 * "unsorted" until the secretary sorts it ("question", or another kind) into a chat.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.love765.goodmorning.AlarmScheduler;
import me.love765.goodmorning.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerApi {
    public static final int VERSION_CODE = 22;
    public static final Object NOTES_LOCK = new Object();
    public static final String USER_AGENT = "GoodMorningApp/0.20";
    /** How long "Later" keeps an offered build from being offered again. */
    public static final long SNOOZE_MS = 24 * 3600000L;

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static String serverUrl(Context c) {
        return prefs(c).getString("server", null);
    }

    /** Saves a checked origin; a link made with another server no longer counts. */
    public static void storeServer(Context c, String origin) {
        SharedPreferences.Editor edit = prefs(c).edit().putString("server", origin);
        if (!origin.equals(serverUrl(c))) edit.remove("token").remove("verified");
        edit.apply();
    }

    public static String linkToken(Context c) {
        return prefs(c).getString("token", null);
    }

    /** Keeps the device token and marks the web view to sign in with it. */
    public static void storeToken(Context c, String token) {
        prefs(c).edit().putString("token", token).putBoolean("verified", true).apply();
    }

    /** The server a pairing code belongs to. */
    public static String getServerKey(Context c) {
        return serverUrl(c);
    }

    /**
     * Asks whether the pairing was accepted. The secret itself never leaves the phone: the
     * request carries the code and the secret's SHA-256 in hex as its proof.
     */
    public static JSONObject fetchToken(Context c, String secret) throws IOException, JSONException, GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        StringBuilder proof = new StringBuilder();
        for (byte b : digest) proof.append(String.format("%02x", b));
        String code = c.getSharedPreferences("pairing", Context.MODE_PRIVATE).getString("code", "");
        return request(c, "POST", "/api/app/token", new JSONObject().put("code", code).put("proof", proof));
    }

    public static JSONObject request(Context c, String method, String path, JSONObject body) throws IOException, JSONException {
        return request(c, method, path, body, null, null);
    }

    public static JSONObject request(Context c, String method, String path, JSONObject body, String header, String value) throws IOException, JSONException {
        String origin = serverUrl(c);
        if (origin == null) throw new IOException("no server");
        return call(c, origin, method, path, body, header, value);
    }

    /** body is a JSONObject, an InputStream sent as it is, or null. */
    public static JSONObject call(Context c, String origin, String method, String path, Object body, String header, String value) throws IOException, JSONException {
        String answer = new String(exchange(c, origin, method, path, body, header, value), StandardCharsets.UTF_8);
        return answer.trim().isEmpty() ? new JSONObject() : new JSONObject(answer);
    }

    /** The answer's bytes; a non-2xx answer throws HttpException with its text. */
    public static byte[] exchange(Context c, String origin, String method, String path, Object body, String header, String value) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(origin + path).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept", "application/json");
        String token = linkToken(c);
        if (token != null && origin.equals(serverUrl(c))) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (header != null) connection.setRequestProperty(header, value);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body instanceof JSONObject ? "application/json" : "application/octet-stream");
                try (OutputStream out = connection.getOutputStream()) {
                    if (body instanceof JSONObject) out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    else copy((InputStream) body, out);
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) try (InputStream stream = in) {
                copy(stream, text);
            }
            if (status < 200 || status > 299) throw new HttpException(status, text.toString("UTF-8"));
            return text.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
    }

    public static Locale currentLocale(Context c) {
        JSONObject settings = SyncHelper.readState(c).optJSONObject("settings");
        String language = settings == null ? "" : settings.optString("language");
        return language.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(language);
    }

    /** The context in the language the server sets, or the given one when it sets none. */
    public static Context localizedContext(Context c) {
        JSONObject settings = SyncHelper.readState(c).optJSONObject("settings");
        if (settings == null || settings.optString("language").isEmpty()) return c;
        Configuration configuration = new Configuration(c.getResources().getConfiguration());
        configuration.setLocale(currentLocale(c));
        return c.createConfigurationContext(configuration);
    }

    public static String formatDate(Context c, long time) {
        return DateFormat.getDateInstance(DateFormat.MEDIUM, currentLocale(c)).format(new Date(time));
    }

    /**
     * The build the server offers when it is newer than this one; unless force is set, nothing
     * while a "Later" or a failed install is less than SNOOZE_MS old.
     */
    public static UpdateInfo pendingUpdate(Context c, boolean force) {
        SharedPreferences updates = c.getSharedPreferences("updates", Context.MODE_PRIVATE);
        if (updates.getInt("code", 0) <= VERSION_CODE || updates.getString("url", "").isEmpty()) return null;
        if (!force && System.currentTimeMillis() < updates.getLong("snoozed", 0) + SNOOZE_MS) return null;
        return new UpdateInfo(updates.getInt("code", 0), updates.getString("version", ""), updates.getString("url", ""));
    }

    /** Asks the server for its latest build and keeps it with the time of the check. */
    public static void refreshUpdateInfo(Context c) {
        SharedPreferences.Editor edit = c.getSharedPreferences("updates", Context.MODE_PRIVATE).edit();
        try {
            JSONObject build = request(c, "GET", "/api/app/update", null);
            edit.putInt("code", build.optInt("code")).putString("version", build.optString("version"))
                    .putString("url", build.optString("url"));
        } catch (IOException | JSONException ignored) {
        }
        edit.putLong("checked", System.currentTimeMillis()).apply();
    }

    public static File notesFile(Context c) {
        return new File(c.getFilesDir(), "notes.json");
    }

    /** The notes kept on the phone, newest first. */
    public static ArrayList<StoredNote> loadNotes(Context c) {
        ArrayList<StoredNote> notes = new ArrayList<>();
        synchronized (NOTES_LOCK) {
            try {
                JSONArray stored = new JSONArray(new String(Files.readAllBytes(notesFile(c).toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < stored.length(); i++) notes.add(StoredNote.fromJson(stored.getJSONObject(i)));
            } catch (IOException | JSONException ignored) {
            }
        }
        notes.sort(new CreatedComparator());
        return notes;
    }

    public static void saveNotes(Context c, ArrayList<StoredNote> notes) throws IOException {
        JSONArray stored = new JSONArray();
        try {
            for (StoredNote note : notes) stored.put(note.toJson());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        SyncHelper.writeFile(notesFile(c), stored.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static StoredNote findNote(Context c, String id) {
        for (StoredNote note : loadNotes(c)) if (note.id.equals(id)) return note;
        return null;
    }

    /**
     * Keeps a note's trimmed text on the phone (an emptied note is dropped) and, when linked, sends
     * it to the server. Only failing to keep it throws; a failed send leaves it unsent.
     */
    public static void postNote(Context c, String id, String text, long created) throws IOException {
        String kept = text.trim();
        StoredNote note = null;
        synchronized (NOTES_LOCK) {
            ArrayList<StoredNote> notes = loadNotes(c);
            for (StoredNote each : notes) if (each.id.equals(id)) note = each;
            if (note != null && note.text.equals(kept) || note == null && kept.isEmpty()) return;
            if (kept.isEmpty()) {
                notes.remove(note);
                saveNotes(c, notes);
                return;
            }
            if (note == null) notes.add(note = StoredNote.fromJson(new JSONObject()));
            note.id = id;
            note.text = kept;
            note.created = created;
            note.link = String.valueOf(serverUrl(c));
            note.sent = false;
            note.state = "unsorted";
            note.chatId = null;
            saveNotes(c, notes);
        }
        if (linkToken(c) != null) sendNote(c, note);
    }

    /** Sends a kept note and records the server's answer; false when it could not be sent. */
    public static boolean sendNote(Context c, StoredNote note) {
        try {
            JSONObject answer = request(c, "POST", "/api/app/notes", new JSONObject().put("id", note.id)
                    .put("text", note.text).put("created", note.created));
            synchronized (NOTES_LOCK) {
                ArrayList<StoredNote> notes = loadNotes(c);
                for (StoredNote each : notes) if (each.id.equals(note.id) && each.text.equals(note.text)) {
                    each.sent = true;
                    each.state = answer.optString("state", each.state);
                    each.chatId = answer.isNull("chat") ? null : answer.optString("chat", null);
                }
                saveNotes(c, notes);
            }
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /** Notes the secretary has not sorted yet. */
    public static int pendingCount(Context c) {
        int pending = 0;
        for (StoredNote note : loadNotes(c)) if ("unsorted".equals(note.state)) pending++;
        return pending;
    }

    public static String describeState(Context c, StoredNote note) {
        if (!note.sent) return c.getString(R.string.note_state_unsent);
        if ("unsorted".equals(note.state)) return c.getString(R.string.note_state_unsorted);
        if ("question".equals(note.state)) return c.getString(R.string.note_state_question, serviceName(c, false));
        return c.getString(R.string.note_state_sorted, note.state);
    }

    /** The secretary's name, or the default one when it is missing, empty or a JSON null. */
    public static String secretaryName(Context c, JSONObject secretary) {
        return secretary == null || secretary.isNull("name") || secretary.optString("name").isEmpty()
                ? c.getString(R.string.chat_name_default) : secretary.optString("name");
    }

    /** The secretary's name; full adds the server it works on. */
    public static String serviceName(Context c, boolean full) {
        String name = secretaryName(c, SyncHelper.readState(c).optJSONObject("secretary"));
        return full ? c.getString(R.string.service_full, name, Uri.parse(String.valueOf(serverUrl(c))).getHost()) : name;
    }

    /** Throws HttpException 403 when the server no longer knows the token. */
    public static void checkToken(Context c, String token) throws IOException, JSONException {
        request(c, "GET", "/api/app/check", null, "Authorization", "Bearer " + token);
    }

    /**
     * Sends the notes not yet sent and asks the server to sort the pending ones into a chat:
     * {"chat": id, "remaining": notes left for another sort}. Sorted notes take their new state.
     */
    public static JSONObject fetchChat(Context c, String token) throws IOException, JSONException {
        for (StoredNote note : loadNotes(c)) if (!note.sent && !sendNote(c, note)) throw new IOException("note not sent");
        JSONObject answer = request(c, "POST", "/api/app/notes/sort", new JSONObject(), "Authorization", "Bearer " + token);
        JSONObject sorted = answer.optJSONObject("sorted");
        synchronized (NOTES_LOCK) {
            ArrayList<StoredNote> notes = loadNotes(c);
            for (StoredNote note : notes) if (sorted != null && sorted.has(note.id)) {
                note.state = sorted.getString(note.id);
                note.chatId = answer.getString("chat");
            }
            saveNotes(c, notes);
        }
        return answer;
    }

    /** Sends a message, continuing chat or, when it is null, starting one; the draft id keeps a resend from doubling it. */
    public static JSONObject sendChat(Context c, String token, String draft, String text, String chat, ArrayList<String> attachments) throws IOException, JSONException {
        return request(c, "POST", "/api/app/chat", new JSONObject().put("draft", draft).put("text", text)
                .put("chat", chat == null ? JSONObject.NULL : chat).put("attachments", new JSONArray(attachments)),
                "Authorization", "Bearer " + token);
    }

    public static JSONObject uploadAttachment(Context c, String token, FileRecord record, InputStream stream) throws IOException, JSONException {
        try (InputStream in = stream) {
            return call(c, serverUrl(c), "POST", "/api/app/attachments?id=" + Uri.encode(record.id) + "&name="
                    + Uri.encode(record.name), in, "Authorization", "Bearer " + token);
        }
    }

    /** Applies the chat's pending confirmation seq. */
    public static void confirmNote(int seq, Context c, String token, String chat) throws IOException, JSONException {
        request(c, "POST", "/api/app/confirm", new JSONObject().put("seq", seq).put("chat", chat), "Authorization", "Bearer " + token);
    }

    /** Sends the answer typed into a chat notification; retry tries a failed send once more. */
    public static boolean sendReply(Context c, String chat, String text, boolean immediate, boolean retry) {
        try {
            request(c, "POST", "/api/app/reply", new JSONObject().put("chat", chat).put("text", text).put("immediate", immediate));
            return true;
        } catch (IOException | JSONException e) {
            return retry && sendReply(c, chat, text, immediate, false);
        }
    }

    /** Marks the stored chat running with the given status code after a reply, and redraws. */
    public static void setStatus(Context c, int status) {
        synchronized (SyncHelper.fileLock) {
            JSONObject state = SyncHelper.readState(c);
            JSONObject chat = state.optJSONObject("chat");
            try {
                if (chat != null) SyncHelper.writeSummary(c, state.put("chat", chat.put("state", "running").put("status", status)));
            } catch (IOException | JSONException ignored) {
            }
        }
        AlarmScheduler.scheduleAll(c);
    }

    /** Syncs now, and follows a chat the secretary is still working on with soon syncs. */
    public static void pollServer(Context c) {
        if (!SyncHelper.runSync(c)) return;
        JSONObject chat = SyncHelper.activeChat(c, SyncHelper.readState(c));
        if (chat != null && "running".equals(chat.optString("state"))) SyncHelper.scheduleSoonSync(c, true);
    }

    /** Asks the server to write a briefing edition now. */
    public static void generate(Context c, String token, String edition) throws IOException, JSONException {
        request(c, "POST", "/api/app/generate", new JSONObject().put("edition", edition), "Authorization", "Bearer " + token);
    }

    /** The checklist options the server sets in the state: "enabled", "routines", "due" (HH:MM). */
    public static JSONObject loadChecklist(Context c) {
        JSONObject checklist = SyncHelper.readState(c).optJSONObject("checklist");
        return checklist == null ? new JSONObject() : checklist;
    }

    /**
     * The day's checklist status: "off" (disabled), "empty" (no tasks), "done", "due" (tasks left
     * at or after the due time) or "open".
     */
    public static String dueStatus(JSONObject day, JSONObject checklist, long now) {
        if (!checklist.optBoolean("enabled", true)) return "off";
        DayChecklist job = Util.buildChecklist(day, checklist, now);
        if (job.total == 0) return "empty";
        if (job.isComplete()) return "done";
        String due = checklist.optString("due");
        if (!due.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) return "open";
        return !LocalDateTime.ofInstant(Instant.ofEpochMilli(now), ZoneId.systemDefault()).toLocalTime().isBefore(LocalTime.parse(due)) ? "due" : "open";
    }
}
