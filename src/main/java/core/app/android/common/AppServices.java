package core.app.android.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.renvaren.app.android.common.components.NavigationBar;

/**
 * Services the activity uses beside its screens: the bottom navigation bar, reminders and
 * downloads.
 */
public class AppServices
{
	private final NotificationScheduler notificationManager;

	public AppServices(Context context)
	{
		notificationManager = new NotificationScheduler(context);
	}

	public NavigationBar createNavigationBar(Activity activity)
	{
		return new NavigationBar(activity);
	}

	public NotificationScheduler getNotificationManager()
	{
		return notificationManager;
	}

	public void onDownloadComplete(String downloadUri)
	{
		Log.i("Download", "Download complete: " + downloadUri);
	}
}
