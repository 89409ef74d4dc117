package core.app.lib.engine.common.util;

public class StringUtils
{
	public static boolean isNotEmpty(String s)
	{
		return s != null && s.length() > 0;
	}
}
