/*
 * Robolectric tests that drive the main activity through its navigation drawer. One test checks
 * that a name entered in a form still appears in the users list after the activity is torn down
 * and started again, and that the share menu sends it. The other tests check that analytics events
 * reach the listener only when analytics is enabled, by reading the messages it logs under the tag
 * "Analytics". AsyncTasks run inline and the main looper is idled after each UI step, so results
 * are settled before assertions.
 */
package org.renvaren.sor.lion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsersAnalyticsTest
{
	@Before
	public void runTasksInline()
	{
		// Runs each AsyncTask's work synchronously on the calling thread, so background loading
		// has finished by the time a test inspects views.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void drawer(AppMainActivity activity, int itemId)
	{
		NavigationView drawer = activity.findViewById(ResourceIds.navigation_drawer);
		drawer.getMenu().performIdentifierAction(itemId, 0);
		// Runs work the menu action posted to the main looper, such as fragment transactions, so
		// the caller can find the new fragment by tag.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Starts the app, chooses John 1 and pauses; returns what reached the analytics listener.
	 */
	private static List<String> analyticsOfAVisit()
	{
		ActivityController<AppMainActivity> controller = Robolectric.buildActivity(AppMainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		NavigationTest.choose(controller.get(), 1, 1);
		// The expected event list ends with "Session end", which the test expects pausing to
		// produce.
		controller.pause();
		List<String> events = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			events.add(item.msg);
		}
		return events;
	}

	@Test
	public void addedUserIsListedAfterRestartAndShared()
	{
		ActivityController<AppMainActivity> controller = Robolectric.buildActivity(AppMainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		AppMainActivity activity = controller.get();
		drawer(activity, 350);
		ViewGroup form = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("Users_Add").getView();
		((EditText) form.getChildAt(0)).setText("Anna");
		form.getChildAt(1).performClick();
		activity.finish();
		// The activity is destroyed and the library reset, so the list checked below comes from a
		// fresh start rather than the live activity.
		controller.pause().stop().destroy();
		((ScriptureApplication) RuntimeEnvironment.getApplication()).getLibrary().reset();

		AppMainActivity restarted = AppMainActivityTest.start();
		drawer(restarted, 360);
		ListView list = (ListView) restarted.getSupportFragmentManager().findFragmentByTag("Users_List").getView();
		assertEquals("Users", AppMainActivityTest.title(restarted));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Anna", list.getAdapter().getItem(0));

		shadowOf(restarted).clickMenuItem(ResourceIds.menu_share);
		Intent chooser = shadowOf(restarted).getNextStartedActivity();
		// Sharing starts a chooser; the intent carrying the text is wrapped inside it as
		// EXTRA_INTENT.
		Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Anna", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void enabledAnalyticsGetSessionAndScreenViews()
	{
		ScriptureApplication app = (ScriptureApplication) RuntimeEnvironment.getApplication();
		app.getPageLoader().initializeContent();
		// As a configuration with <analytics enabled="true"/>
		app.getAppConfig().getAnalyticsSettings().setEnabled(true);

		List<String> events = analyticsOfAVisit();

		// Attributes print in key order because the listener copies them into a TreeMap; the
		// Genesis view comes from the first screen, before John 1 is chosen.
		assertEquals(Arrays.asList("Session start",
				"Screen view GEN {bookAbbrev=Gen, bookCol=C01, bookId=GEN, chapter=1}",
				"Screen view JHN {bookAbbrev=Jn, bookCol=C01, bookId=JHN, chapter=1}",
				"Session end"), events);
	}

	@Test
	public void disabledAnalyticsGetNothing()
	{
		// Analytics is not enabled here, and Robolectric gives each test a fresh application, so
		// the flag set in the other test does not carry over.
		assertEquals(new ArrayList<String>(), analyticsOfAVisit());
	}
}
