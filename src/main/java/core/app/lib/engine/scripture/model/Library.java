package core.app.lib.engine.scripture.model;

import core.app.lib.engine.common.AppConfig;
import core.app.lib.engine.common.config.SearchInfo;
import core.app.lib.engine.common.config.intervals.IntervalSetting;
import core.app.lib.engine.common.util.StringUtils;
import core.app.lib.engine.scripture.contents.Contents;
import core.app.lib.engine.scripture.layout.CollectionId;
import core.app.lib.engine.scripture.layout.LayoutList;
import core.app.lib.engine.scripture.layout.PaneLayout;
import lib.app.core.shared.base.AppProject;
import lib.app.core.shared.scripture.history.History;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The loaded project: the configuration, the book collections, the collections in view and the
 * reader's current book, chapter and verse.
 */
public class Library extends AppProject
{
	/** A verse marker; groups: 1 the first verse, 2 the last verse of a bridge. */
	private static final Pattern VERSE = Pattern.compile("\\\\v\\s+(\\d+)(?:-(\\d+))?\\S*\\s?");
	/** The settings the settings screen can offer. */
	private static final List<String> SETTINGS = Arrays.asList("settings-red-letters", "settings-glossary-links",
			"settings-verse-numbers", "settings-verse-layout", "settings-show-border", "settings-audio-highlight-phrase",
			"settings-audio-speed", "settings-verse-of-the-day", "settings-verse-of-the-day-time",
			"settings-verse-of-the-day-book-collection", "settings-daily-reminder", "settings-daily-reminder-time",
			"settings-book-selection", "settings-verse-selection");

	private AppConfig config = new AppConfig();
	private Contents contents = new Contents();
	private final List<SearchResult> searchResults = new ArrayList<>();
	private SearchInfo searchInfo = null;
	private final Map<String, IntervalSetting> intervalSettings = new LinkedHashMap<>();
	private String language = "en";
	private final List<BookCollection> collections = new ArrayList<>();
	private final List<BookCollection> collectionsInView = new ArrayList<>();
	private final History history = new History();
	private Book currentBook = null;
	private Chapter currentChapter = null;
	private String currentVerse = "";
	private boolean editMode = false;
	/** Reads the saved settings into the configuration; the data manager hands it over. */
	private Runnable settingsReader = null;

	public AppConfig getConfig()
	{
		return config;
	}

	public boolean hasContent()
	{
		return !collections.isEmpty();
	}

	/**
	 * Ready needs both at least one collection and a configuration marked loaded.
	 */
	public boolean isReady()
	{
		return hasContent() && config.isLoaded();
	}

