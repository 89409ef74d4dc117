/*
 * Robolectric tests of the text-on-image screens and of the chapter text editor. Text on image
 * starts from the selection menu: the test plays the page script's part by calling the "Reader"
 * JavaScript interface with the selected text, then checks the screen's arguments, saving a PNG,
 * sharing through a content URI, editing the text, cropping a picked picture and the video path.
 * The editor test adds a paragraph, undoes it, discards one change and saves another, then checks
 * the saved text survives a library reset. AsyncTasks run inline and the main looper is drained
 * after each action.
 */
package org.renvaren.sor.lion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Library;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.ScreenTapImageView;
import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.android.scripture.fragment.ChapterFragment;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.BufferOverflowException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TextOnImageEditorTest
{
	@Before
	public void runTasksInline()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void menu(AppMainActivity activity, int id)
	{
		// A RoboMenuItem with only an id goes straight to onOptionsItemSelected, so the item need
		// not be shown in the toolbar.
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		idle();
	}

	private static boolean shows(AppMainActivity activity, int id)
	{
		// findItem returns null for an id the toolbar menu lacks, so only ids in that menu may be
		// asked about.
		return ((Toolbar) activity.findViewById(ResourceIds.toolbar)).getMenu().findItem(id).isVisible();
	}

	/**
	 * Chooses text on image (5003) in the selection menu; the page's script answers with the text.
	 */
	private static void selectionOnImage(AppMainActivity activity, String text)
	{
		// Choosing the selection item makes the app load a script call into the page whose address
		// ends with the item id, ",5003)".
		activity.onMenuItemClick(new RoboMenuItem(5003));
		Fragment viewer = activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
		for (Fragment page : viewer.getChildFragmentManager().getFragments()) {
			WebView web = ((ChapterFragment) page).getWebView();
			// Only the resumed page that received that call is answered, through its "Reader"
			// interface, just as the page's script would reply with the selection.
			if (page.isResumed() && shadowOf(web).getLastLoadedUrl().contains(",5003)")) {
				((ReaderJsInterfaceBuilder.JsInterfaceForWebView) shadowOf(web).getJavascriptInterface("Reader"))
						.retrievedSelectedText(text, 5003);
			}
		}
		idle();
	}

	private static Fragment screen(AppMainActivity activity)
	{
		return activity.getSupportFragmentManager().findFragmentById(ResourceIds.containerId);
	}

	@Test
	public void selectedTextOnImageIsSavedAndShared() throws Exception
	{
		AppMainActivity activity = AppMainActivityTest.start();

		selectionOnImage(activity, "God said, \"Let there be light,\"");
		assertEquals("Text on Image", AppMainActivityTest.title(activity));
		Bundle shown = screen(activity).requireArguments();
		assertEquals("God said, \"Let there be light,\"", shown.getString("text"));
		assertEquals("Genesis 1:3", shown.getString("title"));
		// Both the save and the share items are shown once the text-on-image screen is open.
		assertTrue(shows(activity, ResourceIds.menu_save) && shows(activity, ResourceIds.menu_share));

		menu(activity, ResourceIds.menu_save);
		// Saving writes a single file into the app's external Pictures folder.
		File[] saved = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
		assertEquals(1, saved.length);
		// ISO-8859-1 turns each byte into the character of the same value, so the first four bytes
		// 0x89 'P' 'N' 'G' of the PNG signature compare as a string.
		assertEquals("\u0089PNG", new String(Files.readAllBytes(saved[0].toPath()), "ISO-8859-1").substring(0, 4));

		menu(activity, ResourceIds.menu_share);
		// Sharing starts a chooser; the send intent inside it has a PNG type and a stream URI.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", send.getType());
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is a content URI whose authority is the app's file provider, not a plain file
		// path.
		assertEquals("org.renvaren.sor.lion.fileprovider", image.getAuthority());
	}

	@Test
	public void textOnImageFromANotificationGoesBackToItsBook()
	{
		// The extras ask for the image action with a reference naming only the book C01.GEN.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppMainActivity.class)
				.putExtra("notification-action", "notification-action-image").putExtra("notification-reference", "C01.GEN");
		AppMainActivity activity = Robolectric.buildActivity(AppMainActivity.class, intent).setup().get();
		idle();
		assertEquals("Text on Image", AppMainActivityTest.title(activity));

		activity.onBackPressed();
		idle();
		// Back from the notification's screen lands on that book's viewer at Genesis 1.
		assertEquals("Genesis 1", AppMainActivityTest.title(activity));
	}

	@Test
	public void textIsEditedAndPictureCropped() throws Exception
	{
		// The controller is kept so the activity can be paused and resumed after the picker
		// result.
		ActivityController<AppMainActivity> controller = Robolectric.buildActivity(AppMainActivity.class).setup();
		AppMainActivity activity = controller.get();
		idle();
		selectionOnImage(activity, "In the beginning");

		((ScreenTapImageView) screen(activity).getView()).getOnScreenTapListener().onSingleTap();
		idle();
		assertEquals("Edit Text", AppMainActivityTest.title(activity));
		((EditText) ((ViewGroup) screen(activity).getView()).getChildAt(1)).setText("Let there be light");
		menu(activity, ResourceIds.menu_done);
		// Done writes the edited text back into the text-on-image screen's arguments.
		assertEquals("Let there be light", screen(activity).requireArguments().getString("text"));

		((ScreenTapImageView) screen(activity).getView()).getOnScreenTapListener().onDoubleTap();
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(2000, picker.requestCode);
		File picked = new File(activity.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			// A 40 by 20 PNG is written to the cache and handed back as the picker's result URI.
			Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// The activity is paused and resumed after the result, as it is on returning from a
		// picker, and then the looper is drained before the Crop Image screen is checked.
		controller.pause().resume();
		idle();
		assertEquals("Crop Image", AppMainActivityTest.title(activity));
		menu(activity, ResourceIds.menu_done);
		// The image argument now names the cropped file, 20 pixels wide from the 40-pixel-wide
		// picture.
		assertEquals(20, BitmapFactory.decodeFile(screen(activity).requireArguments().getString("image")).getWidth());
	}

	@Test
	public void videoGoesAsFarAsTheEncoder() throws Exception
	{
		AppMainActivity activity = AppMainActivityTest.start();
		Library library = ((ScriptureApplication) RuntimeEnvironment.getApplication()).getLibrary();
		// Switching on video, then giving the current chapter a timing file and an audio file,
		// makes Save offer a video as well as a picture.
		library.getConfig().getFeatures().setBoolean("text-on-image-video", true);
		File timing = new File(activity.getCacheDir(), "timing.txt");
		// Two tab-separated rows, 0.0 to 1.5 and 1.5 to 2.0, each with a third field.
		Files.write(timing.toPath(), "0.0\t1.5\t1\n1.5\t2.0\t2\n".getBytes());
		File audio = new File(activity.getCacheDir(), "audio.wav");
		// Registers a raw audio track (8000 Hz, one channel, 400 zero bytes) for that path with
		// the shadow extractor, so the file itself need not exist.
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio.getPath()), MediaFormat.createAudioFormat("audio/raw", 8000, 1), new byte[400]);
		Chapter chapter = library.getCurrentChapter();
		chapter.setTimingFile(timing.getPath());
		chapter.setAudioFile(audio.getPath());
		selectionOnImage(activity, "The earth was formless");

		menu(activity, ResourceIds.menu_save);
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Save offers two choices; index 1 is the video.
		assertEquals(2, choices.getCount());
		choices.performItemClick(null, 1, 0);
		idle();

		// Robolectric's codecs take 512 bytes at a time: the audio goes through, a frame does not
		assertTrue(ShadowLog.getLogsForTag("TextOnImage").get(0).throwable instanceof BufferOverflowException);
	}

	@Test
	public void editorChangesAreUndoneOrKept()
	{
		AppMainActivity activity = AppMainActivityTest.start();

		menu(activity, ResourceIds.menu_edit);
		EditText editor = activity.findViewById(ResourceIds.editor);
		String text = editor.getText().toString();
		assertTrue(text.contains("\n\\v 1 In the beginning, God created"));
		// "\v 3" is four characters, so +6 puts the cursor two characters into verse 3's text;
		// adding a paragraph inserts "\p " before that verse's marker, as the next check shows.
		editor.setSelection(text.indexOf("\\v 3") + 6);
		menu(activity, ResourceIds.menu_add_paragraph);
		assertEquals(text.replace("\\v 3", "\\p \\v 3"), editor.getText().toString());
		// Undo is shown while there is a change to undo and hidden after the only change is
		// undone.
		assertTrue(shows(activity, ResourceIds.menu_undo));
		menu(activity, ResourceIds.menu_undo);
		assertEquals(text, editor.getText().toString());
		assertFalse(shows(activity, ResourceIds.menu_undo));

		// Done offers Save (0) and Discard (1) for changed text; Discard leaves the chapter as it was
		editor.setText(text.replace("God created", "God made"));
		// Done asks about the changed text; the list choice at index 1 discards it.
		activity.findViewById(ResourceIds.btnDone).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
		idle();
		assertTrue(AppMainActivityTest.page(activity).contains("In the beginning, God created the heavens"));
		menu(activity, ResourceIds.menu_edit);
		// The editor view is looked up again, because reopening the editor creates a new view.
		editor = activity.findViewById(ResourceIds.editor);
		editor.setText(text.replace("God created", "God made"));
		activity.findViewById(ResourceIds.btnDone).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
		// Closing the editor removes its custom view from the action bar.
		assertNull(activity.getSupportActionBar().getCustomView());
		assertTrue(AppMainActivityTest.page(activity).contains("In the beginning, God made the heavens"));

		activity.finish();
		((ScriptureApplication) RuntimeEnvironment.getApplication()).getLibrary().reset();
		AppMainActivity restarted = AppMainActivityTest.start();
		assertTrue(AppMainActivityTest.page(restarted).contains("In the beginning, God made the heavens"));
	}
}
