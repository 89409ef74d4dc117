/*
 * Shows a picture, either the file whose path is in the "image" argument or a bundled asset,
 * redrawn 1080 pixels wide with the selected text and title over it. Title, text and image path
 * live in the fragment arguments, so setText and setImage change them and redraw only while the
 * view exists. The rendered bitmap is written as a PNG, or given with the current chapter's audio
 * and timing to TextOnImageVideo to make an MP4. The file goes either into an app folder, with a
 * toast of its path, or into the cache to be sent through a share chooser.
 */
package org.renvaren.app.android.scripture.fragment;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaExtractor;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import core.app.android.common.FileHelper;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Reference;
import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.common.components.ScreenTapImageView;
import org.renvaren.app.android.scripture.audio.AudioManager;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts selected text on a picture, to save or share as a PNG, or as a video with the verse's
 * audio. A tap on the picture edits the text, a double tap picks another picture.
 */
public class TextOnImageFragment extends BaseFragment
{
	private ScreenTapImageView imageView;
	/**
	 * The decoded source picture, read again on each update; render scales it to the output size.
	 */
	private Bitmap picture;

	public static TextOnImageFragment newInstance(Reference ref, String title, String htmlText)
	{
		TextOnImageFragment fragment = new TextOnImageFragment();
		Bundle args = new Bundle();
		args.putString("reference", ref.toString());
		args.putString("title", title);
		args.putString("text", htmlText);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The verse of the USFM in which the selected text starts; "" when it is not found.
	 */
	static String findVerse(String usfm, String text)
	{
		// A leading verse number is dropped, so "5 And it came" is searched for as "And it came".
		String start = text.trim().replaceFirst("^\\d+\\s*", "");
		// Only the USFM before the first 20 characters of the text is searched, and the last \v
		// marker there wins; when the text is absent indexOf gives -1, the searched prefix is
		// empty and the result stays "".
		Matcher verse = Pattern.compile("\\\\v\\s+(\\d+)").matcher(usfm.substring(0,
				Math.max(0, usfm.indexOf(start.substring(0, Math.min(20, start.length()))))));
		String found = "";
		while (verse.find()) {
			found = verse.group(1);
		}
		return found;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		imageView = new ScreenTapImageView(requireContext(), null);
		imageView.setOnScreenTapListener(new OnScreenTapListener()
		{
			@Override
			public void onDoubleTap()
			{
				// Started on the activity, so the picked picture's result arrives there and not in
				// this fragment.
				requireActivity().startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 2000);
			}

			@Override
			public void onSingleTap()
			{
				((ChapterFragment.SelectionListener) requireActivity()).editTextOnImage(getLibrary().getCurrentCollection(),
						getLibrary().getCurrentBook(), requireArguments().getString("title"), getText());
			}
		});
		update();
		return imageView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Cleared so that setImage and setText skip redrawing while there is no view.
		imageView = null;
	}

