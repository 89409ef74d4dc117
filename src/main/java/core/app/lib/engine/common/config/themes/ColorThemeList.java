package core.app.lib.engine.common.config.themes;

import java.util.ArrayList;

/**
 * The colour themes from the configuration, in its order.
 */
public class ColorThemeList extends ArrayList<ColorTheme>
{
	public boolean hasTheme(String name)
	{
		for (ColorTheme theme : this) {
			if (theme.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
