/*
 * Robolectric tests of the audio bar's play, pause and speed controls and of pausing on swipe.
 * They also cover audio fetched through DownloadManager, listed under Downloads and played from
 * the saved file, and double taps that toggle full screen. MediaPlayer is shadowed so that every
 * source lasts 4 seconds, each new player's shadow is collected, and the playback speed set is
 * kept in a static field.
 */
package org.renvaren.sor.lion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.SeekBarView;
import org.renvaren.app.android.scripture.DrawableResources;
import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTest.SpeedShadow.class)
public class AudioTest
{
	@Implements(MediaPlayer.class)
	public static class SpeedShadow extends ShadowMediaPlayer
	{
		/**
		 * The field is static because each player gets its own shadow instance. The test reads the
		 * last speed set on any of them.
		 */
		static float speed;

		@Implementation
		protected void setPlaybackParams(PlaybackParams params)
		{
			speed = params.getSpeed();
		}
	}

	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private final ScriptureApplication app = (ScriptureApplication) RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Every data source reports a 4000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
		// Collected so that the download test can check the data source of the newest player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void menu(AppMainActivity activity, int id)
	{
		Toolbar toolbar = activity.findViewById(ResourceIds.toolbar);
		// Fails if the item is hidden, so a test cannot use an action the toolbar does not offer.
		assertTrue(toolbar.getMenu().findItem(id).isVisible());
		activity.onOptionsItemSelected(toolbar.getMenu().findItem(id));
		idle();
	}

	private static ViewGroup bar(AppMainActivity activity)
	{
		return activity.findViewById(ResourceIds.barAudioControls);
	}

	/**
	 * Taps the audio bar's button: 0 play/pause, 2 speed.
	 */
	private static void tap(AppMainActivity activity, int button)
	{
		// Child 1 of the bar is the seek bar, which the first test reads.
		bar(activity).getChildAt(button).performClick();
		idle();
	}

	private boolean playing()
	{
		return app.getMediaController().isPlaying();
	}

	@Test
	public void audioBarPlaysPausesSetsSpeedAndSwipePauses()
	{
		AppMainActivity activity = AppMainActivityTest.start();
		assertEquals(View.GONE, bar(activity).getVisibility());

		menu(activity, ResourceIds.menu_show_audio);
		assertEquals(View.VISIBLE, bar(activity).getVisibility());

		tap(activity, 0);
		assertTrue(playing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Advancing the clock one second through a 4000 ms track must move the seek bar past 0.
		assertTrue(((SeekBarView) bar(activity).getChildAt(1)).getProgress() > 0);

		tap(activity, 0);
		assertFalse(playing());

		tap(activity, 0);
		tap(activity, 2);
		// Opening the speed list pauses playback: play was tapped just before, yet the button
		// shows the play icon again.
		assertEquals(DrawableResources.ic_action_playback_play_light,
				shadowOf(((ImageButton) bar(activity).getChildAt(0)).getDrawable()).getCreatedFromResId());
		ListView speeds = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Row 4 of the speed list sets 1.5×, which the next tap on play applies.
		speeds.performItemClick(null, 4, 0);
		tap(activity, 0);
		assertEquals(1.5f, SpeedShadow.speed, 0.001f);

		swipe(activity);
		assertFalse(playing());
	}

	private static void swipe(AppMainActivity activity)
	{
		((ViewPager) activity.findViewById(0x00b0c001)).setCurrentItem(1);
		idle();
	}

	@Test
	public void webAudioDownloadedIsListedAndPlaysFromTheFile() throws Exception
	{
		AppMainActivity activity = AppMainActivityTest.start();
		swipe(activity);
		menu(activity, ResourceIds.menu_show_audio);

		tap(activity, 0);
		// Genesis 2 has no local file, so play enqueues a download instead of starting.
		assertFalse(playing());
		ShadowDownloadManager service = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		// The configuration keeps the id of the enqueued request, and that id finds the request in
		// the shadow service.
		ShadowRequest request = shadowOf(service.getRequest(app.getLibrary().getConfig().getDownloadId()));
		assertEquals("https://example.org/audio/C01-GEN-002.wav", request.getUri().toString());
		File file = new File(request.getDestination().getPath());
		// A one-byte file at the destination, marked successful and announced by the completion
		// broadcast, is what the app then finds as downloaded.
		Files.write(file.toPath(), new byte[]{1});
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		idle();

		NavigationView drawer = activity.findViewById(ResourceIds.navigation_drawer);
		// Drawer item 310 opens the Downloads list, which names the file by collection, book and
		// chapter.
		activity.onNavigationItemSelected(drawer.getMenu().findItem(310));
		idle();
		assertEquals("Downloads", AppMainActivityTest.title(activity));
		ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(ResourceIds.containerId).getView();
		assertEquals("C01-GEN-002.wav", list.getAdapter().getItem(0));

		activity.onBackPressed();
		idle();
		tap(activity, 0);
		assertTrue(playing());
		// The newest player plays the downloaded file's path, not the web address.
		assertEquals(DataSource.toDataSource(file.getPath()), players.get(players.size() - 1).getDataSource());
	}

	@Test
	public void doubleTapsHideAndShowTheTitleBar()
	{
		AppMainActivity activity = AppMainActivityTest.start();
		View page = ((ViewGroup) activity.findViewById(0x00b0c001)).getChildAt(0);

		doubleTap(page);
		assertFalse(activity.getSupportActionBar().isShowing());
		doubleTap(page);
		assertTrue(activity.getSupportActionBar().isShowing());

		// Back also ends full screen
		doubleTap(page);
		// Back in full screen restores the bars and stays on Genesis 1 rather than leaving.
		activity.onBackPressed();
		idle();
		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals("Genesis 1", AppMainActivityTest.title(activity));

		// A full-screen book chosen in the selector hides the bars, and Back leaves as at its start
		NavigationTest.choose(activity, 1, 2);
		assertFalse(activity.getSupportActionBar().isShowing());
		activity.onBackPressed();
		idle();
		// Back from a book opened in full screen finishes the activity.
		assertTrue(activity.isFinishing());
	}

	private static void doubleTap(View view)
	{
		long time = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		for (int i = 0; i < 4; i++) {
			// Down times are time, time, time + 200 and time + 200. Event times are 0, 100, 200
			// and 300 ms later. The second tap therefore starts 200 ms after the first, inside the
			// platform's 300 ms double-tap timeout.
			view.dispatchTouchEvent(MotionEvent.obtain(time + (i / 2) * 200, time + i * 100, actions[i], 10, 10, 0));
		}
		idle();
		// Advancing a second lets the gesture detector's pending timeouts and the resulting UI
		// changes run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
