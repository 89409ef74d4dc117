/*
 * Holds one book's configured names, type, format, source files, song indexes and display flags,
 * and the chapters read from its files. Chapters are kept in a list sorted by number, with number
 * 0 held apart as the introduction; addChapter is the only path that adds them, and getChapter
 * looks in both places. The loaded flag is set by callers, or by loadSavedContent and
 * splitIntoChapters after they fill chapters; unload calls unload on each chapter and clears the
 * flag but keeps the chapter objects. saveContent takes a snapshot of loaded text so
 * loadSavedContent can rebuild the chapters later.
 */
package core.app.lib.engine.scripture.model;

import lib.app.core.shared.base.config.ResourceFile;
import lib.app.core.shared.scripture.model.BookType;
import lib.app.core.shared.scripture.model.SongIndex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A book of a collection: its names and source files from the configuration, and its chapters
 * once loaded. The introduction, when there is one, is kept apart from the numbered chapters.
 */
public class Book
{
	private final String id;
	private String name = "";
	private String shortName = "";
	private BookType type = BookType.SCRIPTURE;
	private BookFormat format = BookFormat.SFM;
	private final List<String> sourceFiles = new ArrayList<>();
	private final List<ResourceFile> resources = new ArrayList<>();
	private final List<Chapter> chapters = new ArrayList<>();
	private Chapter introduction = null;
	private Chapter currentChapter = null;
	/**
	 * Maps chapter number to text, in the order saveContent met them; it stays null until
	 * saveContent runs, which is what hasSavedContent checks.
	 */
	private Map<Integer, String> savedContent = null;
	private String detailsFile = null;
	private String audioFile = "";
	private String firstIndexFile = "";
	private String secondIndexFile = "";
	private SongIndex firstIndex = null;
	private SongIndex secondIndex = null;
	private boolean loaded = false;
	private boolean pinned = false;
	private boolean fullScreen = false;
	private boolean singlePage = false;
	/**
	 * Zero or less means no override, and getPageCount then counts chapters.
	 */
	private int pageCount = 0;

	public Book(String id)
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

	public String getShortName()
	{
		return shortName;
	}

	public void setShortName(String shortName)
	{
		this.shortName = shortName;
	}

	public BookType getType()
	{
		return type;
	}

	public void setType(BookType type)
	{
		this.type = type;
	}

	public boolean isSongBook()
	{
		return type == BookType.SONG_BOOK;
	}

	public static boolean isSongCollection(Book book)
	{
		return book != null && book.isSongBook();
	}

	public static boolean isMediaBook(Book book)
	{
		return book != null && book.type == BookType.MEDIA;
	}

	public BookFormat getFormat()
	{
		return format;
	}

	public void setFormat(BookFormat format)
	{
		this.format = format;
	}

	public void addSourceFile(String file)
	{
		sourceFiles.add(file);
	}

	/**
	 * The file holding the chapter of this number; a book in one file gives that file for every
	 * chapter.
	 */
	public String getSourceFile(int number)
	{
		// Source files are indexed by chapter number, so index 0 serves both chapter 0 and
		// getFilename; with files a, b, c, chapter 2 gives c, chapter 5 falls back to a, and a
		// book with no files gives "".
		if (number < sourceFiles.size()) {
			return sourceFiles.get(number);
		}
		return sourceFiles.isEmpty() ? "" : sourceFiles.get(0);
	}

	public String getFilename()
	{
		return getSourceFile(0);
	}

	public List<ResourceFile> getResources()
	{
		return resources;
	}

	public boolean hasResources()
	{
		return !resources.isEmpty();
	}

	public List<Chapter> getChapters()
	{
		return chapters;
	}

	public int getChapterCount()
	{
		return chapters.size();
	}

	/**
	 * Chapter 0 is the introduction.
	 */
	public Chapter getChapter(int number)
	{
		// Zero never searches the list, because addChapter keeps the introduction out of it; the
		// result is null when there is no introduction.
		if (number == 0) {
			return introduction;
		}
		for (Chapter chapter : chapters) {
			if (chapter.getNumber() == number) {
				return chapter;
			}
		}
		return null;
	}

	public boolean hasChapter(int number)
	{
		return getChapter(number) != null;
	}

	/**
	 * Gives the chapter with this number, adding it (in number order) when the book has none yet.
	 */
	public Chapter addChapter(int number)
	{
		Chapter chapter = getChapter(number);
		if (chapter == null) {
			chapter = new Chapter(number);
			if (number == 0) {
				introduction = chapter;
			} else {
				// Stops at the first chapter with a higher number so the list stays sorted: with
				// chapters 1, 2, 5, adding 3 stops at index 2 and gives 1, 2, 3, 5. No duplicate
				// can be added, since getChapter returned null above.
				int i = 0;
				while (i < chapters.size() && chapters.get(i).getNumber() < number) {
					i++;
				}
				chapters.add(i, chapter);
			}
		}
		return chapter;
	}

	public Chapter getFirstChapter()
	{
		return chapters.isEmpty() ? null : chapters.get(0);
	}

