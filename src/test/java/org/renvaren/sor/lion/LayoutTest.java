/*
 * Robolectric tests of the reader's pane layouts. Each test starts the main activity, picks a
 * layout through the drawer's list dialog, then reads the HTML last loaded into each resumed
 * chapter page to see which collections are in view and what text they show. AsyncTasks run on the
 * calling thread and the main looper is drained after every simulated action, so each load an
 * action starts has finished before the assertions run. Panes are told apart by their "collection"
 * argument (C01, C02). The first test also restarts after resetting the library to check that the
 * layout choice is kept.
 */
package org.renvaren.sor.lion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.android.scripture.fragment.BookViewerFragment;
import org.renvaren.app.android.scripture.fragment.ChapterFragment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class LayoutTest
{
	/**
	 * The two collections word the opening of Genesis 1 differently, so a contains() check on
	 * either string shows which collection a pane holds.
	 */
	private static final String WEB_GEN_1 = "In the beginning, God created the heavens and the earth.";
	private static final String KJV_GEN_1 = "In the beginning God created the heaven and the earth.";

	@Before
	public void runTasksInline()
	{
		// Each AsyncTask now runs at once on the calling thread, so a background load finishes
		// inside the call that starts it; it is set in @Before so every test gets it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void idle()
	{
		// Runs every task now due on the main looper, so dialogs, fragment transactions and page
		// loads that an action posted are done before the next step looks at the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Opens the layout dialog from the drawer (item 102) and chooses the layout at this position:
	 * 0 single pane, 1 two panes, 2 verse by verse.
	 */
	private static void chooseLayout(AppMainActivity activity, int item)
	{
		NavigationView drawer = activity.findViewById(ResourceIds.navigation_drawer);
		activity.onNavigationItemSelected(drawer.getMenu().findItem(102));
		idle();
		// The drawer item is expected to show an AlertDialog with a list; getLatestDialog returns
		// the most recently shown dialog, so no other dialog may open in between.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// The row view at that index, its position and the adapter's id for it are passed, so the
		// dialog's click listener sees the same values a real tap would give.
		list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
		idle();
	}

	private static BookViewerFragment viewer(AppMainActivity activity)
	{
		// The viewer is looked up by the tag "BookViewer"; its child fragment manager holds the
		// chapter pages that pages() walks.
		return (BookViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
	}

	/**
	 * The text of the page in view of each pane, by its collection's id.
	 */
	private static Map<String, String> pages(AppMainActivity activity)
	{
		// A TreeMap keeps the keys sorted, so keySet().toString() reads "[C01, C02]" whatever
		// order the panes were added in.
		Map<String, String> pages = new TreeMap<>();
		// Every child fragment is cast to ChapterFragment, and only resumed ones are read as the
		// pages in view; a later page with the same collection id replaces an earlier one in the
		// map.
		for (Fragment fragment : viewer(activity).getChildFragmentManager().getFragments()) {
			ChapterFragment page = (ChapterFragment) fragment;
			if (page.isResumed()) {
				String html = shadowOf(page.getWebView()).getLastLoadDataWithBaseURL().data;
				// Markup is reduced to plain text: script and style elements go with their bodies
				// ((?s) lets . cross newlines, \1 matches the same closing tag name), every other
				// tag becomes a space, whitespace runs shrink to one space and the ends are
				// trimmed. For example "<p>In <b>the</b>\n beginning</p>" becomes "In the
				// beginning".
				pages.put(page.requireArguments().getString("collection"), html.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", "")
						.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim());
			}
		}
		return pages;
	}

	@Test
	public void twoPanesShowBothCollectionsMoveTogetherAndStay()
	{
		AppMainActivity activity = AppMainActivityTest.start();

		chooseLayout(activity, 1);
		Map<String, String> pages = pages(activity);
		// Both keys mean both panes are resumed, each with its own collection.
		assertEquals("[C01, C02]", pages.keySet().toString());
		assertTrue(pages.get("C01"), pages.get("C01").contains(WEB_GEN_1));
		assertTrue(pages.get("C02"), pages.get("C02").contains(KJV_GEN_1));

		// Swiping the second pane moves the first (the layout's panes are linked)
		ViewPager second = activity.findViewById(0x00b0c002);
		// Only the second pane's pager is moved; draining the looper next lets the linked first
		// pane follow, and both then show Genesis 2.
		second.setCurrentItem(second.getCurrentItem() + 1);
		idle();
		pages = pages(activity);
		assertEquals("Genesis 2", AppMainActivityTest.title(activity));
		assertTrue(pages.get("C01"), pages.get("C01").contains("The heavens, the earth, and all their vast array were finished."));
		assertTrue(pages.get("C02"), pages.get("C02").contains("Thus the heavens and the earth were finished"));

		// Finishing and resetting the library before the next start makes the app read the layout
		// back from saved settings rather than from memory.
		activity.finish();
		((ScriptureApplication) RuntimeEnvironment.getApplication()).getLibrary().reset();
		AppMainActivity restarted = AppMainActivityTest.start();

		// Two panes after the restart show the layout choice was saved.
		assertEquals("[C01, C02]", pages(restarted).keySet().toString());
	}

	@Test
	public void referenceTappedInOnePaneOpensInTheOther()
	{
		AppMainActivity activity = AppMainActivityTest.start();
		chooseLayout(activity, 1);
		// Picks the resumed page of C02; if none is found, page stays null and the next line
		// throws.
		ChapterFragment page = null;
		for (Fragment fragment : viewer(activity).getChildFragmentManager().getFragments()) {
			if (fragment.isResumed() && "C02".equals(fragment.requireArguments().getString("collection"))) {
				page = (ChapterFragment) fragment;
			}
		}

		// The page's WebViewClient is called directly, as a tapped link would; the reference
		// belongs to the C02 pane that was tapped.
		shadowOf(page.getWebView()).getWebViewClient().shouldOverrideUrlLoading(page.getWebView(), "R:C02.JHN.3.16");
		idle();

		// Without the link the layout would drop to a single pane of the tapped collection
		Map<String, String> pages = pages(activity);
		assertEquals("John 3", AppMainActivityTest.title(activity));
		assertEquals("[C01, C02]", pages.keySet().toString());
		// Both panes show John 3 text, so the untapped C01 pane followed the tap too.
		assertTrue(pages.get("C01"), pages.get("C01").contains("Nicodemus"));
		assertTrue(pages.get("C02"), pages.get("C02").contains("Nicodemus"));
	}

	@Test
	public void verseByVerseFollowsEachVerseWithTheOtherCollections()
	{
		AppMainActivity activity = AppMainActivityTest.start();

		chooseLayout(activity, 2);

		// The verse-by-verse page must hold, in this order, the first collection's verse 1, then
		// the King James verse 1 led by the collection's name, then a following verse of the first
		// collection. Since second > first >= 0 and next > second, all three were found.
		String page = AppMainActivityTest.page(activity);
		int first = page.indexOf(WEB_GEN_1);
		int second = page.indexOf("King James Version " + KJV_GEN_1);
		int next = page.indexOf("The earth was formless and empty.");
		assertTrue(page, first >= 0 && second > first && next > second);
		// The verse-by-verse layout shows a single pane, so only one page is resumed.
		assertEquals(1, pages(activity).size());
	}
}
