package core.app.lib.engine.scripture.model;

import core.app.lib.engine.common.AppConfig;
import core.app.lib.engine.scripture.layout.CollectionId;
import core.app.lib.engine.scripture.layout.PaneLayout;
import lib.app.core.shared.base.AppProject;
import lib.app.core.shared.scripture.history.History;

import java.util.ArrayList;
import java.util.List;

/**
 * The loaded project: the configuration, the book collections, the collections in view and the
 * reader's current book, chapter and verse.
 */
public class Library extends AppProject
{
	private AppConfig config = new AppConfig();
	private final List<BookCollection> collections = new ArrayList<>();
	private final List<BookCollection> collectionsInView = new ArrayList<>();
	private final History history = new History();
	private Book currentBook = null;
	private Chapter currentChapter = null;
	private String currentVerse = "";
	private boolean editMode = false;

	public AppConfig getConfig()
	{
		return config;
	}

	public boolean hasContent()
	{
		return !collections.isEmpty();
	}

	public boolean isReady()
	{
		return hasContent() && config.isLoaded();
	}

	/**
	 * Forgets the loaded configuration and collections before they are loaded again.
	 */
	public void reset()
	{
		config = new AppConfig();
		collections.clear();
		collectionsInView.clear();
		currentBook = null;
		currentChapter = null;
		currentVerse = "";
	}

	/**
	 * The app reads its packaged assets; only an export of the project would read storage.
	 */
	public boolean isExporting()
	{
		return false;
	}

	public History getHistory()
	{
		return history;
	}

	public List<BookCollection> getBookCollections()
	{
		return collections;
	}

	public void addCollection(BookCollection collection)
	{
		collections.add(collection);
	}

	public BookCollection getCollectionById(String id)
	{
		for (BookCollection collection : collections) {
			if (collection.getId().equals(id)) {
				return collection;
			}
		}
		return null;
	}

	public BookCollection getCollectionForBook(Book book)
	{
		for (BookCollection collection : collections) {
			if (collection.getBooks().contains(book)) {
				return collection;
			}
		}
		return null;
	}

	public BookCollection getDefaultCollection()
	{
		return collections.isEmpty() ? null : collections.get(0);
	}

	public List<BookCollection> getCollectionsInView()
	{
		return collectionsInView;
	}

	/**
	 * The first collection in view, or the first collection when none is in view yet.
	 */
	public BookCollection getCurrentCollection()
	{
		return collectionsInView.isEmpty() ? getDefaultCollection() : collectionsInView.get(0);
	}

	/**
	 * Puts in view the collections that the current layout names, or the first collection when it
	 * names none that exist.
	 */
	public void updateCollectionsInView()
	{
		collectionsInView.clear();
		PaneLayout layout = config.getLayouts().getLayoutConfig(config.getLayout());
		if (layout != null) {
			for (CollectionId id : layout.getCollectionIds()) {
				BookCollection collection = getCollectionById(id.getId());
				if (collection != null) {
					collectionsInView.add(collection);
				}
			}
		}
		if (collectionsInView.isEmpty() && !collections.isEmpty()) {
			collectionsInView.add(collections.get(0));
		}
	}

	/**
	 * The chapters the reader pages through; empty ones are left out when the configuration hides
	 * them.
	 */
	public List<Chapter> getNavigableChapters(Book book)
	{
		if (!config.hasFeature("hide-empty-chapters")) {
			return book.getChapters();
		}
		List<Chapter> chapters = new ArrayList<>();
		for (Chapter chapter : book.getChapters()) {
			if (!chapter.isEmpty()) {
				chapters.add(chapter);
			}
		}
		return chapters;
	}

	public Book getCurrentBook()
	{
		return currentBook;
	}

	public void setCurrentBook(Book book)
	{
		currentBook = book;
	}

	public Chapter getCurrentChapter()
	{
		return currentChapter;
	}

	public void setCurrentChapter(Chapter chapter)
	{
		currentChapter = chapter;
		if (currentBook != null && chapter != null) {
			currentBook.setCurrentChapter(chapter);
		}
	}

	public String getCurrentVerse()
	{
		return currentVerse;
	}

	public void setCurrentVerse(String verse)
	{
		currentVerse = verse;
	}

	public boolean isEditMode()
	{
		return editMode;
	}

	public void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
	}
}
