package core.app.lib.engine.common.config.themes;

import java.util.ArrayList;

/**
 * The colour themes from the configuration, in its order.
 */
public class ColorThemeList extends ArrayList<ColorTheme>
{
	public boolean hasTheme(String name)
	{
		return findTheme(name) != null;
	}

	/**
	 * The theme of this name, or null.
	 */
	public ColorTheme findTheme(String name)
	{
		for (ColorTheme theme : this) {
			// The match is exact and case-sensitive. With duplicate names the first theme wins,
			// and a null name matches none.
			if (theme.getName().equals(name)) {
				return theme;
			}
		}
		return null;
	}
}
