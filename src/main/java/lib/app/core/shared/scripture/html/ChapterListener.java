package lib.app.core.shared.scripture.html;

import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;

/**
 * Told when a chapter about to be built is not loaded yet, so that it can be loaded.
 */
public interface ChapterListener
{
	/**
	 * The caller builds the page only if the chapter is loaded afterwards.
	 */
	void onChapterChanged(BookCollection pane, Book book, Chapter chapter);
}
