package core.app.lib.android.base.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * File helpers that need Android.
 */
public final class FileUtils
{
	private FileUtils()
	{
	}

	/**
	 * The file path of a file:// uri, or the data column of a content:// uri; null when neither
	 * gives one.
	 */
	public static String getPathFromUri(Context context, Uri uri)
	{
		String scheme = uri.getScheme();
		if ("file".equals(scheme)) {
			return uri.getPath();
		}
		String path = null;
		if ("content".equals(scheme)) {
			String[] columns = { MediaStore.MediaColumns.DATA };
			// The cursor is closed however the block ends. query may return null, which is checked
			// below.
			try (Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null)) {
				if (cursor != null && cursor.moveToFirst()) {
					int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					// getColumnIndex gives -1 when the provider has no data column; the result is
					// then null.
					path = column >= 0 ? cursor.getString(column) : null;
				}
			}
		}
		return path;
	}
}
