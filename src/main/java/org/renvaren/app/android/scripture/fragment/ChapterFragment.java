package org.renvaren.app.android.scripture.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.android.common.components.WebListener;
import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.android.scripture.view.ReaderCallbacks;

import core.app.lib.engine.scripture.annotation.Annotation;
import core.app.lib.engine.scripture.display.LayoutMode;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.ItemList;
import core.app.lib.engine.scripture.model.LinkedItem;
import core.app.lib.engine.scripture.model.Reference;
import core.app.lib.engine.scripture.text.TextLink;
import core.app.lib.engine.scripture.text.TextSelectionList;

import java.util.HashMap;
import java.util.Map;

/**
 * One page of the book viewer: a chapter shown in a web view.
 */
public class ChapterFragment extends BaseFragment
{
	/**
	 * Taps on links in the page.
	 */
	public interface LinkListener
	{
		void onLinkClicked(TextLink link, String reference);

		void onScriptureReferenceClicked(BookCollection coll, Reference aRef, int source);

		void showLinkedItem(BookCollection coll, int index, ItemList baseCollection);

		void showMarkerItem(BookCollection collection, int index, ItemList baseCollection);

		void showReferenceItem(BookCollection coll, int index, ItemList baseCollection);

		void showIndexEntry(BookCollection coll, int index);

		void showAnnotation(Annotation annotation);
	}

	/**
	 * What is done with text the reader selected.
	 */
	public interface SelectionListener
	{
		void addNote(BookCollection collection, Book book, Chapter chapter, TextSelectionList selection);

		void editTextOnImage(BookCollection coll, Book book, String title, String text);

		void showTextOnImage(Reference aRef, String title, String htmlText);
	}

	/**
	 * Moves through the text.
	 */
	public interface ScrollListener
	{
		void onChapterChanged(Book book, Chapter chapter);

		void onBookChanged(Book book);

		void onNextRequested();
	}

	public interface PlaybackListener
	{
		void onPlaybackProgress(int position);
	}

	public interface ImageListener
	{
		void onImageSelected(int index, ItemList baseCollection);
	}

	/**
	 * Reports each verse's offset from the top of the page once the page has loaded.
	 */
	private static final String VERSE_SCRIPT = "<script>window.addEventListener('load',function(){"
			+ "var s=document.querySelectorAll('span.v');for(var i=0;i<s.length;i++){"
			+ "Reader.addVersePosition(s[i].id,s[i].id.substring(1),String(s[i].offsetTop));}"
			+ "Reader.finishedUpdatingVersePositions();});</script>";

	private CustomisedWebView webView;
	private BookCollection collection;
	private Book book;
	private Chapter chapter;
	/** Offset from the top of the page (CSS pixels) of each verse, by verse number. */
	private final Map<String, Integer> versePositions = new HashMap<>();

	public static ChapterFragment newInstance(String collectionId, String bookId, int chapterNumber)
	{
		ChapterFragment fragment = new ChapterFragment();
		Bundle args = new Bundle();
		args.putString("collection", collectionId);
		args.putString("book", bookId);
		args.putInt("chapter", chapterNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = requireArguments();
		collection = getLibrary().getCollectionById(args.getString("collection"));
		book = collection != null ? collection.getBook(args.getString("book")) : null;
		chapter = book != null ? book.getChapter(args.getInt("chapter")) : null;
		webView = new CustomisedWebView(requireContext());
		Object jsInterface = new ReaderJsInterfaceBuilder().createJsInterface(requireContext(), new Callbacks());
		webView.initialize(new PageListener(), getActivity(), jsInterface, "Reader");
		if (chapter != null) {
			webView.loadHtml(getHtml().replace("</body>", VERSE_SCRIPT + "</body>"));
		}
		return webView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		webView = null;
	}

	public CustomisedWebView getWebView()
	{
		return webView;
	}

	/**
	 * The chapter's page, built and cached on first use.
	 */
	private String getHtml()
	{
		getScriptureManager().loadChapter(collection, book, chapter, true);
		if (getLibrary().getConfig().getLayout() == LayoutMode.VERSE_BY_VERSE) {
			return getScriptureManager().getHtmlBuilder().buildVerseByVerseHtml(getLibrary().getCollectionsInView(), book, chapter);
		}
		String html = chapter.getHtml();
		if (html == null) {
			html = getScriptureManager().getHtmlBuilder().buildChapterHtml(collection, book, chapter);
			chapter.setHtml(html);
		}
		return html;
	}

	/**
	 * Script calls arrive on another thread; work on the view is done on the main thread.
	 */
	private void runOnMain(Runnable action)
	{
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
		} else if (webView != null) {
			webView.post(action);
		}
	}

