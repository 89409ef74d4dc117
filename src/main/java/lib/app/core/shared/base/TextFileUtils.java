package lib.app.core.shared.base;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class TextFileUtils
{
	/**
	 * Encoded assets end in ".enc"; this app reads only plain text and leaves them unread.
	 */
	public static boolean isEncoded(String path)
	{
		return path != null && path.endsWith(".enc");
	}

	/**
	 * The file's text, or null when it cannot be read.
	 */
	public static StringBuilder readFile(String path)
	{
		try {
			// The whole file is read into memory as UTF-8. A read failure gives null instead of
			// throwing.
			return new StringBuilder(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		} catch (IOException e) {
			return null;
		}
	}
}
