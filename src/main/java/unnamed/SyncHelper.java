/*
 * Keeps the phone's copy of the server's state in files/state.json (read and written under
 * fileLock) and runs the syncs that refresh it. The "sync" preferences hold "departures" (a JSON
 * object of chat id to the time the user left that chat) and "soon" (the next step of
 * RETRY_DELAYS_MS for the one-off sync that follows a sent message). Job ids: 2 the periodic
 * SyncJob, 3 the soon sync; Launcher and ActivityTask use 1, 4, 6 and 8. "notified" keeps the chat
 * change whose reply was last shown as notification CHAT_NOTIFICATION. When the secretary's avatar
 * is "custom", a sync also fetches its image (/api/app/portrait) into files/portrait.png, where
 * AskActivity and the widgets read it.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import me.love765.goodmorning.AlarmScheduler;
import me.love765.goodmorning.Launcher;
import me.love765.goodmorning.R;
import me.love765.goodmorning.Reminders;
import me.love765.goodmorning.SyncJob;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SyncHelper {
    public static final Object fileLock = new Object();
    public static final long[] RETRY_DELAYS_MS = {5000L, 15000L, 30000L, 60000L, 120000L};
    public static final int PERIODIC_JOB = 2, SOON_JOB = 3, CHAT_NOTIFICATION = 0;

    public static File stateFile(Context c) {
        return new File(c.getFilesDir(), "state.json");
    }

    /** The stored state, or an empty object when there is none or it cannot be read. */
    public static JSONObject readState(Context c) {
        synchronized (fileLock) {
            try {
                return new JSONObject(new String(Files.readAllBytes(stateFile(c).toPath()), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                return new JSONObject();
            }
        }
    }

    public static void writeSummary(Context c, JSONObject state) throws IOException {
        synchronized (fileLock) {
            writeFile(stateFile(c), state.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Replaces the file's contents in one step, through a temporary file beside it. */
    public static void writeFile(File file, byte[] data) throws IOException {
        File temp = new File(file.getPath() + ".tmp");
        Files.write(temp.toPath(), data);
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Fetches the state with the device token and stores it, schedules its reminders and redraws
     * the widgets. Without a token, or on any failure, it returns false and the stored state stays.
     */
    public static boolean runSync(Context c) {
        if (ServerApi.linkToken(c) == null) return false;
        JSONObject state;
        try {
            state = ServerApi.request(c, "GET", "/api/app/state", null);
            writeSummary(c, state);
        } catch (IOException | JSONException e) {
            return false;
        }
        fetchPortrait(c, state);
        Reminders.scheduleReminders(c, state);
        AlarmScheduler.scheduleAll(c);
        notifyWaiting(c, state);
        return true;
    }

    /** Stores the custom portrait when the state's avatar is "custom"; on failure the stored one stays. */
    public static void fetchPortrait(Context c, JSONObject state) {
        JSONObject secretary = state.optJSONObject("secretary");
        if (secretary == null || !"custom".equals(secretary.optString("avatar"))) return;
        try {
            writeFile(new File(c.getFilesDir(), "portrait.png"),
                    ServerApi.exchange(c, ServerApi.serverUrl(c), "GET", "/api/app/portrait", null, "Accept", "image/*"));
        } catch (IOException ignored) {
        }
    }

    /**
     * Shows the secretary's reply with a reply action when the active chat waits on the user,
     * once for each change of that chat ("notified" in the "sync" preferences).
     */
    public static void notifyWaiting(Context c, JSONObject state) {
        JSONObject chat = activeChat(c, state);
        if (chat == null || !"waiting".equals(chat.optString("state"))) return;
        String seen = chat.optString("id") + "@" + chat.optString("updated");
        SharedPreferences prefs = c.getSharedPreferences("sync", Context.MODE_PRIVATE);
        NotificationManager notifications = c.getSystemService(NotificationManager.class);
        if (seen.equals(prefs.getString("notified", null)) || !notifications.areNotificationsEnabled()) return;
        prefs.edit().putString("notified", seen).apply();
        Context local = ServerApi.localizedContext(c);
        notifications.createNotificationChannel(new NotificationChannel("chat",
                local.getString(R.string.channel_chat), NotificationManager.IMPORTANCE_HIGH));
        String name = ServerApi.secretaryName(local, state.optJSONObject("secretary"));
        PendingIntent reply = PendingIntent.getBroadcast(c, CHAT_NOTIFICATION, new Intent(c, AlarmScheduler.class)
                        .setAction(AlarmScheduler.REPLY).putExtra("chat", chat.optString("id"))
                        .putExtra("notification", CHAT_NOTIFICATION),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notifications.notify(CHAT_NOTIFICATION, new Notification.Builder(local, "chat")
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(name).setContentText(chat.optString("reply"))
                .setStyle(new Notification.BigTextStyle().bigText(chat.optString("reply")))
                .setContentIntent(buildContentIntent(CHAT_NOTIFICATION, c, "/chat?id=" + chat.optString("id")))
                .addAction(new Notification.Action.Builder(null, local.getString(R.string.chat_reply), reply)
                        .addRemoteInput(new RemoteInput.Builder("reply").setLabel(local.getString(R.string.chat_reply)).build())
                        .build())
                .setAutoCancel(true).build());
    }

    public static void scheduleSync(Context c) {
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(PERIODIC_JOB) != null) return;
        scheduler.schedule(new JobInfo.Builder(PERIODIC_JOB, new ComponentName(c, SyncJob.class))
                .setPeriodic(3600000L).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).build());
    }

    /**
     * Sets the one-off sync that follows a sent message: first starts again at the first delay,
     * otherwise the next delay is taken, and none is set once they are used up.
     */
    public static void scheduleSoonSync(Context c, boolean first) {
        SharedPreferences prefs = c.getSharedPreferences("sync", Context.MODE_PRIVATE);
        int step = first ? 0 : prefs.getInt("soon", 0);
        if (step >= RETRY_DELAYS_MS.length) return;
        prefs.edit().putInt("soon", step + 1).apply();
        c.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(SOON_JOB, new ComponentName(c, SyncJob.class))
                .setMinimumLatency(RETRY_DELAYS_MS[step]).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }

    /**
     * The state's chat, unless it has no id or the user left it (a departure) after its last
     * change ("updated", in seconds). A running chat stays: the secretary's answer to it is
     * still to come, even though a send records a departure.
     */
    public static JSONObject activeChat(Context c, JSONObject state) {
        JSONObject chat = state.optJSONObject("chat");
        if (chat == null || chat.optString("id").isEmpty()) return null;
        long left = departures(c).optLong(chat.optString("id"), 0L);
        return left > (long) (chat.optDouble("updated", 0) * 1000) && !"running".equals(chat.optString("state")) ? null : chat;
    }

    public static JSONObject departures(Context c) {
        try {
            return new JSONObject(c.getSharedPreferences("sync", Context.MODE_PRIVATE).getString("departures", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static void putJsonEntry(Context c, String name, String key, long value) {
        SharedPreferences prefs = c.getSharedPreferences("sync", Context.MODE_PRIVATE);
        synchronized (fileLock) {
            JSONObject entries;
            try {
                entries = new JSONObject(prefs.getString(name, "{}")).put(key, value);
            } catch (JSONException e) {
                return;
            }
            prefs.edit().putString(name, entries.toString()).apply();
        }
    }

    /** The server's time zone, from the state's "timezone", or the phone's. */
    public static Clock serverClock(Context c) {
        String zone = readState(c).optString("timezone");
        try {
            return zone.isEmpty() ? Clock.systemDefaultZone() : Clock.system(ZoneId.of(zone));
        } catch (RuntimeException e) {
            return Clock.systemDefaultZone();
        }
    }

    /** The schedule day whose "date" is today by the clock, or null. */
    public static JSONObject currentDay(JSONObject state, Clock clock) {
        JSONObject schedule = state.optJSONObject("schedule");
        JSONArray days = schedule == null ? null : schedule.optJSONArray("days");
        String today = LocalDate.now(clock).toString();
        for (int i = 0; days != null && i < days.length(); i++) {
            JSONObject day = days.optJSONObject(i);
            if (day != null && today.equals(day.optString("date"))) return day;
        }
        return null;
    }

    public static Set<String> getStringSetCopy(SharedPreferences prefs, String key) {
        return new HashSet<>(prefs.getStringSet(key, new HashSet<>()));
    }

    /** Opens <server><path> in the app through Launcher. */
    public static PendingIntent buildContentIntent(int code, Context c, String path) {
        return PendingIntent.getActivity(c, code, new Intent(c, Launcher.class)
                        .setData(Uri.parse(ServerApi.serverUrl(c) + path)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Marks a briefing edition working, failed or ready in the stored state and redraws. */
    public static void setEditionState(Context c, String edition, String value) {
        synchronized (fileLock) {
            try {
                JSONObject state = readState(c);
                JSONObject briefings = state.optJSONObject("briefings");
                if (briefings == null) state.put("briefings", briefings = new JSONObject());
                JSONObject editions = briefings.optJSONObject("editions");
                if (editions == null) briefings.put("editions", editions = new JSONObject());
                JSONObject entry = editions.optJSONObject(edition);
                if (entry == null) editions.put(edition, entry = new JSONObject());
                entry.put("state", value);
                writeSummary(c, state);
            } catch (IOException | JSONException ignored) {
            }
        }
        AlarmScheduler.scheduleAll(c);
    }
}
