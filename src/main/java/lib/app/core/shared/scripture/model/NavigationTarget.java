/*
 * Setter-filled holder that counts as valid only once both book and chapter are set; the verse is
 * not part of that check.
 */
package lib.app.core.shared.scripture.model;

import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.Chapter;

/**
 * The book, chapter and verse a pager page stands for.
 */
public class NavigationTarget
{
	private Book book;
	private Chapter chapter;
	/**
	 * Starts as an empty string, so getVerse returns "" and not null until a verse is set.
	 */
	private String verse = "";

	public boolean isValid()
	{
		return book != null && chapter != null;
	}

	public Book getBook()
	{
		return book;
	}

	public void setBook(Book book)
	{
		this.book = book;
	}

	public Chapter getChapter()
	{
		return chapter;
	}

	public void setChapter(Chapter chapter)
	{
		this.chapter = chapter;
	}

	public String getVerse()
	{
		return verse;
	}

	public void setVerse(String verse)
	{
		this.verse = verse;
	}
}
