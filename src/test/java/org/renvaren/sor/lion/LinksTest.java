package org.renvaren.sor.lion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class LinksTest
{
	@Before
	public void runTasksInline()
	{
		// Background tasks run inside the call that starts them, so page and popup loads are
		// finished when the test reads them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps a link of the page in view (the page's web view hands the address on); returns the
	 * page's HTML before the tap.
	 */
	private static String tap(AppMainActivity activity, String url)
	{
		BookViewerFragment viewer = (BookViewerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
		for (Fragment fragment : viewer.getChildFragmentManager().getFragments()) {
			// Only the first resumed page found gets the tap; in a single-pane layout that is the
			// page in view.
			if (fragment.isResumed()) {
				WebView view = ((ChapterFragment) fragment).getWebView();
				// The HTML is read before the tap because the tap may load a new page, after which
				// the old content can no longer be read here.
				String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
				shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
				idle();
				return html;
			}
		}
		// With no resumed page nothing is tapped and the empty string makes the callers'
		// contains() checks fail rather than throw.
		return "";
	}

	/**
	 * The HTML of the popup shown: the web view in the latest dialog.
	 */
	static String popup()
	{
		// The decor view is the root of the dialog's window, so the search below covers everything
		// the dialog shows.
		return shadowOf(find(ShadowDialog.getLatestDialog().getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
	}

	private static WebView find(View view)
	{
		WebView found = view instanceof WebView ? (WebView) view : null;
		// Depth-first search that stops at the first WebView found; it returns null when the tree
		// has none. For decor view, then a frame, then a WebView, the WebView is found two levels
		// down.
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found = find(((ViewGroup) view).getChildAt(i));
		}
		return found;
	}

	@Test
	public void linksOpenTheirPopups()
	{
		AppMainActivity activity = AppMainActivityTest.start();

		tap(activity, "W:word");
		assertTrue(popup(), popup().contains("The Greek \"Logos\": word, message or reason"));

		// Opening John 1 first means the F:1 and X:1 taps that follow act on that chapter's page.
		tap(activity, "R:C01.JHN.1");
		tap(activity, "F:1");
		assertTrue(popup(), popup().contains("stands for the Greek"));
		tap(activity, "X:1");
		// The X popup itself holds a reference link, so it can be followed further.
		assertTrue(popup(), popup().contains("href=\"R:C01.GEN.1.1\""));
	}

	@Test
	public void verseByVerseNoteLinksOpenTheirOwnVersesNotes()
	{
		ScriptureApplication app = (ScriptureApplication) RuntimeEnvironment.getApplication();
		// commit() writes the preferences synchronously, so the book and layout are stored before
		// start() reads them.
		app.getAppPreferences().edit().putString("book", "JHN").putString("current-layout", "verse-by-verse").commit();
		AppMainActivity activity = AppMainActivityTest.start();

		// After the element with id "v5" the lazy .*? takes the nearest F link and then the
		// nearest X link; without DOTALL all three must lie on one line. The pattern runs on the
		// page as it was before the F:1 tap.
		Matcher links = Pattern.compile("id=\"v5\".*?href=\"(F:\\d+)\".*?href=\"(X:\\d+)\"").matcher(tap(activity, "F:1"));
		assertTrue(popup(), popup().contains("stands for the Greek"));
		assertTrue(links.find());
		// Verse 5's own links open popups that differ from those of F:1, as the next assertions
		// check.
		tap(activity, links.group(1));
		assertTrue(popup(), popup().contains("can also be read"));
		tap(activity, links.group(2));
		assertTrue(popup(), popup().contains("href=\"R:C01.GEN.1.4\""));
	}

	@Test
	public void referenceToAnotherCollectionOpensThere()
	{
		AppMainActivity activity = AppMainActivityTest.start();
		tap(activity, "R:C01.JHN.1");
		((TextView) ((ViewGroup) activity.findViewById(ResourceIds.toolbar_controls)).getChildAt(2)).performClick();
		idle();
		ListView chapters = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		chapters.performItemClick(chapters.getChildAt(0), 0, 0);
		idle();

		// The introduction's HTML, read before the tap, holds a link to John 1 of C02 labelled
		// with the collection's name.
		assertTrue(tap(activity, "R:C02.JHN.1").contains("<a href=\"R:C02.JHN.1\">King James Version</a>"));

		// After the tap the page in view is the King James text of John 1.
		assertTrue(AppMainActivityTest.page(activity).contains("And the light shineth in darkness"));
	}

	@Test
	public void imageTapOpensTheViewer()
	{
		AppMainActivity activity = AppMainActivityTest.start();

		// The page holds the image link before the tap; the tap starts another activity instead of
		// loading a page.
		assertTrue(tap(activity, "I:light.png").contains("href=\"I:light.png\""));

		// The started intent is taken from the application's queue and used to build the image
		// viewer through its full setup.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		AppImageViewerActivity viewer = Robolectric.buildActivity(AppImageViewerActivity.class, started).setup().get();
		ImageView image = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
		// A positive intrinsic width shows the picture was decoded into the view.
		assertTrue(image.getDrawable().getIntrinsicWidth() > 0);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a single tap.
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// Advancing the looper clock by one second runs any handling the view posts with a delay
		// after the tap, so finishing is complete before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void deepLinkToRunningAppOpensItsVerse()
	{
		ActivityController<AppMainActivity> controller = Robolectric.buildActivity(AppMainActivity.class).setup();
		idle();
		// A browsable VIEW intent for the web address, as a browser would send it.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/bible/JHN.3.16"));
		link.addCategory(Intent.CATEGORY_BROWSABLE);

		// resolveActivity matches the manifest's intent filters; singleTask launch mode means a
		// running instance receives the link through onNewIntent, which controller.newIntent plays
		// out on the same activity.
		ActivityInfo target = controller.get().getPackageManager().resolveActivity(link, 0).activityInfo;
		assertEquals(AppMainActivity.class.getName(), target.name);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
		controller.newIntent(link);
		idle();

		assertEquals("John 3", AppMainActivityTest.title(controller.get()));
	}

	@Test
	public void verseOfTheDayNotificationOpensTheVerse() throws Exception
	{
		ScriptureApplication app = (ScriptureApplication) RuntimeEnvironment.getApplication();
		app.getPageLoader().initializeContent();
		app.getLibrary().getConfig().getFeatures().setBoolean("verse-of-the-day", true);
		AppMainActivityTest.start();

		// The first scheduled alarm's PendingIntent is sent as the alarm would send it; send() can
		// throw CanceledException, hence throws Exception.
		shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
		idle();

		Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		// The notification's title holds the verse reference.
		String verse = notification.extras.getString(Notification.EXTRA_TITLE);
		assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).length() > 0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		AppMainActivity opened = Robolectric.buildActivity(AppMainActivity.class, open).setup().get();
		idle();
		// The opened chapter's title followed by ":" must start the reference, so "John 3:16"
		// matches a title of "John 3".
		assertTrue(verse, verse.startsWith(AppMainActivityTest.title(opened) + ":"));
	}

	@Test
	public void referenceDrawerItemOpensItsChapter()
	{
		AppMainActivity activity = AppMainActivityTest.start();
		NavigationView drawer = activity.findViewById(ResourceIds.navigation_drawer);

		activity.onNavigationItemSelected(drawer.getMenu().findItem(1001));
		idle();

		assertEquals("John 3", AppMainActivityTest.title(activity));
	}
}
