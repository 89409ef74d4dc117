package core.app.lib.engine.scripture.model;

/**
 * A verse that matched a search, with its text.
 */
public class SearchResult
{
	private final Reference reference;
	private final String text;

	/**
	 * The reference and text are kept as given.
	 */
	public SearchResult(Reference reference, String text)
	{
		this.reference = reference;
		this.text = text;
	}

	public Reference getReference()
	{
		return reference;
	}

	public String getText()
	{
		return text;
	}
}
