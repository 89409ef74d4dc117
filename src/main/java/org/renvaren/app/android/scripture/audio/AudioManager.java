package org.renvaren.app.android.scripture.audio;

import android.content.Context;
import android.util.Log;

import core.app.android.common.AppServices;
import core.app.lib.engine.common.download.DownloadProgress;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.Chapter;
import org.renvaren.app.android.scripture.ScriptureApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Knows the audio of the chapter in view and runs it on the media controller's player.
 */
public class AudioManager
{
	private final Context context;
	private final MediaController mediaController;
	private String audioFile = "";
	/** The chapter's timings: each phrase's start and end (milliseconds) and verse. */
	private final List<int[]> timings = new ArrayList<>();

	public AudioManager(Context context, MediaController mediaController)
	{
		this.context = context;
		this.mediaController = mediaController;
	}

	/**
	 * The chapter's audio, or the book's for a book with one recording; another chapter's audio
	 * stops.
	 */
	public void prepare(Book book, Chapter chapter)
	{
		// A chapter's own audio comes first, else the book's single recording.
		String file = chapter.hasAudio() ? chapter.getAudioFile() : book.getAudioFile();
		// The same file keeps playing, so moving between chapters that share the book's audio
		// neither stops it nor rereads timings.
		if (!file.equals(audioFile)) {
			mediaController.getAudioPlayer().stop();
			audioFile = file;
			timings.clear();
			// Cleared even when the new chapter has none, so verse lookups give 0 and not another
			// chapter's verses.
			if (chapter.hasTimings()) {
				readTimings(chapter.getTimingFile());
			}
		}
	}

	/**
	 * Timings in the assets.
	 */
	private void readTimings(String path)
	{
		try (InputStream in = context.getAssets().open(path)) {
			timings.addAll(readTimings(in));
		} catch (IOException e) {
			// An unreadable file is only logged; the chapter then plays without timings.
			Log.e("AudioManager", "Cannot read " + path, e);
		}
	}

	/**
	 * Timing lines: for each phrase its start and end (seconds) and verse ("1a"), tab separated;
	 * each as its start and end (milliseconds) and verse number.
	 */
	public static List<int[]> readTimings(InputStream in) throws IOException
	{
		List<int[]> timings = new ArrayList<>();
		// Read as UTF-8 whatever the device's default charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			// Lines without exactly three fields are skipped.
			String[] fields = line.trim().split("\t");
			if (fields.length == 3) {
				// "12.5\t14.25\t3a" becomes {12500, 14250, 3}: seconds times 1000, rounded, and
				// the verse cut at its first non-digit.
				timings.add(new int[]{Math.round(Float.parseFloat(fields[0]) * 1000),
						Math.round(Float.parseFloat(fields[1]) * 1000), Integer.parseInt(fields[2].replaceAll("\\D.*", ""))});
			}
		}
		return timings;
	}

	public boolean hasAudio()
	{
		return !audioFile.isEmpty();
	}

	/**
	 * Plays from this position (milliseconds; -1: where it is) the asset, or the downloaded file of
	 * a web address. False when it cannot: a web address not downloaded is downloaded first.
	 */
	public boolean play(int position)
	{
		String path = audioFile;
		AppServices services = new AppServices(context);
		// Only a value containing "://" is treated as a web address. Anything else is an asset
		// path.
		if (audioFile.contains("://")) {
			path = services.getDownloadedFile(audioFile);
			if (path == null) {
				// The download ID is kept for getDownloadProgress. play must be called again once
				// the file is there.
				getApp().getLibrary().getConfig().setDownloadId(services.download(audioFile));
				return false;
			}
		}
		AudioPlayer player = mediaController.getAudioPlayer();
		try {
			player.load(path);
		} catch (IOException e) {
			Log.e("AudioManager", "Cannot play " + path, e);
			return false;
		}
		// With -1, a file already loaded keeps its place, because AudioPlayer.load leaves the same
		// path alone.
		if (position >= 0) {
			player.seekTo(position);
		}
		// Stored before play(); AudioPlayer applies the speed only once it is playing.
		player.setSpeed(getApp().getLibrary().getConfig().getFeatures().getSetting("audio-speed"));
		player.play();
		return true;
	}

	public void pause()
	{
		mediaController.getAudioPlayer().pause();
	}

	/**
	 * How far the audio's download has got, null when none is running.
	 */
	public DownloadProgress getDownloadProgress()
	{
		return new AppServices(context).getDownloadProgress(getApp().getLibrary().getConfig().getDownloadId());
	}

	/**
	 * The verse playing at this position, 0 without timings.
	 */
	public int getVerseAt(int position)
	{
		int verse = 0;
		for (int[] timing : timings) {
			// Timings are taken in file order, and the last phrase started at or before the
			// position wins. With starts 0 (verse 1) and 5000 (verse 2), position 7000 gives verse
			// 2.
			if (timing[0] <= position) {
				verse = timing[2];
			}
		}
		return verse;
	}

	/**
	 * Where the verse starts, 0 without timings.
	 */
	public int getVerseStart(int verse)
	{
		for (int[] timing : timings) {
			// The first phrase of the verse, such as "2a" before "2b".
			if (timing[2] == verse) {
				return timing[0];
			}
		}
		return 0;
	}

	private ScriptureApplication getApp()
	{
		return (ScriptureApplication) context.getApplicationContext();
	}
}
