/*
 * Holds a collection's books in configuration order, along with its features, glossary index and
 * the book in view. Its pages form one sequence through all the books, each book taking
 * getPageCount pages, so getPageOffset and getBookForPage convert between a book and a page number
 * in that sequence.
 */
package core.app.lib.engine.scripture.model;

import core.app.lib.engine.common.config.FeatureSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection of books (one translation or one song collection). With swiping between books,
 * its pages run through every book in order.
 */
public class BookCollection
{
	private final String id;
	private String name = "";
	private boolean rightToLeft = false;
	private final List<Book> books = new ArrayList<>();
	private final FeatureSet features = new FeatureSet();
	private final CollectionIndex index = new CollectionIndex();
	private Book currentBook = null;

	public BookCollection(String id)
	{
		this.id = id;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isRightToLeft()
	{
		return rightToLeft;
	}

	public void setRightToLeft(boolean rightToLeft)
	{
		this.rightToLeft = rightToLeft;
	}

	public FeatureSet getFeatures()
	{
		return features;
	}

	public List<Book> getBooks()
	{
		return books;
	}

	public void addBook(Book book)
	{
		books.add(book);
	}

	public Book getBook(String bookId)
	{
		for (Book book : books) {
			if (book.getId().equals(bookId)) {
				return book;
			}
		}
		return null;
	}

	public boolean hasBook(String bookId)
	{
		return getBook(bookId) != null;
	}

	public Book getFirstBook()
	{
		return books.isEmpty() ? null : books.get(0);
	}

	/**
	 * The first deuterocanonical book, or null.
	 */
	public Book getFirstExtraBook()
	{
		for (Book book : books) {
			// Books are checked in configuration order, so this gives the first extra book as
			// listed, not by any canonical order.
			if (BookIds.isExtraBook(book.getId())) {
				return book;
			}
		}
		return null;
	}

	public CollectionIndex getIndex()
	{
		return index;
	}

	public Book getCurrentBook()
	{
		return currentBook;
	}

	public void setCurrentBook(Book book)
	{
		currentBook = book;
	}

	public int getPageCount()
	{
		int count = 0;
		for (Book book : books) {
			count += book.getPageCount();
		}
		return count;
	}

	/**
	 * The number of pages before the book's first page.
	 */
	public int getPageOffset(Book book)
	{
		// Sums the pages of the books before this one; a book that is not in the list gives the
		// total pages of all books.
		int offset = 0;
		for (Book other : books) {
			if (other == book) {
				break;
			}
			offset += other.getPageCount();
		}
		return offset;
	}

	public Book getBookForPage(int page)
	{
		// Subtracts each book's pages until the page falls inside one: with books of 3 and 4
		// pages, page 5 becomes 5-3=2, which lies inside the second book. A negative page and a
		// page past the end both give null.
		for (Book book : books) {
			if (page < book.getPageCount()) {
				return page >= 0 ? book : null;
			}
			page -= book.getPageCount();
		}
		return null;
	}

	public String formatChapterNumber(Book book, String number)
	{
		return number;
	}
}
