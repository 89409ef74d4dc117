package core.app.lib.engine.scripture.text;

/**
 * A link tapped in a page: its kind ("F" footnote, "X" cross reference, "W" glossary word, "R"
 * reference, "I" image) and its target.
 */
public class TextLink
{
	private final String type;
	private final String target;

	public TextLink(String type, String target)
	{
		this.type = type;
		this.target = target;
	}

	/**
	 * Reads a link address such as "X:2"; null when it has no kind.
	 */
	public static TextLink parse(String url)
	{
		// The split is at the first colon: "X:2" gives type X and target "2"; no colon, or a colon
		// first as in ":2", gives null.
		int colon = url.indexOf(':');
		return colon > 0 ? new TextLink(url.substring(0, colon), url.substring(colon + 1)) : null;
	}

	public String getType()
	{
		return type;
	}

	public String getTarget()
	{
		return target;
	}
}
