/*
 * Holds the audio bar's visibility and AudioStatus next to the one AudioPlayer it creates and
 * hands out. show turns OFF into PAUSED, and hide sets OFF and pauses playback. update passes the
 * library's current book and chapter to the application's AudioManager.
 */
package org.renvaren.app.android.scripture.audio;

import android.content.Context;

import core.app.lib.engine.scripture.model.Library;
import org.renvaren.app.android.scripture.ScriptureApplication;

/**
 * The audio bar's state: whether it is shown and whether the audio plays.
 */
public class MediaController
{
	private final Context context;
	private final AudioPlayer audioPlayer;
	private boolean visible = false;
	private AudioStatus status = AudioStatus.OFF;

	public MediaController(Context context)
	{
		this.context = context;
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

	public void setStatus(AudioStatus status)
	{
		this.status = status;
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
		// PLAYING and PAUSED stay as they are; only OFF becomes PAUSED.
		if (status == AudioStatus.OFF) {
			status = AudioStatus.PAUSED;
		}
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

	/**
	 * Prepares the audio of the chapter shown.
	 */
	public void update()
	{
		ScriptureApplication app = (ScriptureApplication) context.getApplicationContext();
		Library library = app.getLibrary();
		// Without a current book or chapter nothing is prepared, and the previous audio stays
		// loaded.
		if (library.getCurrentBook() != null && library.getCurrentChapter() != null) {
			app.getAudioManager().prepare(library.getCurrentBook(), library.getCurrentChapter());
		}
	}
}
