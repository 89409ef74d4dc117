package core.app.lib.engine.scripture.display;

import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Library;

/**
 * Builds the title of a place in a book, such as "John 3", for the navigation bar.
 */
public class TitleBuilder
{
	private final Library library;

	public TitleBuilder(Library library)
	{
		this.library = library;
	}

	/**
	 * The book's name (its short name when it has none) and the chapter text.
	 */
	public String buildTitle(BookCollection collection, Book book, String chapterText)
	{
		// A name of only spaces also falls back to the short name. A real name is used as stored,
		// without trimming.
		String name = book.getName().trim().isEmpty() ? book.getShortName() : book.getName();
		// The trim drops the space left by empty chapter text, so "John " becomes "John".
		return (name + " " + chapterText).trim();
	}
}
