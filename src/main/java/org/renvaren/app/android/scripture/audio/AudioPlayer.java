package org.renvaren.app.android.scripture.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

/**
 * Plays a chapter's audio from the assets; the media player is made on first use.
 */
public class AudioPlayer
{
	private final Context context;
	private MediaPlayer player = null;
	private float speed = 1.0f;

	public AudioPlayer(Context context)
	{
		this.context = context;
	}

	public void play(String assetPath)
	{
		if (player == null) {
			player = new MediaPlayer();
		}
		player.reset();
		try (AssetFileDescriptor file = context.getAssets().openFd(assetPath)) {
			player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			player.prepare();
			player.start();
			applySpeed();
		} catch (IOException e) {
			Log.e("AudioPlayer", "Cannot play " + assetPath, e);
		}
	}

	public void pause()
	{
		if (isPlaying()) {
			player.pause();
		}
	}

	public boolean isPlaying()
	{
		return player != null && player.isPlaying();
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
			player.setPlaybackParams(player.getPlaybackParams().setSpeed(speed));
		}
	}
}
