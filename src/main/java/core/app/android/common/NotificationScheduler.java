package core.app.android.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import app.common.lib.android.resources.ResourceApplication;
import core.app.lib.engine.common.config.FeatureSet;
import org.renvaren.app.android.scripture.ReminderReceiver;

import java.util.Calendar;

/**
 * Schedules the reminders the settings ask for (verse of the day, daily reminder): each is an
 * alarm that goes off daily at its time ("HH:mm", 08:00 when unreadable) and that ReminderReceiver
 * turns into a notification. A reminder turned off has its alarm cancelled.
 */
public class NotificationScheduler
{
	private final Context context;

	public NotificationScheduler(Context context)
	{
		this.context = context;
	}

	public void reschedule()
	{
		FeatureSet features = ((ResourceApplication) context.getApplicationContext()).getAppConfig().getFeatures();
		schedule("verse-of-the-day", features);
		schedule("daily-reminder", features);
	}

	private void schedule(String reminder, FeatureSet features)
	{
		AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, ReminderReceiver.class).setAction(reminder);
		// Both reminders use request code 0, so their PendingIntents differ only by action; Intent
		// equality compares the action, so each reminder has its own alarm and cancel() finds it.
		PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		if (features.getBoolean(reminder)) {
			// The first alarm is the next occurrence of the set time, then every day; inexact
			// repeating lets the system shift delivery.
			alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, nextTime(features.getString(reminder + "-time")),
					AlarmManager.INTERVAL_DAY, operation);
		} else {
			alarms.cancel(operation);
		}
	}

	/**
	 * The next moment, today or tomorrow, at the time of day.
	 */
	private static long nextTime(String time)
	{
		Calendar at = Calendar.getInstance();
		// A missing time setting reads as "", which fails to parse and falls back to 08:00; "7"
		// alone means 07:00.
		String[] parts = time.split(":");
		try {
			at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0].trim()));
			at.set(Calendar.MINUTE, parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0);
		} catch (NumberFormatException e) {
			at.set(Calendar.HOUR_OF_DAY, 8);
			at.set(Calendar.MINUTE, 0);
		}
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		// A time already reached today moves to tomorrow, so the first alarm is never in the past:
		// at 09:30, "08:00" gives tomorrow 08:00.
		if (at.getTimeInMillis() <= System.currentTimeMillis()) {
			at.add(Calendar.DAY_OF_MONTH, 1);
		}
		return at.getTimeInMillis();
	}
}
