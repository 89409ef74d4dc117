/*
 * Robolectric tests that drive bookmarks, notes and highlights from end to end, and the return to
 * a scrolled verse after the activity is recreated. The helpers call the JavaScript interface
 * registered under "Reader" on the page in view, as the page's script would. They then answer the
 * dialogs, drawer lists and menus that follow. AsyncTasks run inline and each helper idles the
 * main looper, so every assertion sees the finished result of the steps before it.
 */
package org.renvaren.sor.lion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.android.scripture.fragment.BookViewerFragment;
import org.renvaren.app.android.scripture.fragment.ChapterFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnnotationsTest
{
	@Before
	public void runTasksInline()
	{
		// Runs each AsyncTask on the calling thread, so background loads and saves finish before
		// the looper is idled.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Neighbouring pages can exist as fragments too, but only the page in view is resumed. The
	 * method returns null if no fragment is resumed.
	 */
	static ChapterFragment currentPage(AppMainActivity activity)
	{
		BookViewerFragment viewer = (BookViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
		for (Fragment fragment : viewer.getChildFragmentManager().getFragments()) {
			if (fragment.isResumed()) {
				return (ChapterFragment) fragment;
			}
		}
		return null;
	}

	/**
	 * What the page's script calls on the page in view.
	 */
	private static ReaderJsInterfaceBuilder.JsInterfaceForWebView script(AppMainActivity activity)
	{
		// The shadow returns the object that was registered with addJavascriptInterface under this
		// name.
		return (ReaderJsInterfaceBuilder.JsInterfaceForWebView) shadowOf(currentPage(activity).getWebView())
				.getJavascriptInterface("Reader");
	}

	/**
	 * Selects the verses in the page, as its script reports them, and picks the popup's item.
	 */
	private static void select(AppMainActivity activity, String verses, int... items)
	{
		// The text is the verse numbers as the script would send them, with menu option 0. Each
		// entry of items is a row of the newest AlertDialog, clicked in turn, so a later entry can
		// answer a dialog opened by an earlier one.
		script(activity).retrievedSelectedText(verses, 0);
		idle();
		for (int item : items) {
			ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
			list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
			idle();
		}
	}

	private static ListView openList(AppMainActivity activity, int drawerItem)
	{
		NavigationView drawer = activity.findViewById(ResourceIds.navigation_drawer);
		activity.onNavigationItemSelected(drawer.getMenu().findItem(drawerItem));
		idle();
		return shownList(activity);
	}

	private static ListView shownList(AppMainActivity activity)
	{
		// The fragment in the main container has a ListView as its root view.
		return (ListView) activity.getSupportFragmentManager().findFragmentById(ResourceIds.containerId).getView();
	}

	/**
	 * Each item's string form is followed by '|'. An empty list gives "" and one note gives
	 * "Genesis 1:2\nBefore light|".
	 */
	private static String rows(ListView list)
	{
		ListAdapter adapter = list.getAdapter();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.append(adapter.getItem(i)).append('|');
		}
		return rows.toString();
	}

	private static void click(ListView list, int row)
	{
		// No child view is passed, and the row number doubles as the item id.
		list.performItemClick(null, row, row);
		idle();
	}

	private static EditText noteField(AppMainActivity activity)
	{
		Fragment note = activity.getSupportFragmentManager().findFragmentByTag("Annotation_Note");
		// The note screen's root holds the verse text at child 0 and the edit field at child 1.
		return (EditText) ((ViewGroup) note.getView()).getChildAt(1);
	}

	@Test
	public void bookmarksAreListedSharedSortedAndOpened()
	{
		AppMainActivity activity = AppMainActivityTest.start();
		select(activity, "1", 0);
		// The page marks the bookmark with a link that opens it
		WebView page = currentPage(activity).getWebView();
		// The bookmark link carries index 0 in an A: URL. Passing that URL to the page's client
		// behaves like a tap on the link.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<a class=\"an\" href=\"A:0\">"));
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "A:0");
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(LinksTest.popup(), LinksTest.popup().contains("<b>Genesis 1:1</b>"));
		// Advances the clock by a second, so work the popup posted with a delay runs before the
		// next selection.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		select(activity, "3", 0);
		// Leaving chapter 1 here lets the final edit show that the editor reopens that chapter.
		activity.goToChapter(2);
		idle();

		ListView list = openList(activity, 200);
		// Drawer item 200 lists bookmarks in verse order. Each row holds the reference and then
		// the verse text.
		assertTrue(rows(list), rows(list).matches("Genesis 1:1\nIn the beginning.*\\|Genesis 1:3\nGod said.*\\|"));

		shadowOf(activity).clickMenuItem(ResourceIds.menu_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		String shared = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(shared, shared.contains("Genesis 1:3\nGod said, \"Let there be light,\""));

		shadowOf(activity).clickMenuItem(ResourceIds.menu_sort);
		idle();
		PopupWindow sorts = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Sort option 1 puts Genesis 1:3 ahead of Genesis 1:1.
		click((ListView) sorts.getContentView(), 1);
		assertTrue(rows(list), rows(list).startsWith("Genesis 1:3"));

		// Edit while the list shows: the editor shows with the chapter opened
		shadowOf(activity).clickMenuItem(ResourceIds.menu_edit);
		// After the sort, row 0 is Genesis 1:3. In edit mode, clicking it opens the editor and
		// moves the reader to Genesis 1.
		click(list, 0);
		assertNotNull(activity.findViewById(ResourceIds.editor));
		assertEquals("Genesis 1", AppMainActivityTest.title(activity));
	}

	@Test
	public void noteIsWrittenSavedEditedAndDeleted()
	{
		AppMainActivity activity = AppMainActivityTest.start();
		// Option 1 of the selection popup opens a note editor for verse 2.
		select(activity, "2", 1);
		String verse = ((TextView) ((ViewGroup) noteField(activity).getParent()).getChildAt(0)).getText().toString();
		assertTrue(verse, verse.startsWith("Genesis 1:2\nThe earth was formless"));
		noteField(activity).setText("Before light");
		shadowOf(activity).clickMenuItem(ResourceIds.menu_done);
		idle();

		ListView list = openList(activity, 201);
		assertEquals("Genesis 1:2\nBefore light|", rows(list));
		// Drawer item 201 lists notes. Tapping a row reopens the saved text, and Done replaces
		// that text in the list.
		click(list, 0);
		assertEquals("Before light", noteField(activity).getText().toString());
		noteField(activity).setText("Formless");
		shadowOf(activity).clickMenuItem(ResourceIds.menu_done);
		idle();
		list = shownList(activity);
		assertEquals("Genesis 1:2\nFormless|", rows(list));

		click(list, 0);
		// Delete on the opened note removes it, leaving the list with no rows.
		shadowOf(activity).clickMenuItem(ResourceIds.menu_delete);
		idle();
		list = shownList(activity);
		assertEquals("", rows(list));
	}

	@Test
	public void highlightShowsInThePage() throws Exception
	{
		AppMainActivity activity = AppMainActivityTest.start();

		// Option 2 leads to a second dialog, whose option 0 is the colour rendered as #FFFF80
		// around verse 3.
		select(activity, "3", 2, 0);

		String html = shadowOf(currentPage(activity).getWebView()).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<span style=\"background-color:#FFFF80\">God said, \"Let there be light,\" and there was light. </span>"));

		// A chapter file that cannot be read is kept, not overwritten by the next change
		File file = new File(activity.getFilesDir(), "annotations").listFiles()[0];
		String broken = new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("</annotations>", "");
		Files.write(file.toPath(), broken.getBytes("UTF-8"));
		// A highlight on verse 1 of the same chapter would rewrite that file. The assertion checks
		// that its bytes are unchanged.
		select(activity, "1", 2, 0);
		assertEquals(broken, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void scrolledVerseIsOpenedAfterRestart()
	{
		ActivityController<AppMainActivity> controller = Robolectric.buildActivity(AppMainActivity.class).setup();
		idle();
		reportPositions(controller.get());
		// 300 is the position reported for verse 3, so verse 3 becomes the current verse.
		currentPage(controller.get()).getWebView().scrollTo(0, 300);

		// The new activity has its own page and interface, so the positions are reported to it
		// again.
		controller.recreate();
		idle();
		reportPositions(controller.get());

		assertEquals("3", ((ScriptureApplication) RuntimeEnvironment.getApplication()).getLibrary().getCurrentVerse());
		// The restore scrolls to 280, the heading above verse 3, and not to the verse's own 300.
		assertEquals(280, currentPage(controller.get()).getWebView().getScrollY());
	}

	/**
	 * As the page's script reports them: a heading above verse 3 (at 280), verses 100 apart.
	 */
	private static void reportPositions(AppMainActivity activity)
	{
		ReaderJsInterfaceBuilder.JsInterfaceForWebView script = script(activity);
		for (int verse = 1; verse <= 5; verse++) {
			// Verse n sits at n × 100, so verse 3 is at 300.
			script.addVersePosition("v" + verse, Integer.toString(verse), Integer.toString(verse * 100));
		}
		script.addSectionHeadingPosition("s1", "3", "280");
		script.finishedUpdatingVersePositions();
		idle();
	}
}
