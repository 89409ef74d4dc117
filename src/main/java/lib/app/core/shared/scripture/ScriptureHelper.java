package lib.app.core.shared.scripture;

import core.app.android.common.AppStorage;
import core.app.lib.engine.common.util.StringUtils;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Library;
import lib.app.core.shared.base.TextFileUtils;
import lib.app.core.shared.scripture.check.CheckResult;
import lib.app.core.shared.scripture.html.ChapterHtmlBuilder;
import lib.app.core.shared.scripture.io.sfm.SfmProcessor;

import java.util.Arrays;
import java.util.List;

public class ScriptureHelper
{
	/**
	 * The configuration is the XML file at the asset root; "" when there is none.
	 */
	public static String findConfigFilename(List<String> files)
	{
		// The extension test ignores case, and when there are several XML files the first in list
		// order wins.
		for (String file : files) {
			if (file.toLowerCase().endsWith(".xml")) {
				return file;
			}
		}
		return "";
	}

	public static CheckResult validate(AppStorage storage, Library project)
	{
		// Only checks that collections and books exist. The first collection without books is the
		// one named.
		if (project.getBookCollections().isEmpty()) {
			return new CheckResult(false, "No book collections found");
		}
		for (BookCollection collection : project.getBookCollections()) {
			if (collection.getBooks().isEmpty()) {
				return new CheckResult(false, "No books found in collection '" + collection.getId() + "'");
			}
		}
		return new CheckResult(true, "");
	}

	/**
	 * Puts the configured layout's collections in view, each with a current book.
	 */
	public static void applyConfiguration(Library project)
	{
		// Every collection gets a current book, not only those in view. A book already chosen is
		// kept.
		project.updateCollectionsInView();
		for (BookCollection collection : project.getBookCollections()) {
			if (collection.getCurrentBook() == null) {
				collection.setCurrentBook(collection.getFirstBook());
			}
		}
	}

	/**
	 * The book with this id in the current collection, or its first book.
	 */
	public static Book findBook(Library project, String bookId)
	{
		BookCollection collection = project.getCurrentCollection();
		if (collection == null) {
			return null;
		}
		// A blank id, or one the collection lacks, gives the first book. There is no fallback to
		// other collections.
		Book book = StringUtils.isNotBlank(bookId) ? collection.getBook(bookId) : null;
		return book != null ? book : collection.getFirstBook();
	}

	/**
	 * Reads the editor's saved copy of a book in place of its packaged file.
	 */
	public static boolean loadEditorBook(String path, Book book, Library project)
	{
		StringBuilder text = TextFileUtils.readFile(path);
		if (text == null) {
			return false;
		}
		// Split on "\n" only, so lines of a file with "\r\n" endings keep their "\r".
		new SfmProcessor(project).readBook(Arrays.asList(text.toString().split("\n")), book);
		return true;
	}

	/**
	 * Builds the page of the book's current chapter, or of its first page.
	 */
	public static void renderBook(BookCollection pane, Book book, ChapterHtmlBuilder builder)
	{
		if (book == null) {
			return;
		}
		Chapter chapter = book.getCurrentChapter();
		if (chapter == null) {
			// With no current chapter the introduction is preferred over the first chapter.
			chapter = book.hasIntroduction() ? book.getIntroduction() : book.getFirstChapter();
		}
		// A book with neither an introduction nor chapters adds no page.
		if (chapter != null) {
			builder.addChapter(pane, book, chapter);
		}
	}
}
