package core.app.lib.engine.scripture.model;

/**
 * A glossary entry of a collection's index: the word and what it means.
 */
public class IndexEntry
{
	private final String word;
	private final String text;

	/**
	 * CollectionIndex matches the word ignoring case; the text holds its meaning.
	 */
	public IndexEntry(String word, String text)
	{
		this.word = word;
		this.text = text;
	}

	public String getWord()
	{
		return word;
	}

	public String getText()
	{
		return text;
	}
}
