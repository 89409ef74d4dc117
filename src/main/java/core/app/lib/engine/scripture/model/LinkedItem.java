package core.app.lib.engine.scripture.model;

/**
 * An item a page links to and a popup shows: a footnote, a cross reference or a glossary entry,
 * by its number in its chapter (or its word).
 */
public class LinkedItem
{
	private final Chapter chapter;
	private final String type;
	private final String key;

	/**
	 * The key is the item's number in its chapter, or the word for a glossary entry.
	 */
	public LinkedItem(Chapter chapter, String type, String key)
	{
		this.chapter = chapter;
		this.type = type;
		this.key = key;
	}

	public Chapter getChapter()
	{
		return chapter;
	}

	public String getType()
	{
		return type;
	}

	public String getKey()
	{
		return key;
	}
}
