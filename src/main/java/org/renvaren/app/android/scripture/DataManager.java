/*
 * Loads and tracks the content a scripture-reading Android app shows. initializeContent is the
 * entry point. It parses the app configuration, applies saved preferences, restores pane layouts
 * and loads the saved book into the current collection. When the splash-screen feature is on, it
 * renders a splash with the chapters around the start point. After that, books and chapters load
 * on demand, and a chapter loaded in one pane is also loaded in the other collections on view. All
 * work goes through the Library that getProject fetches lazily from the host application. Files
 * are read from storage while the project is exporting and from the APK assets otherwise. Reading
 * history is kept in an XML file in the private folder.
 */
package org.renvaren.app.android.scripture;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import org.renvaren.app.android.scripture.audio.AudioManager;
import org.renvaren.app.android.scripture.settings.NavigationHistory;

import core.app.lib.common.io.FileUtils;
import core.app.lib.engine.common.AppConfig;
import core.app.lib.engine.common.config.FeatureSet;
import core.app.lib.engine.common.config.intervals.IntervalSetting;
import core.app.lib.engine.common.output.OutputTarget;
import core.app.lib.engine.common.util.StringUtils;
import core.app.lib.engine.scripture.display.HtmlBuilder;
import core.app.lib.engine.scripture.display.LayoutMode;
import core.app.lib.engine.scripture.layout.PaneLayout;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Library;
import lib.app.core.android.base.BaseDataManager;
import lib.app.core.android.base.files.PathUtils;
import lib.app.core.shared.base.AppProject;
import lib.app.core.shared.base.TextFileUtils;
import lib.app.core.shared.base.config.ResourceFile;
import lib.app.core.shared.scripture.ScriptureHelper;
import lib.app.core.shared.scripture.check.CheckResult;
import lib.app.core.shared.scripture.history.History;
import lib.app.core.shared.scripture.history.HistoryReader;
import lib.app.core.shared.scripture.history.HistoryWriter;
import lib.app.core.shared.scripture.html.ChapterHtmlBuilder;
import lib.app.core.shared.scripture.html.ChapterListener;
import lib.app.core.shared.scripture.io.config.ConfigParser;
import lib.app.core.shared.scripture.io.sfm.SfmProcessor;
import lib.app.core.shared.scripture.model.BookPosition;
import lib.app.core.shared.scripture.model.BookType;
import lib.app.core.shared.scripture.model.NavigationTarget;
import lib.app.core.shared.scripture.model.SongIndex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registers itself as the ChapterListener of each splash builder, so chapters reached from a
 * rendered page are loaded through onChapterChanged.
 */
public class DataManager extends BaseDataManager implements ChapterListener {
    private final ScriptureApplication host;
    /**
     * Fetched lazily from the host by getProject; use that getter rather than the field, which
     * stays null until the first call.
     */
    private Library project;
    private NavigationHistory navigationHistory;
    /**
     * Set true by showSplash and reset by initializeContent; refreshBooks does nothing once it is
     * true.
     */
    private boolean initialized = false;
    /**
     * Filled on the first createSplashScreen call and reused by later splash builders without
     * listing the assets again.
     */
    private List<String> illustrationFiles = null;

    public DataManager(Context context) {
        super(context);
        // The context must be the ScriptureApplication itself, or this cast throws
        // ClassCastException while the manager is being built.
        this.host = (ScriptureApplication) context;
    }

    /**
     * Builds the label used in log lines and error text, e.g. collection "A" and book "GEN" give
     * "A|GEN".
     */
    private String getBookKey(BookCollection pane, Book book) {
        return pane.getId() + "|" + book.getId();
    }

    /**
     * Keeps only the file name of the book's source file and places it in the editor folder, so
     * exportBook writes to the same path that loadBookData checks.
     */
    private String getEditorBookPath(Book book) {
        String fileName = StringUtils.getFileName(book.getFilename());
        return PathUtils.combine(getEditorFolder(), fileName);
    }

    /**
     * Maps a page index inside one book to a chapter, with the introduction taking index 0 when
     * present. With an introduction and 3 navigable chapters, i=0 gives the introduction, i=1
     * gives chapters[0], i=3 gives chapters[2] and i=4 gives null.
     */
    private Chapter getChapterAt(Book book, int i) {
        List<Chapter> chapters = getProject().getNavigableChapters(book);
        // Position 0 is the introduction when the book has one
        if (book.hasIntroduction() && i == 0) {
            return book.getIntroduction();
        }
        if (book.hasIntroduction()) {
            i--;
        }
        if (i < 0 || i >= chapters.size()) {
            return null;
        }
        return chapters.get(i);
    }

    /**
     * Returns null only while there is no project; applySettings, restoreLayouts and
     * loadAppConfiguration check for that.
     */
    private AppConfig getApp() {
        Library project = getProject();
        if (project != null) {
            return project.getConfig();
        }
        return null;
    }

    /**
     * Lists the asset root and lets ScriptureHelper pick the configuration file. It returns ""
     * when the listing fails or is null, and processFile then reports the configuration as not
     * found.
     */
    private String readAssetsListing() {
        String fileName = "";
        try {
            String[] list = this.appContext.getAssets().list("");
            if (list != null) {
                fileName = ScriptureHelper.findConfigFilename(Arrays.asList(list));
            }
        } catch (IOException e) {
            Log.e("Config.Filename", e.getMessage());
        }
        return fileName;
    }

