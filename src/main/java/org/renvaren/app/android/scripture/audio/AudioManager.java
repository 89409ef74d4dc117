package org.renvaren.app.android.scripture.audio;

import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.Chapter;

/**
 * Knows the audio of the chapter in view and runs it on the media controller's player.
 */
public class AudioManager
{
	private final MediaController mediaController;
	private String audioFile = "";

	public AudioManager(MediaController mediaController)
	{
		this.mediaController = mediaController;
	}

	/**
	 * The chapter's audio, or the book's for a book with one recording.
	 */
	public void prepare(Book book, Chapter chapter)
	{
		audioFile = chapter.hasAudio() ? chapter.getAudioFile() : book.getAudioFile();
	}

	public void pause()
	{
		mediaController.getAudioPlayer().pause();
	}
}
