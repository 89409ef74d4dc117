package core.app.lib.engine.common.config;

/**
 * The search last run: what was looked for, shown as the results' title.
 */
public class SearchInfo
{
	private final String text;

	public SearchInfo(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	public String getTitle()
	{
		// Wrapped in curly quotes: grace gives “grace”.
		return "\u201C" + text + "\u201D";
	}
}
