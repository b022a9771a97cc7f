/*
 * Exercises syncing with the server end to end. link() stores the server origin and a token so
 * that SyncHelper.runSync can fetch the state. The tests then check the outcome through
 * state.json, the alarms set for reminders and for the day rollover, the notifications shown, and
 * the jobs left pending. alarmFor reads Robolectric's shadow AlarmManager and matches each alarm
 * by the action of its saved intent. Broadcasts and jobs do their work on other threads, so those
 * tests poll with waitFor instead of asserting at once.
 */
package me.love765.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.Constructor;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.ServerApi;
import unnamed.SyncHelper;

/** Sync of the server's state, reminders, and the background broadcasts. */
public class SyncTest extends AppTestBase {
    /**
     * Links the app by storing the stand's origin, registering token "tok" with the device id the
     * server reports back, and storing that token. runSync returns false until this has run.
     */
    void link() {
        ServerApi.storeServer(app, stand.origin);
        stand.tokens.put("tok", "aabbccddeeff0011");
        ServerApi.storeToken(app, "tok");
    }

    ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent carries the action. Reminder alarms
     * use the reminder key as their action, so alarmFor("r1") finds reminder r1. The null it
     * returns when nothing matches is how the tests assert that an alarm was cancelled.
     */
    ShadowAlarmManager.ScheduledAlarm alarmFor(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        return null;
    }

    /**
     * starts is sent in seconds with a fraction, so 1700000000000 ms becomes 1.7e9. The subject,
     * time and location reappear as the notification's title and text.
     */
    JSONObject reminder(String key, long startsMs) throws Exception {
        return new JSONObject().put("key", key).put("starts", startsMs / 1000.0).put("subject", "Dentist " + key)
                .put("time", "10:00").put("location", "Room 2");
    }

    @Test
    public void syncStoresTheStateSchedulesRemindersAndRedraws() throws Exception {
        // With no server or token stored, sync fails.
        assertFalse(SyncHelper.runSync(app));
        link();
        // Rounds now down to whole seconds before adding two days, so the value survives the
        // seconds round trip in reminder() exactly and can be compared with equals.
        long starts = (System.currentTimeMillis() / 1000 + 2 * 86400) * 1000;
        stand.give(new JSONObject().put("reminders", new JSONArray().put(reminder("r1", starts)))
                .put("settings", new JSONObject().put("lead", 15).put("events", true)).put("timezone", "Pacific/Kiritimati"));
        assertTrue(SyncHelper.runSync(app));
        JSONObject state = SyncHelper.readState(app);
        assertEquals("aabbccddeeff0011", state.getString("device"));
        // A lead of 15 means the alarm fires 15 * 60000 = 900000 ms before the start.
        assertEquals(starts - 15 * 60000, alarmFor("r1").triggerAtTime);
        ZoneId server = ZoneId.of("Pacific/Kiritimati");
        // The day alarm follows the server's timezone, not the device's: it is set for the next
        // midnight in Pacific/Kiritimati.
        long midnight = LocalDate.now(server).plusDays(1).atStartOfDay(server).toInstant().toEpochMilli();
        assertEquals(midnight, alarmFor(AlarmScheduler.DAY).triggerAtTime);

        // A failed fetch keeps what is stored.
        stand.give(new JSONObject().put("failures", new JSONObject().put("/api/app/state", 500)));
        // A 500 on the state endpoint makes runSync return false and leaves the stored state byte
        // for byte as it was.
        assertFalse(SyncHelper.runSync(app));
        assertEquals(state.toString(), SyncHelper.readState(app).toString());
        // Resets the failure map and clears the timezone given above.
        stand.give(new JSONObject().put("failures", new JSONObject()).put("timezone", ""));
    }

