/*
 * Robolectric tests that appearance and reader settings change the page HTML and the window. They
 * check that the changes survive a restart or take effect on Back. Helpers open a drawer item by
 * id or click the first view whose text matches, and idle the main looper afterwards so the
 * re-rendered page can be read.
 */
package org.renvaren.sor.lion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppearanceSettingsTest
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

	private static void openDrawerItem(AppMainActivity activity, int id)
	{
		NavigationView drawer = activity.findViewById(ResourceIds.navigation_drawer);
		activity.onNavigationItemSelected(drawer.getMenu().findItem(id));
		idle();
	}

	private static void click(View root, String text)
	{
		ArrayList<View> found = new ArrayList<>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Throws if no view carries the text, because get(0) on an empty list fails.
		found.get(0).performClick();
		idle();
	}

	private static void assertNightAt21(AppMainActivity activity)
	{
		String html = AppMainActivityTest.html(activity);
		assertTrue(html, html.contains("font-size:21px"));
		assertTrue(html, html.contains("color:#E0E0E0;background-color:#000000;"));
		// The window background must turn black as well as the page.
		assertEquals(Color.BLACK, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
	}

	@Test
	public void biggerTextAndNightThemeShowAndStayAfterRestart()
	{
		AppMainActivity activity = AppMainActivityTest.start();
		// 20px is the starting text size, and one A+ step reaches 21px.
		assertTrue(AppMainActivityTest.html(activity).contains("font-size:20px"));

		openDrawerItem(activity, 401);
		View popup = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		click(popup, "A+");
		click(popup, "Night");

		assertNightAt21(activity);
		activity.finish();
		((ScriptureApplication) RuntimeEnvironment.getApplication()).getLibrary().reset();
		assertNightAt21(AppMainActivityTest.start());
	}

	@Test
	public void settingsChangedAreAppliedOnBack()
	{
		// Makes the activity open John 3 on start, through the default shared preferences.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("book", "JHN").putInt("chapter", 3).commit();
		AppMainActivity activity = AppMainActivityTest.start();
		assertTrue(AppMainActivityTest.page(activity).contains("3 Jesus answered"));
		// There is no .wj style yet, so red letters start off.
		assertFalse(AppMainActivityTest.html(activity).contains(".wj{"));

		openDrawerItem(activity, 400);
		View settings = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Settings").requireView();
		((CheckBox) settings.findViewWithTag("verse-numbers")).performClick();
		((CheckBox) settings.findViewWithTag("red-letters")).performClick();
		activity.onBackPressed();
		idle();

		assertEquals("John 3", AppMainActivityTest.title(activity));
		String page = AppMainActivityTest.page(activity);
		// With verse numbers off, the 3 before "Jesus answered" is gone.
		assertTrue(page, page.contains("with him.\" Jesus answered"));
		String html = AppMainActivityTest.html(activity);
		assertTrue(html, html.contains(".wj{color:#b00000}"));
		// Red letters add the .wj colour rule and wrap the spoken words in a wj span.
		assertTrue(html, html.contains("<span class=\"wj\">\"Most certainly"));
	}
}
