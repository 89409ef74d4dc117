/*
 * Wraps one MediaPlayer created on first load. load sets the source from an absolute file path or
 * an asset, and play starts it with a 250 ms progress loop on the main thread. Pausing or
 * completion reports the time listened to analytics. An empty source means nothing is loaded, and
 * position, duration and seeking then leave the player alone.
 */
package org.renvaren.app.android.scripture.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.android.scripture.fragment.ChapterFragment;
import org.renvaren.app.lib.common.analytics.AnalyticsDispatcher;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;

import java.io.File;
import java.io.IOException;

/**
 * Plays a chapter's audio from the assets or a file, reporting the position four times a second
 * while playing; the media player is made on first use.
 */
public class AudioPlayer
{
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MediaPlayer player = null;
	private String source = "";
	private float speed = 1.0f;
	/**
	 * Set by each play, so a resumed stretch is measured on its own.
	 */
	private long startTime;
	private ChapterFragment.PlaybackListener playbackListener;
	private AudioListener audioListener;

	private final Runnable progress = new Runnable()
	{
		@Override
		public void run()
		{
			if (playbackListener != null) {
				playbackListener.onPlaybackProgress(getPosition());
			}
			// The loop reposts itself only while playing; after a pause or completion it stops,
			// leaving the listener with the last position.
			if (isPlaying()) {
				handler.postDelayed(this, 250);
			}
		}
	};

	public AudioPlayer(Context context)
	{
		this.context = context;
	}

	public void setListeners(ChapterFragment.PlaybackListener playbackListener, AudioListener audioListener)
	{
		this.playbackListener = playbackListener;
		this.audioListener = audioListener;
	}

	/**
	 * Makes the audio at this path (a file, else an asset) the one played.
	 */
	public void load(String path) throws IOException
	{
		if (player == null) {
			player = new MediaPlayer();
			player.setOnCompletionListener(mp -> {
				reportDuration();
				progress.run();
			});
		}
		// Loading the path already prepared keeps the player as it is, so a paused track resumes
		// instead of restarting.
		if (!path.equals(source)) {
			// stop resets the player, which MediaPlayer requires before setDataSource can be
			// called again.
			stop();
			if (new File(path).isAbsolute()) {
				player.setDataSource(path);
			} else {
				// An asset is read through a descriptor with its offset and length, not a path.
				try (AssetFileDescriptor file = context.getAssets().openFd(path)) {
					player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				}
			}
			player.prepare();
			// source is set only after prepare succeeds, so after an IOException it stays empty
			// and play does nothing.
			source = path;
		}
	}

	public void play()
	{
		if (!source.isEmpty() && !isPlaying()) {
			player.start();
			// Speed is applied after start because applySpeed skips a paused player.
			applySpeed();
			startTime = SystemClock.elapsedRealtime();
			analytics().notifyAudioPlay((AnalyticsEventAudioPlay) new AnalyticsEventAudioPlay()
					.withAttribute("file", new File(source).getName()));
			// Removing before posting keeps a single progress loop.
			handler.removeCallbacks(progress);
			handler.post(progress);
			if (audioListener != null) {
				audioListener.onAudioStarted();
			}
		}
	}

	public void pause()
	{
		if (isPlaying()) {
			player.pause();
			reportDuration();
		}
	}

	/**
	 * Pauses and forgets the audio loaded.
	 */
	public void stop()
	{
		// Pausing first reports the duration before the source is cleared.
		pause();
		if (player != null) {
			player.reset();
		}
		source = "";
	}

	private void reportDuration()
	{
		// Whole seconds, truncated: 2.9 s reports 2.
		int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
		analytics().notifyAudioDuration((AnalyticsEventAudioDuration) new AnalyticsEventAudioDuration()
				.withAttribute("file", new File(source).getName()).withMetric("duration", seconds));
	}

	private AnalyticsDispatcher analytics()
	{
		return ((ScriptureApplication) context.getApplicationContext()).getAnalytics();
	}

	public boolean isPlaying()
	{
		return player != null && player.isPlaying();
	}

	/**
	 * In milliseconds, 0 with nothing loaded.
	 */
	public int getPosition()
	{
		return source.isEmpty() ? 0 : player.getCurrentPosition();
	}

	public int getDuration()
	{
		return source.isEmpty() ? 0 : player.getDuration();
	}

	public void seekTo(int position)
	{
		if (!source.isEmpty()) {
			player.seekTo(position);
		}
	}

	public void setSpeed(float speed)
	{
		this.speed = speed;
		applySpeed();
	}

	/**
	 * Setting the speed starts a paused player, so it is only set while playing.
	 */
	private void applySpeed()
	{
		if (isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			player.setPlaybackParams(new PlaybackParams().setSpeed(speed));
		}
	}
}
