/*
 * Handles the activity's navigation bar, reminder scheduler and downloads. The constructor builds
 * one NotificationScheduler, which every caller shares. download queues a request with the system
 * DownloadManager. The file goes to the app's external music folder, under the name StringUtils
 * takes from the address. The returned id is what getDownloadProgress polls. onDownloadComplete
 * builds the same path again, and if the file is there it records address to path in the
 * "downloads" preferences. getDownloadedFile and getDownloads read from that store.
 */
package core.app.android.common;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import core.app.lib.engine.common.download.DownloadProgress;
import core.app.lib.engine.common.util.StringUtils;
import org.renvaren.app.android.common.components.NavigationBar;

import java.io.File;
import java.util.Map;

/**
 * Services the activity uses beside its screens: the bottom navigation bar, reminders and
 * downloads (saved in the app's music folder, recorded by web address).
 */
public class AppServices
{
	private final Context context;
	private final NotificationScheduler notificationManager;

	public AppServices(Context context)
	{
		this.context = context;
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

	public long download(String uri)
	{
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(uri));
		// The file name comes from the address itself, so two addresses ending in the same name
		// save to the same file.
		request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_MUSIC, StringUtils.getFileName(uri));
		return getDownloadManager().enqueue(request);
	}

	/**
	 * How far the download has got; null once it has ended.
	 */
	public DownloadProgress getDownloadProgress(long id)
	{
		try (Cursor cursor = getDownloadManager().query(new DownloadManager.Query().setFilterById(id))) {
			// A status that is neither successful nor failed (pending, running or paused) gives
			// progress. The same null is returned when no row matches the id.
			if (cursor.moveToFirst() && (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
					& (DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED)) == 0) {
				// The total is whatever DownloadManager reports, which can be unknown before the
				// server sends a size.
				return new DownloadProgress(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
						cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)));
			}
		}
		return null;
	}

	/**
	 * Records the file downloaded from the web address, when the download saved one.
	 */
	public void onDownloadComplete(String downloadUri)
	{
		Log.i("Download", "Download complete: " + downloadUri);
		// The path is built exactly as in download, so it finds the file only if that call saved
		// it there.
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), StringUtils.getFileName(downloadUri));
		if (file.exists()) {
			// Keyed by the full address, so a repeated download of the same address overwrites its
			// record.
			getDownloadRecords().edit().putString(downloadUri, file.getPath()).apply();
		}
	}

	public String getDownloadedFile(String uri)
	{
		// null when no download of this address has been recorded.
		return getDownloadRecords().getString(uri, null);
	}

	public Map<String, ?> getDownloads()
	{
		return getDownloadRecords().getAll();
	}

	private SharedPreferences getDownloadRecords()
	{
		// One private preferences file holds only the address-to-path records.
		return context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
	}

	private DownloadManager getDownloadManager()
	{
		return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}
}
