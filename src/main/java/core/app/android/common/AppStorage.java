/*
 * Reads and writes the app's files. Assets and plain files are read as UTF-8 lines through
 * readLines. readAsset joins those lines back into text with a newline after each. Public folders
 * sit in external app storage and fall back to the private files folder when that storage is
 * unavailable. onConfigLoaded must come before initPaths, or initPaths leaves the library's folder
 * unset.
 */
package core.app.android.common;

import android.content.Context;
import android.util.Log;

import core.app.lib.engine.scripture.model.Library;
import lib.app.core.shared.base.TextFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's files: packaged assets, its private folder and its public folders.
 */
public class AppStorage
{
	private final Context context;
	/**
	 * Held from onConfigLoaded; initPaths does nothing while it is null.
	 */
	private Library project;

	public AppStorage(Context context)
	{
		this.context = context;
	}

	public String getPrivateFolder()
	{
		return context.getFilesDir().getAbsolutePath();
	}

	public String getPublicFolder(String name)
	{
		File folder = context.getExternalFilesDir(null);
		// getExternalFilesDir gives null when external storage is unavailable, so the name is then
		// put under the private folder.
		return new File(folder != null ? folder : context.getFilesDir(), name).getAbsolutePath();
	}

	public void onConfigLoaded(Library project)
	{
		this.project = project;
	}

	public void initPaths()
	{
		if (project != null) {
			// The library's folder becomes the private folder, not a public one.
			project.setFolderPath(getPrivateFolder());
		}
	}

	/**
	 * An asset's text; empty when it is missing or encoded (encoded assets are not read).
	 */
	public StringBuilder readAsset(String path, boolean encoded)
	{
		StringBuilder text = new StringBuilder();
		List<String> lines = readAssetLines(path, encoded);
		if (lines != null) {
			for (String line : lines) {
				// Every line, the last included, ends with a newline: the lines "a" and "b" give
				// "a\nb\n".
				text.append(line).append('\n');
			}
		}
		return text;
	}

	/**
	 * An asset's lines, or null when it is missing or encoded.
	 */
	public List<String> readAssetLines(String path, boolean encoded)
	{
		// Checked before opening anything, so an encoded asset is never read even if it exists.
		if (encoded) {
			Log.e("AppStorage", "Encoded asset not read: " + path);
			return null;
		}
		try (InputStream stream = context.getAssets().open(path)) {
			return readLines(stream);
		} catch (IOException e) {
			// A missing asset throws an IOException when opened, so it also gives null.
			return null;
		}
	}

	public List<String> readFileLines(String path)
	{
		try (InputStream stream = new FileInputStream(path)) {
			return readLines(stream);
		} catch (IOException e) {
			return null;
		}
	}

	public String readTextFile(String path)
	{
		StringBuilder text = TextFileUtils.readFile(path);
		// Gives an empty string when TextFileUtils returns null.
		return text != null ? text.toString() : "";
	}

	public boolean writeTextFile(String path, String text)
	{
		// Truncates and overwrites any existing file, writing UTF-8; the writer is closed before
		// true is returned.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			writer.write(text);
			return true;
		} catch (IOException e) {
			Log.e("AppStorage", "Could not write " + path);
			return false;
		}
	}

	private static List<String> readLines(InputStream stream) throws IOException
	{
		List<String> lines = new ArrayList<>();
		// The reader is not closed here; the caller's try-with-resources closes the stream.
		// readLine drops the line ends, whether "\n" or "\r\n".
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			lines.add(line);
		}
		return lines;
	}
}
