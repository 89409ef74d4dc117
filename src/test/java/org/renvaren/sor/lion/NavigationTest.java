/*
 * Robolectric tests of moving through the text: choosing book and chapter with the title bar's
 * selectors, swiping the pager, reopening at the saved position, the optional navigation bar, and
 * choosing a book that has no content. The choose() helper clicks a selector in the toolbar
 * controls, waits for its list dialog and clicks a row. The main looper is drained after each
 * click, so dialogs and page loads finish before the assertions run.
 */
package org.renvaren.sor.lion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
	@Before
	public void runTasksInline()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the title bar's selector at this position (1 book, 2 chapter) and chooses the item.
	 */
	static void choose(AppMainActivity activity, int selector, int item)
	{
		// Selectors are found by their index among the toolbar controls' children.
		ViewGroup controls = activity.findViewById(ResourceIds.toolbar_controls);
		((TextView) controls.getChildAt(selector)).performClick();
		idle();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The adapter's own id for the row is passed, so a listener that reads the id sees the
		// real value.
		list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
		idle();
	}

	@Test
	public void choosingBookAndChapterShowsThem()
	{
		AppMainActivity activity = AppMainActivityTest.start();

		// Position 1 in the book list is John, and choosing a book opens its first chapter.
		choose(activity, 1, 1);
		assertEquals("John 1", AppMainActivityTest.title(activity));
		assertTrue(AppMainActivityTest.page(activity).contains("In the beginning was the Word"));

		// The chapter list starts with the introduction
		choose(activity, 2, 3);
		assertEquals("John 3", AppMainActivityTest.title(activity));
		assertTrue(AppMainActivityTest.page(activity).contains("Nicodemus"));
	}

	@Test
	public void swipingShowsTheNextChapter()
	{
		AppMainActivity activity = AppMainActivityTest.start();
		ViewPager pager = activity.findViewById(0x00b0c001);

		// Moving the pager to the next index turns Genesis 1 into Genesis 2.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		idle();

		assertEquals("Genesis 2", AppMainActivityTest.title(activity));
		assertTrue(AppMainActivityTest.page(activity).contains("The heavens, the earth, and all their vast array were finished."));
	}

	@Test
	public void nextStartOpensTheSavedPosition()
	{
		AppMainActivity activity = AppMainActivityTest.start();
		choose(activity, 1, 1);
		choose(activity, 2, 3);
		activity.finish();
		// A new process: the content is loaded again from the assets and the saved settings
		((ScriptureApplication) RuntimeEnvironment.getApplication()).getLibrary().reset();

		AppMainActivity restarted = AppMainActivityTest.start();

		// The book and chapter chosen before finishing are reopened after the reset.
		assertEquals("John 3", AppMainActivityTest.title(restarted));
	}

	@Test
	public void navigationBarOpensTheSameChoices()
	{
		ScriptureApplication app = (ScriptureApplication) RuntimeEnvironment.getApplication();
		// The content is initialized so the library's config exists, and the navigation bar
		// feature is switched on before the activity starts and builds its toolbar.
		app.getPageLoader().initializeContent();
		app.getLibrary().getConfig().getFeatures().setBoolean("navigation-bar", true);
		AppMainActivity activity = AppMainActivityTest.start();
		ViewGroup controls = activity.findViewById(ResourceIds.toolbar_controls);

		// With the navigation bar, the book and chapter controls are found by their tags "B" and
		// "C" rather than by position.
		controls.findViewWithTag("B").performClick();
		idle();
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		idle();

		// Choosing John updates the book label and resets the chapter label to 1.
		assertEquals("John", ((TextView) controls.findViewWithTag("B")).getText().toString());
		assertEquals("1", ((TextView) controls.findViewWithTag("C")).getText().toString());
	}

	@Test
	public void bookWithoutContentShowsMessage()
	{
		AppMainActivity activity = AppMainActivityTest.start();

		// Position 3 in the book list is a book with no content; the alert names its code.
		choose(activity, 1, 3);

		assertEquals("No content found in book 'TOB'", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
