package org.renvaren.app.android.scripture.popup;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import core.app.lib.android.base.popup.PopupMenuItems;
import core.app.lib.android.base.popup.PopupMenuView;
import core.app.lib.android.base.util.UiUtils;
import core.app.lib.engine.common.config.themes.ColorTheme;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.ItemList;
import core.app.lib.engine.scripture.model.Library;
import core.app.lib.engine.scripture.model.Reference;
import org.renvaren.app.android.common.components.PopupListener;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.android.scripture.fragment.LinkPopupFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reader's popups: book, chapter and verse selectors, link popups, popup menus and text
 * appearance. Each is a dialog of the activity; one is shown at a time. Choices go to the activity
 * through its listener interfaces.
 */
public class PopupManager
{
	/**
	 * Choices made in the selectors.
	 */
	public interface Listener
	{
		void onBookSelected(int index);

		void goToChapter(int chapterNo);

		void selectChapterAndVerse(int chapterNo, int verseNo);

		void onReferenceChosen(Book book, int chapterNo, int verseNo);

		boolean selectCollection(BookCollection coll, boolean updateView);
	}

	/**
	 * A verse marker's number, in group 1.
	 */
	private static final Pattern VERSE = Pattern.compile("\\\\v\\s+(\\d+)");
	/**
	 * The slider's range; its position is the size less MIN_FONT_SIZE.
	 */
	private static final int MIN_FONT_SIZE = 12;
	private static final int MAX_FONT_SIZE = 40;

	private final FragmentActivity activity;
	private final Library library;
	/**
	 * The one popup shown, or null.
	 */
	private AlertDialog dialog = null;
	/**
	 * With 0 the selectors open at the top of the window.
	 */
	private int barHeight = 0;
	private int fontSize = 20;

	public PopupManager(FragmentActivity activity, Library library)
	{
		this.activity = activity;
		this.library = library;
	}

	/**
	 * The selectors open just below a bar of this height.
	 */
	public void setBarHeight(int height)
	{
		barHeight = height;
	}

	/**
	 * The popups take the colours of the current colour theme from the configuration, so they need
	 * not its name.
	 */
	public void setStyle(String colorTheme)
	{
	}

	/**
	 * The popups are dialogs of the activity, so they need no fragment manager.
	 */
	public void setFragmentManager(FragmentManager manager)
	{
	}

	/**
	 * The size the text appearance popup starts at.
	 */
	public void setFontSize(int size)
	{
		fontSize = size;
	}

	public void dismiss()
	{
		if (dialog != null) {
			// Every choice closes the popup before it is reported, and show closes the old one
			// first.
			dialog.dismiss();
			dialog = null;
		}
	}

	public boolean isShowing()
	{
		return dialog != null && dialog.isShowing();
	}

