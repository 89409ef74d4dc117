/*
 * Thin wrappers over java.io.File that report failure as false or null rather than throwing;
 * writeLines stores lines as UTF-8.
 */
package core.app.lib.common.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils
{
	public static boolean exists(String path)
	{
		return path != null && new File(path).exists();
	}

	public static boolean delete(String path)
	{
		// False when missing or not removable; a folder must be empty.
		return new File(path).delete();
	}

	public static boolean createFolder(String path)
	{
		// Makes missing parents too; false if the folder already exists.
		return new File(path).mkdirs();
	}

	public static String getFolder(String path)
	{
		return new File(path).getParent();
	}

	/**
	 * The names of the files in a folder, or null when it cannot be listed.
	 */
	public static List<String> getFileNames(String folder)
	{
		String[] names = new File(folder).list();
		return names != null ? new ArrayList<>(Arrays.asList(names)) : null;
	}

	public static boolean writeLines(List<String> lines, String path)
	{
		// Overwrites any existing file; every line, the last too, ends with a newline.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(path), StandardCharsets.UTF_8)) {
			for (String line : lines) {
				writer.write(line);
				writer.write('\n');
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
