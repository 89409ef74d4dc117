package core.app.lib.engine.scripture.model;

/**
 * A chapter in a list of chapters (or a song in a song list).
 */
public class ChapterItem
{
	private final int chapterNumber;
	private final String title;

	/**
	 * Both values are kept as given; nothing checks the number or the title.
	 */
	public ChapterItem(int chapterNumber, String title)
	{
		this.chapterNumber = chapterNumber;
		this.title = title;
	}

	public int getChapterNumber()
	{
		return chapterNumber;
	}

	public String getTitle()
	{
		return title;
	}
}
