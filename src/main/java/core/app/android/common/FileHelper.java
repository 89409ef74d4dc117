package core.app.android.common;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper
{
	private final Context context;

	public FileHelper(Context context)
	{
		this.context = context;
	}

	/**
	 * Copies a picked file into the cache folder and gives its path; null when it cannot be read.
	 */
	public String copyToTemp(Uri uri)
	{
		// The name carries the time in milliseconds, so copies made at different times do not
		// overwrite each other.
		File file = new File(context.getCacheDir(), "picked-" + System.currentTimeMillis());
		try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			// The loop stops at end of stream (-1) and also on a read that returns 0.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return file.getAbsolutePath();
		} catch (IOException | NullPointerException e) {
			return null;
		}
	}

	/**
	 * Copies the file into the cache folder under the name given and gives the copy's content URI
	 * from the app's FileProvider, for sending to another app.
	 */
	public Uri shareCopy(String path, String name)
	{
		// A fixed name, so sharing again overwrites the earlier copy.
		File file = new File(context.getCacheDir(), name);
		try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The authority is the package name plus ".fileprovider". The manifest's provider must use
		// that authority and cover the cache folder.
		return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
	}
}
