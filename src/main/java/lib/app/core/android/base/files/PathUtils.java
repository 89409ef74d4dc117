package lib.app.core.android.base.files;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;

public class PathUtils
{
	public static String combine(String folder, String name)
	{
		// A slash is added only when missing: "a/" and "a" both give "a/b".
		return folder.endsWith("/") ? folder + name : folder + "/" + name;
	}

	/**
	 * The asset path of a file kept in the given asset folder, or the name itself when the folder
	 * does not hold it; "" for a blank name.
	 */
	public static String getAssetPath(Context context, String name, String folder)
	{
		if (name == null || name.trim().isEmpty()) {
			return "";
		}
		try {
			String[] files = context.getAssets().list(folder);
			// The name must match exactly, case included.
			if (files != null && Arrays.asList(files).contains(name)) {
				return combine(folder, name);
			}
		} catch (IOException e) {
			// listed as not there
		}
		return name;
	}
}