	/**
	 * Forgets the loaded configuration and collections before they are loaded again.
	 */
	public void reset()
	{
		// New objects replace the old ones, so code holding the old config or contents keeps the
		// old values; history, edit mode and the settings reader are kept.
		config = new AppConfig();
		contents = new Contents();
		language = "en";
		intervalSettings.clear();
		clearSearch();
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
			// Ids are compared exactly, case included.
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
		// The first collection added is the default.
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
		// Cleared first, so a layout that names only missing collections still falls back to the
		// first collection.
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
		// The view stays empty only when there are no collections at all.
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
			// This returns the book's own list, not a copy, so changing it changes the book; the
			// filtered branch builds a new list.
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
		// Set the book first, or the chapter is not recorded on it; a null chapter clears only
		// this field.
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
	public boolean isReadOnly()
	{
		return config.hasFeature("read-only");
	}

	public boolean canSelectChapter()
	{
		return config.hasFeature("show-chapter-selector");
	}

	/**
	 * True when any setting is offered to the reader.
	 */
	public boolean canShowSettings()
	{
		// Any one offered setting is enough.
		for (String name : SETTINGS) {
			if (config.hasFeature(name)) {
				return true;
			}
		}
		return false;
	}

	public void setSettingsReader(Runnable reader)
	{
		settingsReader = reader;
	}

	/**
	 * Reads the saved settings into the configuration again.
	 */
	public void reloadSettings()
	{
		// Without a reader nothing is reloaded.
		if (settingsReader != null) {
			settingsReader.run();
		}
	}

	/**
	 * The configuration's language code, "en" by default.
	 */
	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public Contents getContents()
	{
		return contents;
	}

	/**
	 * Contents are shown when the feature "contents-page" is on and they have a home page.
	 */
	public boolean hasContents()
	{
		return config.hasFeature("contents-page") && contents.getHomePage() != null;
	}

	/**
	 * The settings chosen from a list of values, by name: "audio-speed".
	 */
	public Map<String, IntervalSetting> getIntervalSettings()
	{
		// Built once; a later change to the audio-speed feature is not seen until reset clears the
		// map. Float.toString(1.0f) gives "1.0", which matches an entry of the list.
		if (intervalSettings.isEmpty()) {
			String speed = Float.toString(config.getFeatures().getSetting("audio-speed"));
			intervalSettings.put("audio-speed", new IntervalSetting("audio-speed",
					Arrays.asList("0.5", "0.75", "1.0", "1.25", "1.5"), speed));
		}
		return intervalSettings;
	}

	/**
	 * The results of the search last run; the search screen adds to them as it finds them.
	 */
	public List<SearchResult> getSearchResults()
	{
		return searchResults;
	}

	public boolean hasSearchResults()
	{
		return !searchResults.isEmpty();
	}

	public SearchInfo getSearchInfo()
	{
		return searchInfo;
	}

	public void setSearchInfo(SearchInfo info)
	{
		searchInfo = info;
	}

	public void clearSearch()
	{
		searchResults.clear();
		searchInfo = null;
	}

	/**
	 * The first collection that has the book, or null.
	 */
	public BookCollection findCollectionWithBook(String bookId)
	{
		for (BookCollection collection : collections) {
			if (collection.hasBook(bookId)) {
				return collection;
			}
		}
		return null;
	}

	public boolean hasBook(String bookId)
	{
		return findCollectionWithBook(bookId) != null;
	}

	/**
	 * Shows the layout's collections in the layout of its mode.
	 */
	public void setPaneLayout(PaneLayout layout)
	{
		LayoutList layouts = config.getLayouts();
		PaneLayout target = layouts.getLayoutConfig(layout.getMode());
		if (target == null) {
			layouts.add(layout);
		} else if (target != layout) {
			target.getCollectionIds().clear();
			// The ids are copied into the existing layout, so code holding that layout sees the
			// change.
			target.getCollectionIds().addAll(layout.getCollectionIds());
		}
		// The view follows the configuration's current layout, so a layout of another mode leaves
		// the view as it was.
		updateCollectionsInView();
	}

	/**
	 * The HTML text of the reference's verse or verses (the whole chapter when it names none),
	 * without markers, headings or notes; "" when the book or chapter is missing or not loaded.
	 */
	public String getVerseText(BookCollection collection, Reference reference)
	{
		Book book = collection.getBook(reference.getBookId());
		Chapter chapter = book != null ? book.getChapter(reference.getChapterNumber()) : null;
		if (chapter == null || !chapter.isLoaded()) {
			return "";
		}
		// Worked range: verses "16" gives 16 to 16, "16-18" gives 16 to 18, and no verse gives 0
		// to Integer.MAX_VALUE, the whole chapter.
		int first = reference.getVerseNumber();
		int last = first == 0 ? Integer.MAX_VALUE : first;
		Matcher range = Pattern.compile("-(\\d+)").matcher(reference.getVerses());
		if (range.find()) {
			last = Integer.parseInt(range.group(1));
		}
		String usfm = chapter.getText();
		StringBuilder text = new StringBuilder();
		Matcher matcher = VERSE.matcher(usfm);
		boolean found = matcher.find();
		while (found) {
			int start = Integer.parseInt(matcher.group(1));
			int end = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : start;
			int from = matcher.end();
			// The next marker is found before cutting, so each verse runs to the next marker's
			// start or to the end of the text.
			found = matcher.find();
			// Overlap, not containment: a bridge "\v 15-17" is included for a request of verse 16.
			if (end >= first && start <= last) {
				String verse = usfm.substring(from, found ? matcher.start() : usfm.length());
				// Text after a "\c " chapter marker is dropped, and the plain text is escaped, so
				// the result is HTML.
				text.append(text.length() > 0 ? " " : "").append(StringUtils.escapeXml(getPlainText(verse.split("\\\\c\\s")[0])));
			}
		}
		return text.toString().trim();
	}

	/**
	 * The readable text of some USFM: notes, headings and markers taken out.
	 */
	public static String getPlainText(String usfm)
	{
		// Order matters: notes, cross references and figures go first with their whole content,
		// before the last pass strips markers but keeps their content.
		String text = usfm.replaceAll("(?s)\\\\\\+?(f|fe|x|fig)\\s.*?\\\\\\+?\\1\\*", "")
				.replaceAll("\\\\(?:s|ms|mr|r|sr|d|sp|cl|cd|rem|mte?)\\d*(?=\\s)[^\\\\\\n]*", "")
				.replaceAll("\\\\\\+?w\\s([^|\\\\]*)(?:\\|[^\\\\]*)?\\\\\\+?w\\*", "$1")
				.replaceAll("\\\\\\+?[A-Za-z]+\\d*(?:\\*|\\s?)", "");
		// Line breaks and runs of spaces become single spaces.
		return text.replaceAll("\\s+", " ").trim();
	}
}
