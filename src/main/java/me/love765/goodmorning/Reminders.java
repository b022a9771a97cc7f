/*
 * Schedules one alarm per upcoming reminder from a synced JSON payload and shows a notification
 * when an alarm arrives. Both halves share the "reminders" preferences. "scheduled" lists keys
 * with live alarms so stale ones can be cancelled, and "fired" lists keys already shown so none is
 * scheduled or notified twice. reminderIntent builds every alarm, using the reminder key as its
 * action.
 */
package me.love765.goodmorning;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ServerApi;
import unnamed.SyncHelper;

public class Reminders extends BroadcastReceiver {
	/**
	 * Because extras are ignored when PendingIntents are matched, a call with null details still
	 * matches the scheduled one, which is how cancellation finds it.
	 */
	public static PendingIntent reminderIntent(Context context, String key, JSONObject reminder) {
		Intent it = new Intent(context, Reminders.class).setAction(key);
		if (null != reminder) {
			String subject = reminder.optString("subject");
			String time = reminder.optString("time"), address = reminder.optString("location");
			it.putExtra("subject", subject).putExtra("time", time).putExtra("location", address);
		}
		int requestCode = key.hashCode();
		PendingIntent result = PendingIntent.getBroadcast(
			/*                    context = */context,
			/*              requestCode   = */requestCode,
			/* intent = */it,
			/* flags = */PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
		);
		return result;
	}

	/**
	 * Does nothing unless both "reminders" and "settings" are present.
	 */
	public static void scheduleReminders(Context context, JSONObject data) {
		JSONArray   r_reminders = data.optJSONArray("reminders");
		JSONObject jsObj     = data.optJSONObject("settings");
		if (null != r_reminders && null != jsObj) {
			AlarmManager alarms   = context.getSystemService(AlarmManager.class);
			SharedPreferences prefs = context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
			Set<String> i_stored  = SyncHelper.getStringSetCopy(prefs, "scheduled"), notified = SyncHelper.getStringSetCopy(prefs, "fired");
			ArrayList<String>  keep    = new ArrayList<>();
			long now    = System.currentTimeMillis();
			// The lead time is in minutes and defaults to 15, which becomes 900000 ms.
			long remind = jsObj.optLong("lead", 15) * 60000L;

			// With "events" set to false no key is kept, so the loop below cancels every stored
			// alarm.
			boolean calendar = jsObj.optBoolean("events", true);
			if (calendar) {for (int i = 0; i < r_reminders.length(); i++) {
				JSONObject entry = r_reminders.optJSONObject(i);

				String key = entry.optString("key");
				// Start times arrive in seconds and are converted to milliseconds.
				long starts = (long)(entry.optDouble("starts") * 1000);
				// An entry with no key, a start that has passed, or a key that has already fired
				// is skipped, and its alarm is cancelled below if one was stored.
				if (key.isEmpty() || starts <= now || notified.contains(key)) {continue;}

				keep.add(key);
				PendingIntent it = reminderIntent(context, key, entry);
				// A start 10 minutes away with a 15-minute lead gives a trigger in the past, so it
				// is clamped to now and fires at once.
				long trigger = Math.max(starts - remind, now);
				// S 以降は正確なアラームに許可が要る
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarms.canScheduleExactAlarms()) {
					alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, it);
				} else {
					alarms.setExactAndAllowWhileIdle( AlarmManager.RTC_WAKEUP, trigger, it);
				}
			}} // if (calendar)

			// Alarms stored earlier whose keys were not kept this time are cancelled.
			for (String key : i_stored) {
				if (!keep.contains(key)) {
					PendingIntent it = reminderIntent(context, key, null);
					alarms.cancel(it);
				}
			}
			prefs.edit().putStringSet("scheduled", new HashSet<>(keep)).apply();
		} // if (null != r_reminders && null != jsObj)
	} // public static void scheduleReminders(Context context, JSONObject data)

	@Override public final void onReceive(Context context, Intent i_args) {

		final String key = i_args.getAction();
		SharedPreferences prefs = context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
		Set<String> notified = SyncHelper.getStringSetCopy(prefs, "fired");
		if (null == key || notified.contains(key)) {return;}
		// The key is recorded before anything is shown, so a repeat delivery is dropped even when
		// the notification is suppressed below.
		notified.add(key);
		// Past 200 entries, one element is removed: whichever the set's iterator yields first,
		// which is not necessarily the oldest.
		if (notified.size() > 200) {notified.remove(notified.iterator().next());}
		prefs.edit().putStringSet("fired", notified).apply();

		NotificationManager notifications = context.getSystemService(NotificationManager.class);
		if (!notifications.areNotificationsEnabled()) {return;}

		Context c_app = ServerApi.localizedContext(context);
		String channelId = "reminders", name = c_app.getString(R.string.channel_reminders);
		int importance = NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel channel  = new NotificationChannel(channelId, name, importance);
		// Creating a channel that already exists keeps its importance, so this can run on every
		// alarm.
		notifications.createNotificationChannel(channel);

		String subject = i_args.getStringExtra("subject"), time = i_args.getStringExtra("time");
		String i_place = i_args.getStringExtra("location");
		boolean placed = !(null == i_place || i_place.isEmpty());
		int id = (placed)? R.string.reminder_body_place: R.string.reminder_body;
		String body    = (placed)? c_app.getString(id, time, i_place): c_app.getString(id, time);
		// The key as tag with a fixed id gives each reminder its own notification, and the key's
		// hash keeps each content intent distinct.
		notifications.notify(key, 2, new Notification.Builder(c_app, "reminders").setSmallIcon(R.drawable.ic_notification).setContentTitle(subject).setContentText(body).setCategory("reminder").setContentIntent(SyncHelper.buildContentIntent(key.hashCode(), c_app, "/schedule?view=day")).setAutoCancel(true).build());
	} // public final void onReceive(Context context, Intent i_args)
}
