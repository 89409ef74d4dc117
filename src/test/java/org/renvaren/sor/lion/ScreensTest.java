/*
 * Robolectric tests of the screens the main activity shows in its content container besides the
 * chapter viewer: the contents page, a song book's list, search, history, about, and sharing the
 * app. Helpers drive the activity as a user would, through drawer items and the toolbar's home
 * button, and find lists and controls by looking into the fragment in the container. The main
 * looper is drained after each action, so fragment changes and loads finish before the assertions.
 */
package org.renvaren.sor.lion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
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

	private static void drawer(AppMainActivity activity, int id)
	{
		NavigationView nav = activity.findViewById(ResourceIds.navigation_drawer);
		// The menu item is looked up by id in the drawer's menu and handed to the activity's
		// listener, as a tap on it would.
		activity.onNavigationItemSelected(nav.getMenu().findItem(id));
		idle();
	}

	private static void home(AppMainActivity activity)
	{
		// android.R.id.home is the id the action bar gives its home button.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		idle();
	}

	/**
	 * The screen in the content container.
	 */
	private static View screen(AppMainActivity activity)
	{
		// Whatever fragment is in the container at the moment; its view is the screen being
		// tested.
		return activity.getSupportFragmentManager().findFragmentById(ResourceIds.containerId).getView();
	}

	/**
	 * The list of the screen in view: the screen itself or its last child.
	 */
	private static ListView list(AppMainActivity activity)
	{
		View view = screen(activity);
		// If the screen is not itself a ListView, its last child is taken as the list, so screens
		// with controls above their list still work.
		return (ListView) (view instanceof ListView ? view : ((ViewGroup) view).getChildAt(((ViewGroup) view).getChildCount() - 1));
	}

	private static String line(AppMainActivity activity, int position)
	{
		// The line text is the adapter item's toString().
		return list(activity).getAdapter().getItem(position).toString();
	}

	private static void tapLine(AppMainActivity activity, int position)
	{
		// The click listener gets no row view and id 0, so only the position carries meaning.
		list(activity).performItemClick(null, position, 0);
		idle();
	}

	@Test
	public void contentsPageLinksAndReferences()
	{
		ScriptureApplication app = (ScriptureApplication) RuntimeEnvironment.getApplication();
		app.getPageLoader().initializeContent();
		// The contents page feature is switched on before the start, so the app opens on the
		// contents page rather than the viewer.
		app.getLibrary().getConfig().getFeatures().setBoolean("contents-page", true);
		AppMainActivity activity = AppMainActivityTest.start();
		assertEquals("Contents", AppMainActivityTest.title(activity));

		ViewGroup items = (ViewGroup) ((ViewGroup) screen(activity)).getChildAt(0);
		// Child 2 opens the "Gospels" group, and the same items container is refilled, so child 0
		// now reads "John 3".
		items.getChildAt(2).performClick();
		idle();
		assertEquals("Gospels", AppMainActivityTest.title(activity));
		assertEquals("John 3", ((TextView) items.getChildAt(0)).getText().toString());

		items.getChildAt(0).performClick();
		idle();
		assertEquals("John 3", AppMainActivityTest.title(activity));
		assertTrue(AppMainActivityTest.page(activity).contains("Nicodemus"));

		// Home goes up from the chapter to the Gospels level of the contents page.
		home(activity);
		assertEquals("Gospels", AppMainActivityTest.title(activity));

		// Back to the viewer the contents page cleared the book for
		((ViewGroup) ((ViewGroup) screen(activity)).getChildAt(0)).getChildAt(0).performClick();
		drawer(activity, 100);
		activity.onBackPressed();
		idle();
		assertEquals("John 3", AppMainActivityTest.title(activity));
		assertTrue(AppMainActivityTest.page(activity).contains("Nicodemus"));
	}

	@Test
	public void songBookListsItsSongs()
	{
		AppMainActivity activity = AppMainActivityTest.start();

		NavigationTest.choose(activity, 1, 4);
		// Each line is the song's number, two spaces and its title, so index 1 is song 2.
		assertEquals("2  Evening Rest", line(activity, 1));
		tapLine(activity, 1);
		assertTrue(AppMainActivityTest.page(activity).contains("The day is done"));

		// Home returns from the song to its book's list.
		home(activity);
		assertEquals("3  Walking Song", line(activity, 2));
	}

	@Test
	public void searchResultOpensItsChapter()
	{
		AppMainActivity activity = AppMainActivityTest.start();
		NavigationTest.choose(activity, 1, 1);
		drawer(activity, 101);
		ViewGroup row = (ViewGroup) ((ViewGroup) screen(activity)).getChildAt(0);

		((EditText) row.getChildAt(0)).setText("Nicodemus");
		row.getChildAt(1).performClick();
		idle();
		// The title shows the query between curly quotes (U+201C and U+201D).
		assertEquals("\u201CNicodemus\u201D", AppMainActivityTest.title(activity));

		// The first result is in John 3, so tapping it opens that chapter.
		tapLine(activity, 0);
		assertEquals("John 3", AppMainActivityTest.title(activity));
	}

	@Test
	public void historyListsVisitsAndClears()
	{
		AppMainActivity activity = AppMainActivityTest.start();
		NavigationTest.choose(activity, 1, 1);
		NavigationTest.choose(activity, 2, 3);

		drawer(activity, 103);
		assertEquals("History", AppMainActivityTest.title(activity));
		// Visits are listed newest first, each line starting with the reference followed by a
		// newline.
		assertTrue(line(activity, 0).startsWith("John 3\n"));
		assertTrue(line(activity, 1).startsWith("John 1\n"));

		// A visit opened from the list stays current in the viewer that Back returns to
		tapLine(activity, 1);
		activity.onBackPressed();
		idle();
		activity.onBackPressed();
		idle();
		// After the two Backs the viewer shows John 1, the visit chosen from the list, not John 3
		// that was current before.
		assertEquals("John 1", AppMainActivityTest.title(activity));
		assertTrue(AppMainActivityTest.page(activity).contains("In the beginning was the Word"));
		drawer(activity, 103);

		Toolbar toolbar = activity.findViewById(ResourceIds.toolbar);
		MenuItem clear = toolbar.getMenu().findItem(ResourceIds.menu_clear_history);
		assertTrue(clear.isVisible());
		// No idle follows, so clearing must empty the list within this call.
		activity.onOptionsItemSelected(clear);
		assertEquals(0, list(activity).getCount());
	}

	@Test
	public void aboutShowsItsPageAndBackReturns()
	{
		AppMainActivity activity = AppMainActivityTest.start();

		drawer(activity, 402);
		assertEquals("About", AppMainActivityTest.title(activity));
		// The About screen is a WebView itself, so its loaded HTML is read straight from it.
		String html = shadowOf((WebView) screen(activity)).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("A sample reader"));

		activity.onBackPressed();
		idle();
		// Back returns to the viewer at its starting chapter, Genesis 1.
		assertEquals("Genesis 1", AppMainActivityTest.title(activity));
	}

	@Test
	public void shareAppSendsTheLink()
	{
		AppMainActivity activity = AppMainActivityTest.start();

		drawer(activity, 300);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The started activity is a chooser; the send intent it wraps sits in EXTRA_INTENT and
		// carries the app's name and link as text.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Lion Reader https://example.org/lion-reader", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