	private void update()
	{
		String path = requireArguments().getString("image");
		// A missing "image" argument means the bundled default picture; a read failure is rethrown
		// unchecked.
		try (InputStream in = path != null ? new FileInputStream(path) : requireContext().getAssets().open("images/text-on-image.png")) {
			picture = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		imageView.setImageBitmap(render());
	}

	/**
	 * The text as the reader sees it (a verse's text comes as HTML).
	 */
	private String getText()
	{
		return Html.fromHtml(requireArguments().getString("text")).toString().trim();
	}

	public boolean hasImage()
	{
		return picture != null;
	}

	/**
	 * The popup choices of Share (200 image, 201 video) and Save (202 image, 203 video).
	 */
	public void onMenuItemSelected(int menuItemId)
	{
		if (menuItemId == 200) {
			shareImage();
		} else if (menuItemId == 201) {
			shareVideo();
		} else if (menuItemId == 202) {
			saveImage();
		} else if (menuItemId == 203) {
			saveVideo();
		}
	}

	public void setImage(String imagePath)
	{
		requireArguments().putString("image", imagePath);
		if (imageView != null) {
			update();
		}
	}

	public void setText(String title, String text)
	{
		requireArguments().putString("title", title);
		// Escaped, with line breaks turned into <br>, because getText reads the argument back as
		// HTML; "a<b\nc" comes back as "a<b" and "c" on two lines.
		requireArguments().putString("text", Html.escapeHtml(text).replace("\n", "<br>"));
		if (imageView != null) {
			update();
		}
	}

	/**
	 * The picture 1080 pixels wide, with the text and its title in white in the middle.
	 */
	private Bitmap render()
	{
		int width = 1080;
		// The height keeps the aspect ratio and is made even, with 2 as the least: a 1000 by 751
		// picture gives 811, then 810.
		int height = Math.max(2, picture.getHeight() * width / picture.getWidth()) & ~1;
		Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(image);
		canvas.drawBitmap(picture, null, new Rect(0, 0, width, height), null);
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		// At this width the text is 60 pixels high.
		paint.setTextSize(width / 18f);
		paint.setShadowLayer(4, 2, 2, Color.BLACK);
		StaticLayout text = new StaticLayout(getText() + "\n" + requireArguments().getString("title"), paint,
				width * 9 / 10, Layout.Alignment.ALIGN_CENTER, 1, 0, false);
		// A shift of 54 pixels centres the 972-pixel text width; the vertical shift centres the
		// block and is negative when the text is taller than the picture.
		canvas.translate(width / 20f, (height - text.getHeight()) / 2f);
		text.draw(canvas);
		return image;
	}

	private File writeImage(File folder, String name)
	{
		folder.mkdirs();
		File file = new File(folder, name);
		try (OutputStream out = new FileOutputStream(file)) {
			// Each write renders the picture again from the current arguments.
			render().compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return file;
	}

	/**
	 * Writes the picture with its text as a PNG into the pictures folder.
	 */
	public void saveImage()
	{
		// A time-stamped name keeps each saved picture apart.
		File file = writeImage(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"Text-" + System.currentTimeMillis() + ".png");
		Toast.makeText(requireContext(), file.getPath(), Toast.LENGTH_SHORT).show();
	}

	public void shareImage()
	{
		// The cache file has a fixed name and is overwritten by each share; the last argument is
		// the name the receiver sees.
		send(writeImage(requireContext().getCacheDir(), "image.tmp"), "image/png", "Text on image.png");
	}

	public void saveVideo()
	{
		File file = writeVideo(requireContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES),
				"Text-" + System.currentTimeMillis() + ".mp4");
		// writeVideo gives null after it has shown its own error toast.
		if (file != null) {
			Toast.makeText(requireContext(), file.getPath(), Toast.LENGTH_SHORT).show();
		}
	}

	public void shareVideo()
	{
		File file = writeVideo(requireContext().getCacheDir(), "video.tmp");
		if (file != null) {
			send(file, "video/mp4", "Text on image.mp4");
		}
	}

	/**
	 * The picture with the chapter's audio of the verse (of the whole chapter without one); audio
	 * and timing files are paths, web addresses (audio) or names in the assets.
	 */
	private File writeVideo(File folder, String name)
	{
		Chapter chapter = getLibrary().getCurrentChapter();
		String audio = chapter.getAudioFile();
		String timing = chapter.getTimingFile();
		folder.mkdirs();
		File file = new File(folder, name);
		MediaExtractor extractor = new MediaExtractor();
		// A timing path starting with "/" is a file, anything else an asset name.
		try (InputStream in = timing.startsWith("/") ? new FileInputStream(timing) : requireContext().getAssets().open(timing)) {
			// The verse number of the "reference" argument picks the time span; for verse 0
			// findVerseTimes takes the whole chapter, and it throws IOException when no timing
			// matches.
			long[] times = TextOnImageVideo.findVerseTimes(AudioManager.readTimings(in), new Reference(requireArguments().getString("reference")).getVerseNumber());
			if (audio.startsWith("/") || audio.contains("://")) {
				extractor.setDataSource(audio);
			} else {
				AssetFileDescriptor fd = requireContext().getAssets().openFd(audio);
				extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
			TextOnImageVideo.write(render(), extractor, times[0], times[1], file.getPath());
			return file;
		} catch (IOException | RuntimeException e) {
			// Runtime exceptions are caught as well as IO errors, so any failure while making the
			// video ends in the log and a toast.
			Log.e("TextOnImage", "No video", e);
			Toast.makeText(requireContext(), "The video could not be made", Toast.LENGTH_LONG).show();
			return null;
		} finally {
			// Released in every case, whether or not the video was written.
			extractor.release();
		}
	}

	private void send(File file, String type, String name)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type);
		// What FileHelper's shareCopy gives for the file and display name is attached as the
		// stream, and the read flag lets the chosen app open it.
		intent.putExtra(Intent.EXTRA_STREAM, new FileHelper(requireContext()).shareCopy(file.getPath(), name));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(intent, null));
		// Counted when the chooser is started, whether or not anything is then shared.
		getScriptureApplication().getAnalytics().notifyShareContent(new AnalyticsEventShareContent());
	}
}
