package core.app.android.common;

import android.content.Context;

/**
 * Schedules the reminders the settings ask for (verse of the day, daily reminder).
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
	}
}