    /**
     * Uses the "editor-folder" feature as the folder name, falling back to "Scripture Editor" when
     * it is blank, and resolves it under public storage.
     */
    private String getEditorFolder() {
        String folder = getApp().getFeatures().getString("editor-folder");
        if (StringUtils.isBlank(folder)) {
            folder = "Scripture Editor";
        }
        return getStorage().getPublicFolder(folder);
    }

    /**
     * The history lives at <private folder>/history/history.xml; saveHistory creates the folder
     * before writing.
     */
    private String getHistoryFile() {
        return PathUtils.combine(getHistoryDir(), "history.xml");
    }

    private String getHistoryDir() {
        return PathUtils.combine(getStorage().getPrivateFolder(), "history");
    }

    /**
     * Returns "" when no book was saved and null when there are no preferences; hasSavedBook
     * treats both as having no saved book.
     */
    private String getSavedBook() {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            return preferences.getString("book", "");
        }
        return null;
    }

    /**
     * -1 means no saved chapter, which getStartChapter replaces with the configured default.
     */
    private int getSavedChapter() {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            return preferences.getInt("chapter", -1);
        }
        return -1;
    }

    /**
     * Rebuilds each layout's collection list from the preference keys that saveLayouts writes. A
     * layout is only replaced when its first id is stored, so with no saved preferences the
     * configured defaults stay. Pane sizes are only applied when stored, since a missing key reads
     * back as -1.
     */
    private void restoreLayouts() {
        AppConfig app = getApp();
        if (app != null) {
            SharedPreferences preferences = getPreferences();
            String singleId = preferences.getString("layout-single-bc", "");
            if (StringUtils.isNotBlank(singleId)) {
                PaneLayout single = app.getLayouts().getLayoutConfig(LayoutMode.SINGLE_PANE);
                // Clearing first makes the saved ids replace the configured ones rather than add
                // to them.
                single.getCollectionIds().clear();
                single.getCollectionIds().addId(singleId);
            }
            String twoPaneId1 = preferences.getString("layout-two-pane-bc1", "");
            String twoPaneId2 = preferences.getString("layout-two-pane-bc2", "");
            if (StringUtils.isNotBlank(twoPaneId1)) {
                PaneLayout twoPane = app.getLayouts().getLayoutConfig(LayoutMode.TWO_PANE);
                twoPane.getCollectionIds().clear();
                twoPane.getCollectionIds().addId(twoPaneId1);
                if (StringUtils.isNotBlank(twoPaneId2)) {
                    twoPane.getCollectionIds().addId(twoPaneId2);
                }
                int portraitSize = preferences.getInt("layout-two-pane-size-portrait", -1);
                if (portraitSize >= 0) {
                    twoPane.getProperties().setInt("size-portrait", portraitSize);
                }
                int landscapeSize = preferences.getInt("layout-two-pane-size-landscape", -1);
                if (landscapeSize >= 0) {
                    twoPane.getProperties().setInt("size-landscape", landscapeSize);
                }
            }
            String verseByVerseId1 = preferences.getString("layout-verse-by-verse-bc1", "");
            String verseByVerseId2 = preferences.getString("layout-verse-by-verse-bc2", "");
            String verseByVerseId3 = preferences.getString("layout-verse-by-verse-bc3", "");
            if (StringUtils.isNotBlank(verseByVerseId1)) {
                PaneLayout verseByVerse = app.getLayouts().getLayoutConfig(LayoutMode.VERSE_BY_VERSE);
                verseByVerse.getCollectionIds().clear();
                verseByVerse.getCollectionIds().addId(verseByVerseId1);
                if (StringUtils.isNotBlank(verseByVerseId2)) {
                    verseByVerse.getCollectionIds().addId(verseByVerseId2);
                }
                if (StringUtils.isNotBlank(verseByVerseId3)) {
                    verseByVerse.getCollectionIds().addId(verseByVerseId3);
                }
            }
            LayoutMode layout;
            // A single collection can only be shown in a single pane
            if (getProject().getBookCollections().size() < 2) {
                layout = LayoutMode.SINGLE_PANE;
            } else {
                // With no saved "current-layout" the configured current layout's name is used, so
                // an unset preference changes nothing.
                layout = LayoutMode.fromName(preferences.getString("current-layout", app.getLayouts().getLayout().getName()));
                // A saved layout that this configuration does not offer falls back to its first
                // layout.
                if (!app.getLayouts().contains(layout)) {
                    layout = app.getLayouts().getFirstLayout();
                }
            }
            app.setLayoutMode(layout);
            // Recomputed after the mode is set, so loadChapter's loop over collections in view
            // sees the panes of the chosen layout.
            getProject().updateCollectionsInView();
        }
    }

    /**
     * Decides between file-system reads and asset reads in getFileContent, getFileList and
     * prepareHtmlResources.
     */
    private boolean isExporting() {
        return getProject().isExporting();
    }

    /**
     * Loads annotations for every chapter of a freshly loaded book in the given collection.
     */
    private void notifyChapters(BookCollection pane, Book book, AnnotationManager annotationManager) {
        for (Chapter chapter : book.getChapters()) {
            annotationManager.loadChapterAnnotations(pane, book, chapter);
        }
    }

    /**
     * Reads the text of CSS, JavaScript and HTML resources into the resource objects and leaves
     * other types untouched. Local resources are read from their local path, the others from their
     * file name.
     */
    private void prepareHtmlResources(Book book) {
        if (book.hasResources()) {
            for (ResourceFile resource : book.getResources()) {
                String path = resource.isLocal() ? resource.getLocalPath() : resource.getFilename();
                switch (resource.getType()) {
                    case CSS:
                    case JAVASCRIPT:
                    case HTML:
                        String updatedContent = isExporting() ? getStorage().readTextFile(path) : getStorage().readAsset(path, TextFileUtils.isEncoded(path)).toString();
                        resource.setContent(updatedContent);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Ensures the book is loaded, then reloads every chapter, which also loads each chapter in the
     * other collections on view.
     */
    private void loadBookWithChapters(BookCollection pane, Book book) {
        if (book != null) {
            ensureBookLoaded(pane, book);
            for (Chapter chapter : book.getChapters()) {
                reloadChapter(pane, book, chapter);
            }
        }
    }

    /**
     * SFM books are read as one set of lines from source file 0, and HTML books have their
     * resources filled and are split into chapters. Any other format returns false. Song indexes
     * and the current chapter are still processed whatever the result.
     */
    private boolean loadBookFromAssets(BookCollection pane, Book book) {
        long currentTime = currentTime();
        Log.i("DataManager", "Loading book from assets: " + getBookKey(pane, book));
        boolean bookLoaded = false;
        switch (book.getFormat()) {
            case SFM: {
                List<String> fileList = getFileList(getBooksPath(book.getSourceFile(0)));
                // A blank source name gives a null list, and the book then counts as not loaded.
                if (fileList != null) {
                    new SfmProcessor(getProject()).readBook(fileList, book);
                    bookLoaded = true;
                }
                break;
            }
            case HTML:
                // A single-page HTML book counts as one page.
                if (book.isSinglePage()) {
                    book.setPageCount(1);
                }
                prepareHtmlResources(book);
                book.splitIntoChapters();
                bookLoaded = true;
                break;
            default:
                break;
        }
        // Runs for every format; loadSongBooks itself only acts on song books.
        loadSongBooks(book);
        // Reloads the current chapter now so it, and the matching chapter in panes on view, is
        // ready before the book is shown.
        Chapter currentChapter = book.getCurrentChapter();
        if (currentChapter != null) {
            reloadChapter(pane, book, currentChapter);
        }
        if (bookLoaded) {
            logElapsed("Book " + getBookKey(pane, book) + " loaded", currentTime);
        }
        return bookLoaded;
    }

    /**
     * Picks the source file by chapter number, so each chapter can come from its own file. It
     * returns false without an error when that file name is blank.
     */
    private boolean loadChapterFromAssets(BookCollection pane, Book book, Chapter chapter) {
        long currentTime = currentTime();
        String key = getBookKey(pane, book) + " " + chapter.getNumberText();
        Log.i("DataManager", "Loading chapter from assets: " + key);
        List<String> fileList = getFileList(getBooksPath(book.getSourceFile(chapter.getNumber())));
        if (fileList == null) {
            return false;
        }
        new SfmProcessor(getProject()).readChapter(fileList, book, chapter);
        logElapsed("Loaded chapter: " + key, currentTime);
        return true;
    }

    /**
     * Failures are reported to the user; loadAppConfiguration ignores the returned flag.
     */
    private boolean loadDefaults() {
        CheckResult result = ScriptureHelper.validate(getStorage(), getProject());
        if (!result.isSuccess()) {
            reportError(result.getMessage());
        }
        return result.isSuccess();
    }

    /**
     * Both index files are read from assets only, even while exporting.
     */
    private void loadSongBooks(Book book) {
        if (book.getType() == BookType.SONG_BOOK) {
            // Each index file is decoded as its own name says.
            boolean encoded = TextFileUtils.isEncoded(book.getSecondIndexFile());
            List<String> firstLines = getStorage().readAssetLines(book.getFirstIndexFile(), TextFileUtils.isEncoded(book.getFirstIndexFile()));
            SongIndex firstIndex = new SongIndex();
            firstIndex.load(firstLines);
            book.setFirstIndex(firstIndex);
            List<String> secondLines = getStorage().readAssetLines(book.getSecondIndexFile(), encoded);
            SongIndex secondIndex = new SongIndex();
            secondIndex.load(secondLines);
            book.setSecondIndex(secondIndex);
        }
    }

    /**
     * Reads the whole file as one string, from storage while exporting and from assets otherwise.
     */
    private String getFileContent(String fileName) {
        return isExporting() ? getStorage().readTextFile(fileName) : getStorage().readAsset(fileName, TextFileUtils.isEncoded(fileName)).toString();
    }

    /**
     * Returns null for a blank name, which callers treat as nothing to load.
     */
    private List<String> getFileList(String fileName) {
        if (StringUtils.isNotBlank(fileName)) {
            return isExporting() ? getStorage().readFileLines(fileName) : getStorage().readAssetLines(fileName, TextFileUtils.isEncoded(fileName));
        }
        return null;
    }

    /**
     * Parses one configuration file with the given parser and returns true only after a successful
     * parse. A blank name reports "<description> file not found", e.g. "App configuration file not
     * found". Blank content returns false without a report. An IOException reports "Could not
     * process <description>: <fileName>".
     */
    private boolean processFile(ConfigParser parser, String fileName, String description) {
        StringBuilder builder;
        if (StringUtils.isBlank(fileName)) {
            builder = new StringBuilder();
            builder.append(description);
            fileName = " file not found";
        } else {
            long currentTime = currentTime();
            String fileContent = getFileContent(fileName);
            logElapsed(description + " loaded", currentTime);
            long currentTime2 = currentTime();
            // Double negative: this returns when the content is blank.
            if (!StringUtils.isNotBlank(fileContent)) {
                return false;
            }
            try {
                // The text is turned back into UTF-8 bytes because the parser reads from a stream.
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(fileContent.getBytes("UTF-8"));
                try {
                    // The parser needs the project and the OS release set before parse is called.
                    parser.setProject(getProject());
                    parser.setSystemVersion(Build.VERSION.RELEASE);
                    parser.setInputStream(byteArrayInputStream);
                    parser.parse();
                    byteArrayInputStream.close();
                    logElapsed(description + " completed", currentTime2);
                    return true;
                } catch (Throwable th) {
                    byteArrayInputStream.close();
                    throw th;
                }
            } catch (IOException e) {
                builder = new StringBuilder();
                builder.append("Could not process ");
                builder.append(description);
                builder.append(": ");
            }
        }
        // Both error paths end here, each appending the file name (or the not-found text) to its
        // message.
        builder.append(fileName);
        reportError(builder.toString());
        return false;
    }

    /**
     * Appends the names in an asset folder to the list. It returns false on an IOException and
     * leaves the list unchanged.
     */
    private boolean listAssets(String folder, List<String> list) {
        try {
            String[] files = this.appContext.getAssets().list(folder);
            if (files != null) {
                list.addAll(Arrays.asList(files));
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Records the chapter in navigation history before the builder renders it.
     */
    private void updateChapter(ChapterHtmlBuilder builder, BookCollection pane, Book book, Chapter chapter) {
        getNavigationHistory().addChapter(book, chapter);
        builder.addChapter(pane, book, chapter);
    }

    /**
     * Renders the start chapter and its neighbours by number. With a start of 5 it adds 5, 6 and
     * 4; with 1 it adds 1 and 2; with 0 or less it adds the first two chapters in the list.
     * Chapters that getChapter does not find are skipped.
     */
    private void updateAdjacentChapters(ChapterHtmlBuilder builder, BookCollection pane, Book book) {
        if (!book.getChapters().isEmpty()) {
            int startChapter = getStartChapter(book);
            if (startChapter > 0) {
                Chapter chapter = book.getChapter(startChapter);
                if (chapter != null) {
                    updateChapter(builder, pane, book, chapter);
                }
                Chapter next = book.getChapter(startChapter + 1);
                if (next != null) {
                    updateChapter(builder, pane, book, next);
                }
                if (startChapter > 1) {
                    Chapter previous = book.getChapter(startChapter - 1);
                    if (previous != null) {
                        updateChapter(builder, pane, book, previous);
                        return;
                    }
                    return;
                }
                return;
            }
            updateChapter(builder, pane, book, book.getChapters().get(0));
            if (book.getChapters().size() > 1) {
                updateChapter(builder, pane, book, book.getChapters().get(1));
            }
        }
    }

    /**
     * Fills the given History from history.xml. A missing file leaves it as it is, and IO errors
     * are only logged.
     */
    private void loadHistory(History state) {
        String history = getHistoryFile();
        if (FileUtils.exists(history)) {
            StringBuilder content = TextFileUtils.readFile(history);
            try {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(content.toString().getBytes("UTF-8"));
                try {
                    HistoryReader historyReader = new HistoryReader();
                    historyReader.setHistory(state);
                    historyReader.setInputStream(byteArrayInputStream);
                    historyReader.parse();
                    byteArrayInputStream.close();
                } catch (Throwable th) {
                    byteArrayInputStream.close();
                    throw th;
                }
            } catch (IOException e) {
                Log.e("History", e.getMessage() != null ? e.getMessage() : "");
            }
        }
    }

    private void deleteHistory() {
        String history = getHistoryFile();
        if (FileUtils.exists(history)) {
            FileUtils.delete(history);
        }
    }

    /**
     * Created on first use with the current project, so it must not be requested before the host
     * can supply the library.
     */
    public NavigationHistory getNavigationHistory() {
        if (this.navigationHistory == null) {
            this.navigationHistory = new NavigationHistory(this.appContext, getProject(), getStorage());
        }
        return this.navigationHistory;
    }

    /**
     * Converts a page index into a target and copies its book, chapter and verse to the project.
     * An invalid target leaves the current position unchanged.
     */
    public void setCurrentPosition(BookCollection pane, int i) {
        NavigationTarget navigationTarget = getNavigationTarget(pane, i);
        if (navigationTarget.isValid()) {
            Library project = getProject();
            project.setCurrentBook(navigationTarget.getBook());
            project.setCurrentChapter(navigationTarget.getChapter());
            project.setCurrentVerse(navigationTarget.getVerse());
        }
    }

    /**
     * A non-empty history is written as XML. An empty history deletes the file only if it was
     * loaded, so a history never read from disk cannot erase the saved one.
     */
    public void saveHistory() {
        String history = getHistoryFile();
        Library project = getProject();
        History state = project.getHistory();
        if (state == null) {
            return;
        }
        if (!state.isEmpty()) {
            String xml = new HistoryWriter().toXml(project.getHistory());
            FileUtils.createFolder(FileUtils.getFolder(history));
            getStorage().writeTextFile(history, xml);
        } else if (state.isLoaded()) {
            deleteHistory();
        }
    }

    /**
     * Converts a page index in a pane into a book and chapter, with the verse always empty.
     */
    public NavigationTarget getNavigationTarget(BookCollection pane, int i) {
        Book book;
        NavigationTarget target = new NavigationTarget();
        AppConfig app = getApp();
        // In this mode the index spans the whole collection. For a right-to-left pane it is
        // mirrored, e.g. with 10 pages i=2 becomes 7. The book's page offset is then subtracted to
        // get an index within that book.
        if (app.hasFeature("book-swipe-between-books")) {
            int pageCount = pane.getPageCount();
            if (pane.isRightToLeft()) {
                i = (pageCount - i) - 1;
            }
            book = pane.getBookForPage(i);
            if (book != null) {
                // The book is loaded first, because getChapterAt needs its chapter list.
                ensureBookLoaded(pane, book);
                target.setBook(book);
                i -= pane.getPageOffset(book);
                target.setChapter(getChapterAt(book, i));
            }
        } else {
            // Otherwise the index lies within the current book only. With an introduction and 4
            // chapters, size is 5, and a right-to-left index of 0 maps to 4, the last chapter.
            book = getProject().getCurrentBook();
            target.setBook(book);
            int size = getProject().getNavigableChapters(book).size();
            if (book.hasIntroduction()) {
                size++;
            }
            if (pane.isRightToLeft()) {
                i = (size - i) - 1;
            }
            target.setChapter(getChapterAt(book, i));
        }
        target.setVerse("");
        return target;
    }

    public String getBooksPath(String pathString) {
        return PathUtils.getAssetPath(this.appContext, pathString, "books");
    }

    /**
     * Resolves the book id saved in preferences against the project.
     */
    public Book getCurrentBook() {
        return ScriptureHelper.findBook(getProject(), getSavedBook());
    }

    /**
     * Uses the book's current chapter, then the saved chapter, then the configured default. A book
     * with no current chapter and no saved chapter (-1) gets the default.
     */
    public int getStartChapter(Book book) {
        int chapter;
        if (Book.hasCurrentChapter(book)) {
            chapter = book.getCurrentChapterNumber();
        } else {
            chapter = getSavedChapter();
            if (chapter < 0) {
                return getApp().getDefaultChapter();
            }
        }
        return chapter;
    }

    public HtmlBuilder getHtmlBuilder() {
        return new HtmlBuilder(getProject(), OutputTarget.APP);
    }

    /**
     * Enhanced mode is on for KitKat and later, or when the display option enables it on older
     * systems.
     */
    public ChapterHtmlBuilder createSplashScreen() {
        if (this.illustrationFiles == null) {
            this.illustrationFiles = getIllustrationFiles();
        }
        ChapterHtmlBuilder builder = new ChapterHtmlBuilder(getProject(), OutputTarget.APP);
        builder.setIllustrations(this.illustrationFiles);
        builder.setEnhancedMode(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || getConfig().getDisplay().getOptions().isEnabled());
        // With this manager as listener, chapters reached from the rendered page are loaded in
        // that pane only, since onChapterChanged passes loadOthers=false.
        builder.setChapterListener(this);
        return builder;
    }

    /**
     * Returns an empty list when the "illustrations" folder cannot be listed.
     */
    public List<String> getIllustrationFiles() {
        ArrayList<String> files = new ArrayList<>();
        listAssets("illustrations", files);
        return files;
    }

    /**
     * Also registers applySettings as the library's settings reader, so the library can reapply
     * the saved preferences.
     */
    public Library getProject() {
        if (this.project == null) {
            if (this.host != null) {
                this.project = this.host.getLibrary();
                this.project.setSettingsReader(this::applySettings);
            }
        }
        return this.project;
    }

    public boolean hasSavedBook() {
        return StringUtils.isNotBlank(getSavedBook());
    }

    /**
     * Each reload also loads the same chapter in the other collections on view.
     */
    public void loadChapters(BookCollection pane, Book book) {
        for (Chapter chapter : book.getChapters()) {
            reloadChapter(pane, book, chapter);
        }
    }

    /**
     * Tries the sources in order: saved content, then the exported editor file when the "editor"
     * feature is on, then the assets. Book details are parsed before any of them. Annotations are
     * loaded only once the book is loaded.
     */
    public boolean loadBookData(BookCollection pane, Book book) {
        boolean loaded = false;
        if (book != null) {
            prepareBookDetails(pane, book);
            if (book.hasSavedContent()) {
                book.loadSavedContent();
                loaded = true;
            }
            if (!loaded & getApp().hasFeature("editor")) {
                String editorBookPath = getEditorBookPath(book);
                if (FileUtils.exists(editorBookPath)) {
                    loaded = ScriptureHelper.loadEditorBook(editorBookPath, book, getProject());
                }
            }
            if (!loaded) {
                loaded = loadBookFromAssets(pane, book);
            }
            AnnotationManager annotationManager = new AnnotationManager(this.appContext, getProject());
            if (loaded) {
                notifyChapters(pane, book, annotationManager);
            }
            // Load the same book in the other collections shown alongside
            if (loaded && getApp().getLayout() != LayoutMode.SINGLE_PANE) {
                String bookId = book.getId();
                for (BookCollection collection : getProject().getBookCollections()) {
                    Book other = collection.getBook(bookId);
                    if (!(other == null || other == book)) {
                        prepareBookDetails(collection, other);
                        if (!other.getFilename().equals(book.getFilename())) {
                            if (other.hasSavedContent()) {
                                other.loadSavedContent();
                            } else {
                                loaded = loadBookFromAssets(collection, other);
                                if (loaded) {
                                    notifyChapters(collection, other, annotationManager);
                                }
                            }
                        }
                    }
                }
            }
        }
        return loaded;
    }

    /**
     * Loads the chapter in this pane only, without touching the other collections on view.
     */
    @Override
    public void onChapterChanged(BookCollection pane, Book book, Chapter chapter) {
        loadChapter(pane, book, chapter, false);
    }

    /**
     * Returns false for a null book; otherwise it loads the book data and then reloads each
     * chapter, returning the book-load result.
     */
    public boolean loadBookWithChaptersResult(BookCollection pane, Book book) {
        if (book == null) {
            return false;
        }
        boolean loaded = loadBookData(pane, book);
        for (Chapter chapter : book.getChapters()) {
            reloadChapter(pane, book, chapter);
        }
        return loaded;
    }

    @Override
    protected AppProject getProjectStore() {
        return getProject();
    }

    /**
     * Parses the book's details file through ConfigParser, bound to this collection and book.
     * After a successful parse the details file is set to null.
     */
    public void prepareBookDetails(BookCollection pane, Book book) {
        if (book.needsDetails()) {
            ConfigParser parser = new ConfigParser();
            parser.setBookCollection(pane);
            parser.setBook(book);
            if (processFile(parser, book.getDetailsFile(), "Book details for " + getBookKey(pane, book))) {
                book.setDetailsFile(null);
            }
        }
    }

    /**
     * Skips books that are already loaded, so it can be called before any access.
     */
    public void ensureBookLoaded(BookCollection pane, Book book) {
        if (book != null && !book.isLoaded()) {
            loadBookData(pane, book);
        }
    }

    public void navigateToPosition(BookPosition position) {
        if (position != null) {
            loadChapter(position.getBookCollection(), position.getBook(), position.getChapter(), true);
        }
    }

    /**
     * If the chapter number is not found, the book is still loaded but no chapter is.
     */
    public void navigateToChapter(BookCollection pane, Book book, int chapterNumber) {
        loadChapter(pane, book, book.getChapter(chapterNumber), true);
    }

    public void reloadChapter(BookCollection pane, Book book, Chapter chapter) {
        loadChapter(pane, book, chapter, true);
    }

    /**
     * Chapters that are null or empty are skipped after the book is loaded, and a chapter is read
     * from assets only if not yet loaded. With loadOthers, the chapter with the same number is
     * loaded in every other collection on view.
     */
    public void loadChapter(BookCollection pane, Book book, Chapter chapter, boolean loadOthers) {
        if (book != null) {
            ensureBookLoaded(pane, book);
            if (chapter != null && !chapter.isEmpty()) {
                if (!chapter.isLoaded()) {
                    loadChapterFromAssets(pane, book, chapter);
                }
                // Also load the same chapter in the other displayed collections
                if (loadOthers) {
                    String bookId = book.getId();
                    for (BookCollection collection : getProject().getCollectionsInView()) {
                        if (collection != pane) {
                            Book other = collection.getBook(bookId);
                            if (other != null) {
                                Chapter otherChapter = other.getChapter(chapter.getNumber());
                                if (otherChapter != null && !otherChapter.isLoaded()) {
                                    // Only the chapter is read here; the other collection's book
                                    // is not passed through ensureBookLoaded.
                                    loadChapterFromAssets(collection, other, otherChapter);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The order matters. The file is parsed first, then storage is told of the new configuration,
     * then the service starts if it is enabled, and only then are the configuration applied and
     * the defaults validated.
     */
    public boolean loadAppConfiguration() {
        ConfigParser parser = new ConfigParser();
        AppConfig app = getApp();
        boolean configLoaded = processFile(parser, readAssetsListing(), "App configuration");
        if (configLoaded) {
            getStorage().onConfigLoaded(getProject());
            // app was fetched before parsing, so the service check uses the configuration object
            // the project held at that point.
            if (app != null && app.getServiceConfig().isEnabled()) {
                this.host.getServiceManager().start(app.getServiceConfig(), this.host);
            }
            ScriptureHelper.applyConfiguration(getProject());
            loadDefaults();
        }
        return configLoaded;
    }

    /**
     * Reads the file once per History. It is marked loaded even when no file exists, which lets
     * saveHistory delete the file after the history is cleared.
     */
    public History getHistoryState() {
        History history = getProject().getHistory();
        if (!history.isLoaded()) {
            loadHistory(history);
            history.setLoaded(true);
        }
        return history;
    }

    /**
     * Returns false when the configuration fails to load, when no saved book is found, or when a
     * book load fails.
     */
    public boolean initializeContent() {
        if (getProject().hasContent()) {
            // A reload first resets the project, so content from a previous run does not mix with
            // the new configuration.
            getProject().reset();
        }
        boolean loaded = loadAppConfiguration();
        AppConfig app = getApp();
        // Settings and layouts are applied after the configuration, because both read values the
        // parse sets.
        applySettings();
        restoreLayouts();
        BookCollection pane = getProject().getCurrentCollection();
        Book currentBook = null;
        Book savedBook;
        if (loaded) {
            savedBook = getCurrentBook();
            if (savedBook != null) {
                loaded = loadBookData(pane, savedBook);
            } else {
                reportError("No book found");
                loaded = false;
            }
        } else {
            savedBook = null;
        }
        if (loaded) {
            currentBook = pane.getCurrentBook();
            if (currentBook != null) {
                // Cleared so refreshBooks can act again until showSplash runs.
                this.initialized = false;
                loaded = loadBookWithChaptersResult(pane, currentBook);
            }
        }
        if (loaded && app != null) {
            app.finishLoading();
        }
        if (loaded && app != null && app.hasFeature("splash-screen")) {
            ChapterHtmlBuilder builder = createSplashScreen();
            showSplash(pane, currentBook, builder);
            // savedBook is non-null here, since loaded stays true only when it was found.
            updateAdjacentChapters(builder, pane, savedBook);
        }
        return loaded;
    }

    /**
     * Each preference is applied only when its "settings-" feature is enabled. Missing keys fall
     * back to the current feature value, so they change nothing.
     */
    @Override
    public void applySettings() {
        super.applySettings();
        SharedPreferences preferences = getPreferences();
        AppConfig app = getApp();
        if (preferences != null && app != null) {
            FeatureSet features = app.getFeatures();
            // The saved text size and colour theme, so the pages built before the viewer opens use them
            if (preferences.getInt("font-size", 0) > 0) {
                app.setFontSize(preferences.getInt("font-size", 0));
            }
            // A saved theme that this configuration lacks is ignored.
            if (app.getColorThemes().hasTheme(preferences.getString("color-theme", ""))) {
                app.setColorTheme(preferences.getString("color-theme", ""));
            }
            if (features.getBoolean("settings-red-letters")) {
                features.setBoolean("show-red-letters", preferences.getBoolean("red-letters", features.getBoolean("show-red-letters")));
            }
            if (features.getBoolean("settings-glossary-links")) {
                features.setBoolean("show-glossary-words", preferences.getBoolean("glossary-words", features.getBoolean("show-glossary-words")));
            }
            if (features.getBoolean("settings-verse-numbers")) {
                features.setBoolean("show-verse-numbers", preferences.getBoolean("verse-numbers", features.getBoolean("show-verse-numbers")));
            }
            if (features.getBoolean("settings-verse-layout")) {
                features.setString("verse-layout", preferences.getString("verse-layout", features.getString("verse-layout")));
            }
            // The border is on unless the setting is enabled and a value has been stored.
            if (features.getBoolean("settings-show-border") && preferences.contains("show-border")) {
                getApp().getViewSettings().setBoolean("border-enabled", preferences.getBoolean("show-border", features.getBoolean("show-border")));
            } else {
                getApp().getViewSettings().setBoolean("border-enabled", true);
            }
            if (features.getBoolean("settings-audio-highlight-phrase")) {
                features.setBoolean("audio-highlight-phrase", preferences.getBoolean("audio-highlight-phrase", features.getBoolean("audio-highlight-phrase")));
            }
            if (features.getBoolean("settings-audio-speed")) {
                // The speed is stored as a string, as setAudioSpeed writes it, and parsed here
                // with a default of 1.0.
                features.setFloat("audio-speed", Float.parseFloat(preferences.getString("audio-speed", "1.0")));
            }
            if (features.getBoolean("settings-verse-of-the-day")) {
                // When nothing is stored, these fall back to the "-default" features rather than
                // their own current value.
                features.setBoolean("verse-of-the-day", preferences.getBoolean("verse-of-the-day", features.getBoolean("verse-of-the-day-default")));
            }
            if (features.getBoolean("settings-verse-of-the-day-time")) {
                features.setString("verse-of-the-day-time", preferences.getString("verse-of-the-day-time", features.getString("verse-of-the-day-time")));
            }
            if (features.getBoolean("settings-verse-of-the-day-book-collection")) {
                features.setString("verse-of-the-day-book-collection", preferences.getString("verse-of-the-day-book-collection", features.getString("verse-of-the-day-book-collection")));
            }
            if (features.getBoolean("settings-daily-reminder")) {
                features.setBoolean("daily-reminder", preferences.getBoolean("daily-reminder", features.getBoolean("daily-reminder-default")));
            }
            if (features.getBoolean("settings-daily-reminder-time")) {
                features.setString("daily-reminder-time", preferences.getString("daily-reminder-time", features.getString("daily-reminder-time")));
            }
            if (features.getBoolean("settings-book-selection")) {
                features.setString("book-select", preferences.getString("book-selection", features.getString("book-select")));
            }
            if (features.getBoolean("settings-verse-selection")) {
                features.setBoolean("show-verse-selector", preferences.getBoolean("verse-selection", features.getBoolean("show-verse-selector")));
            }
        }
    }

    /**
     * Reloads and renders each collection's current book only while initialized is false, i.e.
     * before a splash has been shown.
     */
    public void refreshBooks() {
        if (!this.initialized && getProject() != null) {
            for (BookCollection collection : getProject().getBookCollections()) {
                refreshBook(collection);
            }
        }
    }

    /**
     * Reloads the current book with all its chapters and renders it with a new splash builder.
     */
    public void refreshBook(BookCollection pane) {
        Book book = pane.getCurrentBook();
        if (book != null) {
            loadBookWithChapters(pane, book);
            showSplash(pane, book, createSplashScreen());
        }
    }

    /**
     * Marks content as shown, so later refreshBooks calls do nothing.
     */
    public void showSplash(BookCollection pane, Book book, ChapterHtmlBuilder splash) {
        ScriptureHelper.renderBook(pane, book, splash);
        this.initialized = true;
    }

    public void releasePreviousBook(Book previousBook, Book newBook) {
        // Unloads previousBook unless it is also newBook or is pinned.
        if (previousBook != null && previousBook != newBook && !previousBook.isPinned()) {
            previousBook.unload();
        }
    }

    /**
     * Clears the history in memory and deletes its file.
     */
    public void clearHistory() {
        getProject().getHistory().clear();
        deleteHistory();
    }

    /**
     * Writes the book as SFM lines to the editor path, which loadBookData reads back when the
     * "editor" feature is on.
     */
    public boolean exportBook(Book book) {
        String editorBookPath = getEditorBookPath(book);
        List<String> lines = new SfmProcessor(getProject()).writeBook(book);
        FileUtils.createFolder(getEditorFolder());
        FileUtils.writeLines(lines, editorBookPath);
        return true;
    }

    /**
     * A blank folder path makes storage compute its paths, after which the path is read again.
     */
    public String getStoragePath() {
        String path = getProjectStore().getFolderPath();
        if (StringUtils.isBlank(path)) {
            getStorage().initPaths();
            path = getProjectStore().getFolderPath();
        }
        return path;
    }

    /**
     * Writes the keys that restoreLayouts reads; the caller must commit or apply the editor. The
     * third verse-by-verse id is always written, "" when there are fewer than three, while the
     * other ids are written only when present.
     */
    public void saveLayouts(SharedPreferences.Editor editor) {
        AppConfig app = getApp();
        if (app != null) {
            editor.putString("current-layout", app.getLayout().getName());
            PaneLayout single = app.getLayouts().getLayoutConfig(LayoutMode.SINGLE_PANE);
            if (single != null && single.getCollectionIds().size() > 0) {
                editor.putString("layout-single-bc", single.getCollectionIds().get(0).getId());
            }
            PaneLayout twoPane = app.getLayouts().getLayoutConfig(LayoutMode.TWO_PANE);
            if (twoPane != null) {
                if (twoPane.getCollectionIds().size() > 0) {
                    editor.putString("layout-two-pane-bc1", twoPane.getCollectionIds().get(0).getId());
                }
                if (twoPane.getCollectionIds().size() > 1) {
                    editor.putString("layout-two-pane-bc2", twoPane.getCollectionIds().get(1).getId());
                }
                editor.putInt("layout-two-pane-size-portrait", twoPane.getProperties().getInt("size-portrait"));
                editor.putInt("layout-two-pane-size-landscape", twoPane.getProperties().getInt("size-landscape"));
            }
            PaneLayout verseByVerse = app.getLayouts().getLayoutConfig(LayoutMode.VERSE_BY_VERSE);
            if (verseByVerse != null) {
                if (verseByVerse.getCollectionIds().size() > 0) {
                    editor.putString("layout-verse-by-verse-bc1", verseByVerse.getCollectionIds().get(0).getId());
                }
                if (verseByVerse.getCollectionIds().size() > 1) {
                    editor.putString("layout-verse-by-verse-bc2", verseByVerse.getCollectionIds().get(1).getId());
                }
                editor.putString("layout-verse-by-verse-bc3", verseByVerse.getCollectionIds().size() > 2 ? verseByVerse.getCollectionIds().get(2).getId() : "");
            }
        }
    }

    /**
     * Makes the book its collection's current book, loading it first.
     */
    public void setCurrentBook(BookCollection pane, Book book) {
        // Loading first means the collection is never switched to an unloaded book.
        ensureBookLoaded(pane, book);
        pane.setCurrentBook(book);
    }

    /**
     * Loads the saved state that the screens show: the reading history.
     */
    public void loadState() {
        getHistoryState();
    }

    public String getAboutText() {
        return getConfig().getAboutText();
    }

    public AudioManager getAudioManager() {
        return this.host.getAudioManager();
    }

    /**
     * The chosen speed applies at once and is saved as the audio speed setting.
     */
    public void setAudioSpeed(IntervalSetting speed) {
        getConfig().getFeatures().setFloat("audio-speed", Float.parseFloat(speed.getValue()));
        // Saved as a string through an asynchronous apply, the form applySettings parses on the
        // next start.
        getPreferences().edit().putString("audio-speed", speed.getValue()).apply();
    }
}
