package lib.app.core.shared.scripture.html;

import core.app.lib.engine.common.output.OutputTarget;
import core.app.lib.engine.scripture.display.HtmlBuilder;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Library;

import java.util.List;

/**
 * Builds and keeps the pages of the chapters the reader is about to show, asking the listener to
 * load a chapter first when it is not loaded.
 */
public class ChapterHtmlBuilder extends HtmlBuilder
{
	private boolean enhancedMode = false;
	private ChapterListener listener = null;

	public ChapterHtmlBuilder(Library project, OutputTarget target)
	{
		super(project, target);
	}

	/**
	 * The picture files under assets/illustrations; pictures not listed are left out of the page.
	 */
	public void setIllustrations(List<String> files)
	{
		illustrations = files;
	}

	public void setEnhancedMode(boolean enhanced)
	{
		enhancedMode = enhanced;
	}

	public void setChapterListener(ChapterListener listener)
	{
		this.listener = listener;
	}

	public void addChapter(BookCollection pane, Book book, Chapter chapter)
	{
		// The listener gets one chance to load the chapter; without a listener an unloaded chapter
		// is skipped.
		if (!chapter.isLoaded() && listener != null) {
			listener.onChapterChanged(pane, book, chapter);
		}
		// Checked again because the listener may have loaded it. If it is still not loaded, the
		// chapter's page is left as it was.
		if (chapter.isLoaded()) {
			chapter.setHtml(buildChapterHtml(pane, book, chapter));
		}
	}
}