	/**
	 * Lists the books of the current collection by name.
	 */
	public void showBookSelector()
	{
		List<Book> books = library.getCurrentCollection().getBooks();
		String[] names = new String[books.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = books.get(i).getName();
		}
		// The index is the position among the current collection's books.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setItems(names, (d, which) -> {
			dismiss();
			((Listener) activity).onBookSelected(which);
		});
		show(builder, true);
	}

	/**
	 * Lists the current book's chapters, the introduction first; with the feature
	 * "show-verse-selector" a chosen chapter then offers its verses. The choice goes to the
	 * activity as a PopupManager.Listener, so the listener given is not needed here.
	 */
	public void showChapterSelector(PopupListener listener)
	{
		Book book = library.getCurrentBook();
		BookCollection collection = library.getCollectionForBook(book);
		List<Chapter> chapters = new ArrayList<>();
		// With an introduction the titles are shifted by one; the choice reads the same list, so
		// no shift is needed there.
		if (book.hasIntroduction()) {
			chapters.add(book.getIntroduction());
		}
		chapters.addAll(library.getNavigableChapters(book));
		String[] titles = new String[chapters.size()];
		for (int i = 0; i < titles.length; i++) {
			Chapter chapter = chapters.get(i);
			titles[i] = chapter.isIntroduction() ? "Introduction"
					: collection.formatChapterNumber(book, chapter.getNumberText());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setItems(titles, (d, which) -> {
			dismiss();
			Chapter chapter = chapters.get(which);
			// The introduction goes straight to verse 0 and never offers verses.
			if (!chapter.isIntroduction() && library.getConfig().hasFeature("show-verse-selector")) {
				showVerseSelector(collection, book, chapter);
			} else {
				((Listener) activity).selectChapterAndVerse(chapter.getNumber(), 0);
			}
		});
		show(builder, true);
	}

	/**
	 * Shows a page of HTML; its "R:" links go to the reference they name.
	 */
	public void showHtml(String html, ItemList items, BookCollection collection)
	{
		WebView webView = new WebView(activity);
		webView.setBackgroundColor(UiUtils.parseColor(library.getConfig().getBackgroundColor(), Color.WHITE));
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
			{
				String url = request.getUrl().toString();
				// "R:" in any case; the rest is the reference's text.
				if (url.regionMatches(true, 0, "R:", 0, 2)) {
					dismiss();
					((LinkPopupFragment.Listener) activity).goToReference(new Reference(url.substring(2)));
				}
				// True for every link, so nothing loads inside the popup and other links do
				// nothing.
				return true;
			}
		});
		String body = "<html><body style=\"color:" + library.getConfig().getTextColor() + "\">" + html
				+ "</body></html>";
		// Relative links in the HTML are taken from the app's assets.
		webView.loadDataWithBaseURL("file:///android_asset/", body, "text/html", "utf-8", null);
		show(new AlertDialog.Builder(activity).setView(webView), false);
	}

	/**
	 * A menu of the items, each with its icon; a choice goes to the activity by its id. It is shown
	 * as a dialog, so x and anchor are not used.
	 */
	public void showMenu(PopupMenuItems items, int x, View anchor)
	{
		// Goes to the activity as a menu listener.
		showMenu(items, (PopupMenuView.Listener) activity);
	}

	/**
	 * The same menu; the choice goes to the listener given.
	 */
	public void showMenu(PopupMenuItems items, PopupMenuView.Listener listener)
	{
		List<PopupMenuItems.Item> list = items.getItems();
		CharSequence[] titles = new CharSequence[list.size()];
		for (int i = 0; i < titles.length; i++) {
			PopupMenuItems.Item item = list.get(i);
			titles[i] = UiUtils.createIconText(ContextCompat.getDrawable(activity, item.getDrawableId()),
					item.getTitle());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setItems(titles, (d, which) -> {
			dismiss();
			listener.onPopupMenuItemSelected(list.get(which).getId());
		});
		show(builder, false);
	}

	/**
	 * A font size slider between 12 and 40 with smaller and bigger buttons, and below it a button
	 * for each colour theme; each change is reported at once.
	 */
	public void showTextAppearance(PopupListener listener)
	{
		LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		SeekBar slider = new SeekBar(activity);
		slider.setMax(MAX_FONT_SIZE - MIN_FONT_SIZE);
		// Clamped to the range: 8 gives 0 (size 12), 50 gives 28 (size 40), 20 gives 8. Set before
		// the listener, so opening reports nothing.
		slider.setProgress(Math.max(0, Math.min(fontSize, MAX_FONT_SIZE) - MIN_FONT_SIZE));
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Also runs for the A- and A+ buttons, since setProgress reports changes too.
				fontSize = MIN_FONT_SIZE + progress;
				listener.onFontSizeSelected(fontSize);
				listener.onFontSizeChanged();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}
		});
		row.addView(createSizeButton("A-", slider, -1));
		row.addView(slider, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		row.addView(createSizeButton("A+", slider, 1));
		LinearLayout themes = new LinearLayout(activity);
		for (ColorTheme theme : library.getConfig().getColorThemes()) {
			Button button = new Button(activity);
			button.setText(theme.getName());
			button.setOnClickListener(v -> listener.onColorThemeSelected(theme.getName()));
			themes.addView(button);
		}
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(row);
		content.addView(themes);
		show(new AlertDialog.Builder(activity).setView(content), false);
	}

	private Button createSizeButton(String text, SeekBar slider, int step)
	{
		Button button = new Button(activity);
		button.setText(text);
		// SeekBar keeps the progress within 0 to max, so the buttons stop at 12 and 40.
		button.setOnClickListener(v -> slider.setProgress(slider.getProgress() + step));
		return button;
	}

	/**
	 * Lists the verses of the chapter, as numbered by its \v markers.
	 */
	private void showVerseSelector(BookCollection collection, Book book, Chapter chapter)
	{
		ScriptureApplication app = (ScriptureApplication) activity.getApplicationContext();
		// The chapter's text is read only after it is loaded.
		app.getPageLoader().loadChapter(collection, book, chapter, false);
		List<String> verses = new ArrayList<>();
		Matcher matcher = VERSE.matcher(chapter.getText());
		while (matcher.find()) {
			verses.add(matcher.group(1));
		}
		// A chapter with no markers goes to verse 0 without a list.
		if (verses.isEmpty()) {
			((Listener) activity).selectChapterAndVerse(chapter.getNumber(), 0);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setItems(verses.toArray(new String[0]),
					(d, which) -> {
						dismiss();
						((Listener) activity).selectChapterAndVerse(chapter.getNumber(),
								Integer.parseInt(verses.get(which)));
					});
			show(builder, true);
		}
	}

	/**
	 * Replaces the popup shown with this one; a selector opens at the top, below the bar.
	 */
	private void show(AlertDialog.Builder builder, boolean belowBar)
	{
		// Only one popup is ever open.
		dismiss();
		dialog = builder.create();
		if (belowBar) {
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			params.gravity = Gravity.TOP;
			// Opens at the top, moved down by the bar's height.
			params.y = barHeight;
			dialog.getWindow().setAttributes(params);
		}
		dialog.show();
	}
}
