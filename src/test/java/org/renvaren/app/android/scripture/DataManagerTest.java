/*
 * Robolectric tests of DataManager against the bundled test content. They cover first start, a
 * saved start position, a missing configuration file, history and annotation round trips through
 * storage, and the mapping from pager page to book and chapter. Each test takes the DataManager
 * and Library from the running application and calls initializeContent before it reads the
 * library.
 */
package org.renvaren.app.android.scripture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;
import android.content.res.Resources;

import core.app.lib.engine.scripture.annotation.Annotation;
import core.app.lib.engine.scripture.annotation.AnnotationType;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Library;
import core.app.lib.engine.scripture.model.Reference;
import core.app.lib.scripture.annotation.AnnotationChange;
import core.app.lib.scripture.annotation.AnnotationSet;
import lib.app.core.shared.scripture.history.History;
import lib.app.core.shared.scripture.model.NavigationTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.sor.lion.AppApplication;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest
{
	private ScriptureApplication app()
	{
		return (ScriptureApplication) RuntimeEnvironment.getApplication();
	}

	@Test
	public void initializeContentLoadsConfigurationAndFirstBook()
	{
		DataManager data = app().getPageLoader();

		assertTrue(data.initializeContent());

		Library library = app().getLibrary();
		// The test configuration defines two collections. With nothing saved, the current book is
		// Genesis.
		assertEquals(2, library.getBookCollections().size());
		Book book = data.getCurrentBook();
		assertEquals("GEN", book.getId());
		assertTrue(book.getChapter(1).getText().contains("In the beginning"));
	}

	@Test
	public void savedBookAndChapterAreTheOnesLoaded()
	{
		// commit writes synchronously, so the saved book and chapter are stored before
		// initializeContent reads them.
		app().getAppPreferences().edit().putString("book", "JHN").putInt("chapter", 3).commit();
		DataManager data = app().getPageLoader();

		assertTrue(data.initializeContent());

		Book book = data.getCurrentBook();
		assertEquals("JHN", book.getId());
		assertEquals(3, data.getStartChapter(book));
		assertTrue(book.getChapter(3).getText().contains("Nicodemus"));
	}

	@Test
	@Config(application = NoAssetsApplication.class)
	public void withoutConfigurationFileInitializeFails()
	{
		DataManager data = app().getPageLoader();

		// With only the framework's assets there is no configuration to read. Initialization
		// returns false and leaves a message rather than throwing.
		assertFalse(data.initializeContent());
		assertEquals("App configuration file not found", data.getErrorMessage());
	}

	@Test
	public void savedHistoryComesBack()
	{
		DataManager data = app().getPageLoader();
		data.initializeContent();
		data.getHistoryState().add(new Reference("C01", "JHN", 3, "16"));
		data.saveHistory();
		History history = app().getLibrary().getHistory();
		// Clearing the in-memory history and marking it unloaded makes getHistoryState read back
		// what saveHistory stored, instead of returning the list that was just edited.
		history.clear();
		history.setLoaded(false);

		// A Reference prints as collection.book.chapter.verse, so C01, JHN, 3 and "16" give
		// "C01.JHN.3.16".
		assertEquals("C01.JHN.3.16", data.getHistoryState().getEntries().get(0).getReference().toString());
	}

	@Test
	public void savedAnnotationIsLoadedBack()
	{
		DataManager data = app().getPageLoader();
		data.initializeContent();
		Library library = app().getLibrary();
		AnnotationManager annotations = new AnnotationManager(app(), library);
		Annotation note = new Annotation(AnnotationType.NOTE, new Reference("C01", "JHN", 1, "4"), 1000L);
		note.setText("Life and light");
		annotations.applyAnnotationChange(new AnnotationChange(AnnotationSet.Action.ADD, note));
		Chapter chapter = library.getCollectionById("C01").getBook("JHN").getChapter(1);
		// An empty set replaces the note that applyAnnotationChange left in memory, so the note
		// can only come back from storage.
		chapter.setAnnotations(new AnnotationSet());

		annotations.loadChapterAnnotations(library.getCollectionById("C01"), library.getCollectionById("C01").getBook("JHN"), chapter);

		assertEquals("Life and light", chapter.getAnnotations().getAnnotations().get(0).getText());
	}

	@Test
	public void pagerPagesMapToChapters()
	{
		DataManager data = app().getPageLoader();
		data.initializeContent();
		Library library = app().getLibrary();
		BookCollection collection = library.getCollectionById("C01");
		Book john = collection.getBook("JHN");
		// John is loaded and made current before pages are mapped, because the assertions that
		// follow read John's chapter numbers.
		data.ensureBookLoaded(collection, john);
		library.setCurrentBook(john);

		// The introduction is the first page
		assertEquals(0, data.getNavigationTarget(collection, 0).getChapter().getNumber());
		assertEquals(2, data.getNavigationTarget(collection, 2).getChapter().getNumber());
		// Right to left: the last page comes first
		collection.setRightToLeft(true);
		// The page indices run 0 to 3 (introduction plus three chapters), so in reverse order page
		// 0 maps to chapter 3 − 0 = 3.
		assertEquals(3, data.getNavigationTarget(collection, 0).getChapter().getNumber());
		collection.setRightToLeft(false);
		// Swiping between books: pages run on from Genesis into John
		library.getConfig().getFeatures().setBoolean("book-swipe-between-books", true);
		// Pages now count across the collection. Page 2 falls on John's introduction, chapter 0,
		// after the two pages that precede it.
		NavigationTarget target = data.getNavigationTarget(collection, 2);
		assertEquals("JHN", target.getBook().getId());
		assertEquals(0, target.getChapter().getNumber());
	}

	/**
	 * The app with no assets of its own: the framework's asset root holds no configuration file.
	 */
	public static class NoAssetsApplication extends AppApplication
	{
		@Override
		public AssetManager getAssets()
		{
			return Resources.getSystem().getAssets();
		}
	}
}
