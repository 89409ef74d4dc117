package core.app.lib.engine.common.config.themes;

/**
 * A colour theme the reader can choose: its name and its background and text colours.
 */
public class ColorTheme
{
	private final String name;
	/**
	 * Kept as text, such as "#FFFFFF". Through AppConfig these are put into the page CSS as they
	 * are.
	 */
	private final String backgroundColor;
	private final String textColor;

	public ColorTheme(String name, String backgroundColor, String textColor)
	{
		this.name = name;
		this.backgroundColor = backgroundColor;
		this.textColor = textColor;
	}

	public String getName()
	{
		return name;
	}

	public String getBackgroundColor()
	{
		return backgroundColor;
	}

	public String getTextColor()
	{
		return textColor;
	}
}
