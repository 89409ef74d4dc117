package core.app.lib.engine.scripture.model;

/**
 * A place in the text: collection (optional), book, chapter (0 for the introduction) and verse
 * (optional, such as "16" or "16-18"). As text it reads "C01.JHN.3.16", or "JHN.3.16" without a
 * collection.
 */
public class Reference
{
	private String collectionId = "";
	private String bookId = "";
	private int chapterNumber = 0;
	private String verses = "";

	public Reference(String collectionId, String bookId, int chapterNumber, String verses)
	{
		this.collectionId = collectionId != null ? collectionId : "";
		this.bookId = bookId != null ? bookId : "";
		this.chapterNumber = chapterNumber;
		this.verses = verses != null ? verses : "";
	}

	public Reference(String reference)
	{
		// "C01.JHN.3.16" gives collection C01, book JHN, chapter 3, verses "16"; in "JHN.3.16" the
		// second part is a number, so there is no collection.
		String[] parts = reference.trim().split("\\.");
		int i = 0;
		// A non-numeric second part always means a collection: "C01.JHN" is collection C01 with
		// book JHN and chapter 0.
		if (parts.length > 1 && !isNumber(parts[1])) {
			collectionId = parts[i++];
		}
		bookId = parts[i++];
		if (i < parts.length && isNumber(parts[i])) {
			chapterNumber = Integer.parseInt(parts[i++]);
		}
		if (i < parts.length) {
			// Any parts after the verses are ignored.
			verses = parts[i];
		}
	}

	private static boolean isNumber(String text)
	{
		return text.matches("\\d+");
	}

	public String getCollectionId()
	{
		return collectionId;
	}

	public boolean hasCollection()
	{
		return collectionId.length() > 0;
	}

	public String getBookId()
	{
		return bookId;
	}

	public void setBookId(String bookId)
	{
		this.bookId = bookId;
	}

	public boolean hasBook()
	{
		return bookId.length() > 0;
	}

	public int getChapterNumber()
	{
		return chapterNumber;
	}

	public String getVerses()
	{
		return verses;
	}

	public boolean hasVerse()
	{
		return getVerseNumber() > 0;
	}

	/**
	 * The first verse of the range, or 0 when there is none.
	 */
	public int getVerseNumber()
	{
		// "16-18" gives 16; an empty or non-numeric start such as "a" gives 0.
		String digits = verses.replaceAll("^(\\d*).*$", "$1");
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}

	public String getDisplayText()
	{
		return bookId + " " + chapterNumber + (verses.isEmpty() ? "" : ":" + verses);
	}

	@Override
	public String toString()
	{
		// Gives the dotted form the string constructor reads back.
		return (hasCollection() ? collectionId + "." : "") + bookId + "." + chapterNumber
				+ (verses.isEmpty() ? "" : "." + verses);
	}
}
