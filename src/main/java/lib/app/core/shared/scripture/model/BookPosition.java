/*
 * Holds a collection, a book and a chapter, fixed in the constructor and read back through
 * getters. The fields are final, so pointing at a different chapter means building a new
 * BookPosition.
 */
package lib.app.core.shared.scripture.model;

import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;

public class BookPosition
{
	private final BookCollection bookCollection;
	private final Book book;
	private final Chapter chapter;

	public BookPosition(BookCollection bookCollection, Book book, Chapter chapter)
	{
		this.bookCollection = bookCollection;
		this.book = book;
		this.chapter = chapter;
	}

	public BookCollection getBookCollection()
	{
		return bookCollection;
	}

	public Book getBook()
	{
		return book;
	}

	public Chapter getChapter()
	{
		return chapter;
	}
}
