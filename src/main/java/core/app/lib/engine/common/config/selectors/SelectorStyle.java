package core.app.lib.engine.common.config.selectors;

/**
 * How a title bar selector looks: its text colour and size.
 */
public class SelectorStyle
{
	private final String color;
	private final int textSize;

	public SelectorStyle(String color, int textSize)
	{
		this.color = color;
		// From the leading digits of the font-size style, and 18 when that is unset.
		this.textSize = textSize;
	}

	public String getColor()
	{
		return color;
	}

	public int getTextSize()
	{
		return textSize;
	}
}