	private void scrollToVersePosition(String verse)
	{
		Integer y = versePositions.get(verse);
		if (webView != null && y != null) {
			webView.scrollToY(Math.round(y * getResources().getDisplayMetrics().density), false);
		}
	}

	/**
	 * Follows a link of the page: "F:n" footnote, "X:n" cross reference, "I:file" picture,
	 * "W:word" glossary word, "R:C01.JHN.3.16" reference.
	 */
	private void openLink(String url)
	{
		TextLink link = TextLink.parse(url);
		if (link == null) {
			Log.i("ChapterFragment", "Link not followed: " + url);
			return;
		}
		String type = link.getType().toUpperCase();
		String target = Uri.decode(link.getTarget());
		ItemList itemList = new ItemList();
		switch (type) {
			case "F":
			case "X":
				int index = itemList.add(new LinkedItem(chapter, type, target));
				((LinkListener) getActivity()).showLinkedItem(collection, index, itemList);
				break;
			case "I":
				((ImageListener) getActivity()).onImageSelected(itemList.add(target), itemList);
				break;
			case "R":
				// In linked panes a reference opens in the other pane
				if (getParentFragment() instanceof BookViewerFragment && ((BookViewerFragment) getParentFragment()).isLinked()) {
					((LinkListener) getActivity()).onLinkClicked(link, target);
				} else {
					((LinkListener) getActivity()).onScriptureReferenceClicked(collection, new Reference(target), 0);
				}
				break;
			default:
				// Glossary words open index entries once collections have an index
				Log.i("ChapterFragment", "Link not followed: " + url);
				break;
		}
	}

	private class PageListener implements WebListener
	{
		@Override
		public void onContentReady()
		{
		}

		@Override
		public void onPageLoaded()
		{
		}

		@Override
		public void onScrolled()
		{
		}

		@Override
		public void onUrlClicked(String url)
		{
			openLink(url);
		}
	}

	/**
	 * What the page's script reports.
	 */
	private class Callbacks implements ReaderCallbacks
	{
		@Override
		public void addSectionHeadingPosition(String id, String snum, String place)
		{
		}

		@Override
		public void addVersePosition(String newFrame, String snum, String place)
		{
			versePositions.put(snum, (int) Float.parseFloat(place));
		}

		/**
		 * Scrolls to the library's current verse when this page shows the current chapter (in any
		 * collection in view).
		 */
		@Override
		public void finishedUpdatingVersePositions()
		{
			runOnMain(new Runnable()
			{
				@Override
				public void run()
				{
					Chapter current = getLibrary().getCurrentChapter();
					if (isAdded() && current != null && current.getNumber() == chapter.getNumber()
							&& book.getId().equals(getLibrary().getCurrentBook().getId())) {
						scrollToVersePosition(getLibrary().getCurrentVerse());
					}
				}
			});
		}

		@Override
		public void log(String msg)
		{
			Log.i("Reader", msg);
		}

		@Override
		public void receiveMessage(String message)
		{
			Log.i("Reader", message);
		}

		/**
		 * Menu option 5001 copies the text, 5002 shares it, 5003 puts it on an image.
		 */
		@Override
		public void retrievedSelectedText(final String text, final int menuOption)
		{
			runOnMain(new Runnable()
			{
				@Override
				public void run()
				{
					Context context = getContext();
					if (context == null) {
						return;
					}
					if (menuOption == 5001) {
						ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
					} else if (menuOption == 5002) {
						Intent intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
						startActivity(Intent.createChooser(intent, null));
					} else if (menuOption == 5003) {
						Reference ref = new Reference(collection.getId(), book.getId(), chapter.getNumber(),
								TextOnImageFragment.findVerse(chapter.getText(), text));
						((SelectionListener) getActivity()).showTextOnImage(ref,
								getScriptureManager().getHtmlBuilder().buildTitle(collection, ref), text);
					} else {
						Log.i("Reader", "Selected text for option " + menuOption + ": " + text);
					}
				}
			});
		}

		@Override
		public void scrollToYPos(final String snum, String place)
		{
			runOnMain(new Runnable()
			{
				@Override
				public void run()
				{
					scrollToVersePosition(snum);
				}
			});
		}

		@Override
		public void showToast(final Context context, final String message)
		{
			runOnMain(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
