package org.renvaren.app.android.scripture.audio;

import android.content.Context;

/**
 * The audio bar's state: whether it is shown and whether the audio plays.
 */
public class MediaController
{
	private final AudioPlayer audioPlayer;
	private boolean visible = false;
	private AudioStatus status = AudioStatus.OFF;

	public MediaController(Context context)
	{
		audioPlayer = new AudioPlayer(context);
	}

	public AudioPlayer getAudioPlayer()
	{
		return audioPlayer;
	}

	public AudioStatus getStatus()
	{
		return status;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public boolean isPlaying()
	{
		return audioPlayer.isPlaying();
	}

	public void show()
	{
		visible = true;
	}

	/**
	 * Hides the bar and stops the audio.
	 */
	public void hide()
	{
		visible = false;
		status = AudioStatus.OFF;
		audioPlayer.pause();
	}

	public void update()
	{
	}
}
