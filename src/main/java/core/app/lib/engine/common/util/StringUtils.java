package core.app.lib.engine.common.util;

public class StringUtils
{
	public static boolean isNotEmpty(String s)
	{
		return s != null && s.length() > 0;
	}

	public static boolean isEmpty(String s)
	{
		return !isNotEmpty(s);
	}

	public static boolean isBlank(String s)
	{
		// A string of only whitespace counts as blank.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s)
	{
		return !isBlank(s);
	}

	/**
	 * The first len characters of s (all of s when it is shorter).
	 */
	public static String left(String s, int len)
	{
		// A negative len gives "".
		return s.length() <= len ? s : s.substring(0, Math.max(0, len));
	}

	/**
	 * The part after the last '/' of a path or URI.
	 */
	public static String getFileName(String path)
	{
		// Without a '/', the whole path comes back, because lastIndexOf gives -1 and so 0.
		return path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
	}

	public static String escapeXml(String text)
	{
		// '&' is replaced first so that the entities added after it are not escaped again. Single
		// quotes are left as they are.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