    @Test
    public void remindersKeepOneAlarmPerUpcomingKey() throws Exception {
        long now = System.currentTimeMillis();
        JSONObject settings = new JSONObject().put("lead", 15);
        // Each reminder covers one case: soon falls inside the lead, past has already started,
        // fired is marked as fired, later is an hour away, and one has an empty key. Only soon and
        // later get alarms.
        JSONArray list = new JSONArray().put(reminder("soon", now + 5 * 60000)).put(reminder("past", now - 60000))
                .put(reminder("fired", now + 3600000)).put(reminder("later", now + 3600000)).put(reminder("", now + 3600000));
        // Listing "fired" in the reminders preferences makes scheduling skip it.
        app.getSharedPreferences("reminders", 0).edit().putStringSet("fired", java.util.Set.of("fired")).apply();
        Reminders.scheduleReminders(app, new JSONObject().put("reminders", list).put("settings", settings));
        assertEquals(2, alarms().getScheduledAlarms().size());
        long soon = alarmFor("soon").triggerAtTime;
        // soon starts in 5 minutes but has a 15-minute lead, so its trigger would be in the past;
        // it is set near now instead, within a minute.
        assertTrue(soon >= now && soon <= now + 60000);
        // now + 60 min − 15 min lead = now + 45 min, checked to within a second.
        assertEquals(now + 45 * 60000, alarmFor("later").triggerAtTime, 1000);

        // A key no longer sent is cancelled, and with events off none is kept.
        Reminders.scheduleReminders(app, new JSONObject().put("reminders", new JSONArray().put(reminder("later", now + 3600000)))
                .put("settings", settings));
        // soon is missing from the new list, so its alarm is cancelled.
        assertNull(alarmFor("soon"));
        assertNotNull(alarmFor("later"));
        // With events false, every alarm goes, including the one for a key that is still sent.
        Reminders.scheduleReminders(app, new JSONObject().put("reminders", new JSONArray().put(reminder("later", now + 3600000)))
                .put("settings", new JSONObject().put("events", false)));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void firedReminderNotifiesOnceAndOpensTheDay() throws Exception {
        // Only the server is stored here. The tap target is built from its origin.
        ServerApi.storeServer(app, stand.origin);
        long now = System.currentTimeMillis();
        // Empty settings still give the hour-away reminder an alarm.
        Reminders.scheduleReminders(app, new JSONObject().put("reminders", new JSONArray().put(reminder("r", now + 3600000)))
                .put("settings", new JSONObject()));
        Intent fired = shadowOf(alarmFor("r").operation).getSavedIntent();
        // Fires the reminder by resending the alarm's own intent, then idles the main looper so
        // the receiver runs.
        app.sendBroadcast(fired);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("Dentist r", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("At 10:00, Room 2", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("reminders").getImportance());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Launcher.class.getName(), tap.getComponent().getClassName());
        // Tapping opens Launcher on the day view of the schedule page on the stored server.
        assertEquals(stand.origin + "/schedule?view=day", tap.getDataString());

        // After the notification is cleared, the same broadcast shows nothing again, so each key
        // notifies only once.
        manager.cancelAll();
        app.sendBroadcast(fired);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    /**
     * Builds JobParameters through the first public constructor. The first int parameter gets
     * jobId, later ints get 0, booleans get false, and every other parameter is left null. The
     * jobId field is then set directly, in case the first int was not the id. UpdateTest uses this
     * too.
     */
    static JobParameters params(int jobId) throws Exception {
        Constructor<?> constructor = JobParameters.class.getConstructors()[0];
        Object[] args = new Object[constructor.getParameterCount()];
        Class<?>[] types = constructor.getParameterTypes();
        boolean idSet = false;
        for (int i = 0; i < args.length; i++) {
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (types[i] == boolean.class) args[i] = false;
        }
        JobParameters params = (JobParameters) constructor.newInstance(args);
        org.robolectric.util.ReflectionHelpers.setField(params, "jobId", jobId);
        return params;
    }

    @Test
    public void syncJobRunsOnItsThreadAndFollowsARunningChat() throws Exception {
        link();
        // A soon sync with the flag set takes the first retry delay as its minimum latency.
        SyncHelper.scheduleSoonSync(app, true);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(SyncHelper.RETRY_DELAYS_MS[0], jobs.getPendingJob(SyncHelper.SOON_JOB).getMinLatencyMillis());
        // A running chat is made current on the stand. After the job syncs, the stored state
        // carries it under "chat".
        stand.chats.put("c1", new JSONObject().put("id", "c1").put("state", "running").put("updated", 1));
        stand.currentChat = "c1";
        SyncJob job = Robolectric.setupService(SyncJob.class);
        assertEquals(SyncHelper.SOON_JOB, params(SyncHelper.SOON_JOB).getJobId());
        // onStartJob returns true, so the work goes on elsewhere, and the test polls until the job
        // reports finished.
        assertTrue(job.onStartJob(params(SyncHelper.SOON_JOB)));
        waitFor(() -> shadowOf(job).getIsJobFinished());
        assertEquals("c1", SyncHelper.readState(app).getJSONObject("chat").getString("id"));
        // With the chat still running, the job queues another soon sync at the next entry of
        // RETRY_DELAYS_MS.
        assertEquals(SyncHelper.RETRY_DELAYS_MS[1], jobs.getPendingJob(SyncHelper.SOON_JOB).getMinLatencyMillis());
        stand.currentChat = null;
    }

    @Test
    public void screensSyncWhenLinked() throws Exception {
        link();
        // Opening Launcher while linked syncs in the background and schedules the periodic job.
        Robolectric.buildActivity(Launcher.class).setup();
        waitFor(() -> SyncHelper.readState(app).has("device"));
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(SyncHelper.PERIODIC_JOB));

        // Deleting state.json means has("device") can only come true again through a sync run by
        // WebActivity's pause or stop.
        app.deleteFile("state.json");
        Robolectric.buildActivity(WebActivity.class, new Intent().setData(Uri.parse(stand.origin + "/app")))
                .setup().pause().stop();
        waitFor(() -> SyncHelper.readState(app).has("device"));
    }

    @Test
    public void dayBroadcastRedrawsAndSchedulesASync() throws Exception {
        // The day broadcast re-arms the day alarm. Unlinked, no job 6 is queued, and the sleep
        // gives background work time to queue one if it were going to.
        app.sendBroadcast(new Intent(AlarmScheduler.DAY).setClass(app, AlarmScheduler.class));
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        waitFor(() -> alarmFor(AlarmScheduler.DAY) != null);
        Thread.sleep(200);
        assertNull(jobs.getPendingJob(6));
        // Once linked, the same broadcast queues job 6, served by SyncJob.
        link();
        app.sendBroadcast(new Intent(AlarmScheduler.DAY).setClass(app, AlarmScheduler.class));
        waitFor(() -> jobs.getPendingJob(6) != null);
        assertEquals(SyncJob.class.getName(), jobs.getPendingJob(6).getService().getClassName());
    }

    /**
     * Reads briefings.editions.<key>.state from the stored state, or null when any level is
     * missing.
     */
    String edition(String key) {
        JSONObject editions = SyncHelper.readState(app).optJSONObject("briefings");
        editions = editions == null ? null : editions.optJSONObject("editions");
        return editions == null || editions.optJSONObject(key) == null ? null : editions.optJSONObject(key).optString("state");
    }

    @Test
    public void generateBroadcastAsksForTheEditionThenSyncs() throws Exception {
        link();
        // The stand reports edition gm as missing. The GENERATE broadcast records gm as the last
        // entry in stand.generated, and the stored state later reads ready.
        stand.give(new JSONObject().put("briefings", new JSONObject().put("editions", new JSONObject()
                .put("gm", new JSONObject().put("state", "missing").put("sections", new JSONArray())))));
        app.sendBroadcast(new Intent(AlarmScheduler.GENERATE).setClass(app, AlarmScheduler.class).putExtra("edition", "gm"));
        waitFor(() -> "ready".equals(edition("gm")));
        assertEquals("gm", stand.generated.getString(stand.generated.length() - 1));

        // The stand lists no ge edition, and its stored state ends up failed.
        app.sendBroadcast(new Intent(AlarmScheduler.GENERATE).setClass(app, AlarmScheduler.class).putExtra("edition", "ge"));
        waitFor(() -> "failed".equals(edition("ge")));

        app.deleteFile("state.json");
        // The SYNC broadcast on its own writes state.json again.
        app.sendBroadcast(new Intent(AlarmScheduler.SYNC).setClass(app, AlarmScheduler.class));
        waitFor(() -> SyncHelper.readState(app).has("device"));
    }

    @Test
    public void activeChatAndCurrentDayFollowTheStateAndTheServerClock() throws Exception {
        JSONObject chat = new JSONObject().put("id", "c9").put("updated", 1000);
        JSONObject state = new JSONObject().put("chat", chat);
        // activeChat keeps the chat unless a departure for its id comes later than updated. The
        // numbers fit updated in seconds against departures in milliseconds: 1000 s is 1000000 ms,
        // so 999000 keeps the chat and 1000001 drops it.
        assertEquals(chat, SyncHelper.activeChat(app, state));
        SyncHelper.putJsonEntry(app, "departures", "c9", 999000);
        assertEquals(chat, SyncHelper.activeChat(app, state));
        SyncHelper.putJsonEntry(app, "departures", "c9", 1000001);
        assertNull(SyncHelper.activeChat(app, state));
        // A chat with an empty id counts as no chat.
        assertNull(SyncHelper.activeChat(app, new JSONObject().put("chat", new JSONObject().put("id", ""))));

        // 23:30 UTC is already the next day in Tokyo.
        Clock clock = Clock.fixed(Instant.parse("2026-03-01T23:30:00Z"), ZoneId.of("Asia/Tokyo"));
        JSONObject days = new JSONObject().put("schedule", new JSONObject().put("days", new JSONArray()
                .put(new JSONObject().put("date", "2026-03-01")).put(new JSONObject().put("date", "2026-03-02"))));
        // On the Tokyo clock the fixed instant is 08:30 the next morning, so currentDay picks the
        // second entry.
        assertEquals("2026-03-02", SyncHelper.currentDay(days, clock).getString("date"));
        SyncHelper.writeSummary(app, new JSONObject().put("timezone", "Asia/Tokyo"));
        // serverClock takes its zone from the timezone in the stored summary.
        assertEquals(ZoneId.of("Asia/Tokyo"), SyncHelper.serverClock(app).getZone());
        // A state with no schedule gives no current day.
        assertNull(SyncHelper.currentDay(new JSONObject(), clock));
    }
}