	public int getFirstChapterNumber()
	{
		// Gives 0 for a book with no chapters, which getChapter reads as the introduction.
		return chapters.isEmpty() ? 0 : chapters.get(0).getNumber();
	}

	public Chapter getFirstNonEmptyChapter()
	{
		for (Chapter chapter : chapters) {
			if (!chapter.isEmpty()) {
				return chapter;
			}
		}
		return null;
	}

	public boolean isSingleChapter()
	{
		return chapters.size() == 1;
	}

	public Chapter getIntroduction()
	{
		return introduction;
	}

	public boolean hasIntroduction()
	{
		return introduction != null;
	}

	public Chapter getCurrentChapter()
	{
		return currentChapter;
	}

	public void setCurrentChapter(Chapter chapter)
	{
		currentChapter = chapter;
	}

	public int getCurrentChapterNumber()
	{
		// Gives 0 when no chapter is current, the same number the introduction uses.
		return currentChapter != null ? currentChapter.getNumber() : 0;
	}

	public static boolean hasCurrentChapter(Book book)
	{
		return book != null && book.currentChapter != null;
	}

	/**
	 * Pages in the viewer: one a chapter and one for the introduction, unless a page count was set.
	 */
	public int getPageCount()
	{
		// For example, three chapters plus an introduction give 4 pages, while setPageCount(10)
		// gives 10 whatever the chapters.
		if (pageCount > 0) {
			return pageCount;
		}
		return chapters.size() + (hasIntroduction() ? 1 : 0);
	}

	public void setPageCount(int count)
	{
		pageCount = count;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}

	public void unload()
	{
		// Chapter objects stay in the list and the current chapter is kept, so hasChapter still
		// answers true after unloading.
		for (Chapter chapter : chapters) {
			chapter.unload();
		}
		if (introduction != null) {
			introduction.unload();
		}
		loaded = false;
	}

	/**
	 * Keeps the text of every loaded chapter, so the book can be restored without reading its
	 * files again.
	 */
	public void saveContent()
	{
		// Each call makes a new map that replaces the last snapshot; chapters not loaded are left
		// out, so restoring brings back only what was loaded. The introduction goes in first,
		// under key 0.
		savedContent = new LinkedHashMap<>();
		if (introduction != null && introduction.isLoaded()) {
			savedContent.put(0, introduction.getText());
		}
		for (Chapter chapter : chapters) {
			if (chapter.isLoaded()) {
				savedContent.put(chapter.getNumber(), chapter.getText());
			}
		}
	}

	public boolean hasSavedContent()
	{
		return savedContent != null;
	}

	public void loadSavedContent()
	{
		// Needs saveContent to have run, as hasSavedContent reports; each key passes through
		// addChapter, so key 0 becomes the introduction again and the others are inserted in
		// number order.
		for (Map.Entry<Integer, String> entry : savedContent.entrySet()) {
			addChapter(entry.getKey()).setText(entry.getValue());
		}
		loaded = true;
	}

	/**
	 * A book of HTML pages gets one chapter for each page it lists.
	 */
	public void splitIntoChapters()
	{
		// Only HTML resources count, numbered from 1 in list order, so resources HTML, CSS, HTML
		// become chapters 1 and 2, and no introduction is made. A chapter that already has one of
		// these numbers is reused and given the page content.
		int number = 1;
		for (ResourceFile resource : resources) {
			if (resource.getType() == ResourceFile.Type.HTML) {
				addChapter(number++).setHtmlText(resource.getContent());
			}
		}
		loaded = true;
	}

	public boolean isSinglePage()
	{
		return singlePage;
	}

	public void setSinglePage(boolean singlePage)
	{
		this.singlePage = singlePage;
	}

	public boolean needsDetails()
	{
		// Null and the empty string both mean there is no details file.
		return detailsFile != null && detailsFile.length() > 0;
	}

	public String getDetailsFile()
	{
		return detailsFile;
	}

	public void setDetailsFile(String file)
	{
		detailsFile = file;
	}

	public boolean isPinned()
	{
		return pinned;
	}

	public void setPinned(boolean pinned)
	{
		this.pinned = pinned;
	}

	public boolean isFullScreen()
	{
		return fullScreen;
	}

	public void setFullScreen(boolean fullScreen)
	{
		this.fullScreen = fullScreen;
	}

	public String getAudioFile()
	{
		return audioFile;
	}

	public void setAudioFile(String file)
	{
		audioFile = file;
	}

	public boolean hasAudio()
	{
		// Relies on audioFile not being null; it starts as the empty string.
		return audioFile.length() > 0;
	}

	public String getFirstIndexFile()
	{
		return firstIndexFile;
	}

	public String getSecondIndexFile()
	{
		return secondIndexFile;
	}

	public void setIndexFiles(String first, String second)
	{
		firstIndexFile = first;
		secondIndexFile = second;
	}

	public SongIndex getFirstIndex()
	{
		return firstIndex;
	}

	public void setFirstIndex(SongIndex index)
	{
		firstIndex = index;
	}

	public SongIndex getSecondIndex()
	{
		return secondIndex;
	}

	public void setSecondIndex(SongIndex index)
	{
		secondIndex = index;
	}
}
