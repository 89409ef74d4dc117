/*
 * Robolectric tests of the main activity's first screen and of a book given as HTML. The file also
 * holds helpers that other tests reuse: start builds and idles the activity, title joins the
 * visible title-bar texts, and html and page return the markup and plain text of the page in view.
 * The page in view is the resumed ChapterFragment among the BookViewer fragment's children.
 */
package org.renvaren.sor.lion;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.android.scripture.fragment.BookViewerFragment;
import org.renvaren.app.android.scripture.fragment.ChapterFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppMainActivityTest
{
	@Before
	public void runTasksInline()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static AppMainActivity start()
	{
		// setup drives the activity through create, start, resume and becoming visible, and idling
		// then runs the work they posted.
		AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * The text the title bar shows: its visible text views, in order.
	 */
	static String title(AppMainActivity activity)
	{
		StringBuilder text = new StringBuilder();
		ViewGroup controls = activity.findViewById(ResourceIds.toolbar_controls);
		for (int i = 0; i < controls.getChildCount(); i++) {
			View child = controls.getChildAt(i);
			if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
				text.append(((TextView) child).getText()).append(' ');
			}
		}
		// Each text is followed by a space and the end is trimmed, so two views give "Genesis 1".
		return text.toString().trim();
	}

	/**
	 * The HTML the web view of the page in view was given.
	 */
	static String html(AppMainActivity activity)
	{
		BookViewerFragment viewer = (BookViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
		for (Fragment fragment : viewer.getChildFragmentManager().getFragments()) {
			// Every child fragment is cast to ChapterFragment. If none is resumed, the method
			// returns "".
			ChapterFragment page = (ChapterFragment) fragment;
			if (page.isResumed()) {
				return shadowOf(page.getWebView()).getLastLoadDataWithBaseURL().data;
			}
		}
		return "";
	}

	/**
	 * The text of the page in view: its HTML without tags.
	 */
	static String page(AppMainActivity activity)
	{
		// Script and style blocks are removed first, contents included, with the backreference
		// requiring the matching closing tag. Each remaining tag then becomes a space and runs of
		// whitespace collapse, so "<p>In <b>the</b></p>" gives "In the".
		return html(activity).replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", "").replaceAll("<[^>]+>", " ")
				.replaceAll("\\s+", " ").trim();
	}

	@Test
	public void startShowsFirstChapter()
	{
		AppMainActivity activity = start();

		String title = title(activity);
		String page = page(activity);
		System.out.println("Title: " + title);
		System.out.println("Page: " + page);
		assertTrue(title, title.startsWith("Genesis"));
		assertTrue(page, page.contains("In the beginning, God created the heavens and the earth."));
		NavigationView drawer = activity.findViewById(ResourceIds.navigation_drawer);
		assertNotNull(drawer.getMenu().findItem(101));
		// The page's script may not read other local files or other origins
		WebSettings settings = AnnotationsTest.currentPage(activity).getWebView().getSettings();
		// Both settings must be off; either one on by itself fails the check.
		assertFalse(settings.getAllowFileAccessFromFileURLs() || settings.getAllowUniversalAccessFromFileURLs());
	}

	@Test
	public void htmlBookShowsItsHtmlWithItsStyleAndScript()
	{
		((ScriptureApplication) RuntimeEnvironment.getApplication()).getAppPreferences().edit().putString("book", "INT").commit();
		AppMainActivity activity = start();

		String html = html(activity);
		// The regex checks the order: the book's style, then a body that starts with its h1, then
		// its script.
		assertTrue(html, html.matches("(?s).*<style>[^<]*h1\\{color:#805030}\\s*</style>.*<body>"
				+ "<h1>Reading guide</h1>.*<script>document.title='Reading guide';\\s*</script>.*"));

		// Its page has no verses, yet it is not empty where empty chapters are hidden
		((ScriptureApplication) RuntimeEnvironment.getApplication()).getLibrary().getConfig().getFeatures().setBoolean("hide-empty-chapters", true);
		NavigationTest.choose(activity, 1, 0);
		NavigationTest.choose(activity, 1, 5);
		assertTrue(html(activity), html(activity).contains("<h1>Reading guide</h1>"));
	}
}
