package org.renvaren.app.android.scripture.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.renvaren.app.android.common.components.ActivityListener;
import org.renvaren.app.android.common.components.CustomisedWebView;
import org.renvaren.app.android.common.components.WebListener;
import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.android.scripture.view.ReaderCallbacks;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;

import core.app.lib.engine.scripture.annotation.Annotation;
import core.app.lib.engine.scripture.display.LayoutMode;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.ItemList;
import core.app.lib.engine.scripture.model.LinkedItem;
import core.app.lib.engine.scripture.model.MarkerItem;
import core.app.lib.engine.scripture.model.Reference;
import core.app.lib.engine.scripture.text.TextLink;
import core.app.lib.engine.scripture.text.TextSelection;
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

		void onScriptureReferenceClicked(BookCollection coll, Reference ref, int source);

		void showLinkedItem(BookCollection coll, int index, ItemList itemList);

		void showMarkerItem(BookCollection collection, int index, ItemList itemList);

		void showReferenceItem(BookCollection coll, int index, ItemList itemList);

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

		void showTextOnImage(Reference ref, String title, String htmlText);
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
		void onImageSelected(int index, ItemList itemList);
	}

	/**
	 * Reports each verse's and section heading's offset from the top of the page once the page
	 * has loaded (a heading by the verse after it), and the verses a selection spans ("3" or
	 * "3-5", menu option 0) once the reader stops changing it.
	 */
	private static final String VERSE_SCRIPT = "<script>window.addEventListener('load',function(){"
			+ "var s=document.querySelectorAll('span.v');for(var i=0;i<s.length;i++){"
			+ "Reader.addVersePosition(s[i].id,s[i].id.substring(1),String(s[i].offsetTop));}"
			+ "var h=document.querySelectorAll('div.s');for(var i=0;i<h.length;i++){var v=h[i].nextElementSibling;"
			+ "v=v&&v.querySelector('span.v');if(v)Reader.addSectionHeadingPosition('s'+i,v.id.substring(1),String(h[i].offsetTop));}"
			+ "Reader.finishedUpdatingVersePositions();});"
			+ "function verseOf(n){var s=document.querySelectorAll('span.v'),v='';"
			+ "for(var i=0;i<s.length&&(s[i].compareDocumentPosition(n)&20);i++)v=s[i].id.substring(1);return v;}"
			+ "var t;document.addEventListener('selectionchange',function(){clearTimeout(t);t=setTimeout(function(){"
			+ "var g=window.getSelection();if(g.isCollapsed)return;var r=g.getRangeAt(0),b=verseOf(r.endContainer),"
			+ "a=verseOf(r.startContainer)||b;if(b)Reader.retrievedSelectedText(a==b?b:a+'-'+b,0);},600);});</script>";

	private CustomisedWebView webView;
	private BookCollection collection;
	private Book book;
	private Chapter chapter;
	/** Offset from the top of the page (CSS pixels) of each verse, by verse number. */
	private final Map<String, Integer> versePositions = new HashMap<>();
	/** Offset of the section heading above a verse, by verse number. */
	private final Map<String, Integer> headingPositions = new HashMap<>();
	/** Whether the page was put at the current verse since it loaded; scrolling before is not the reader's. */
	private boolean positioned = false;

	/**
	 * Only ids go in the arguments; onCreateView looks them up again. A collection, book or
	 * chapter that is not found leaves chapter null, and then no page is ever loaded.
	 */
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
		// "Reader" is the name VERSE_SCRIPT calls. Renaming it stops the position reports and the
		// verse selection.
		webView.initialize(new PageListener(), getActivity(), jsInterface, "Reader");
		GestureDetector taps = new GestureDetector(requireContext(), new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				((ContentListener) getActivity()).onDoubleTap();
				return true;
			}
		});
		// Returning false leaves every touch to the web view, so scrolling, links and selection
		// still work. The detector only watches for double taps.
		webView.setOnTouchListener((v, event) -> {
			taps.onTouchEvent(event);
			return false;
		});
		refresh();
		return webView;
	}

	/**
	 * Loads the chapter's page again, as built now (after its annotations changed).
	 */
	public void refresh()
	{
		if (chapter != null && webView != null) {
			// Positions from the previous page are dropped and positioned is reset, so
			// showCurrentVerse runs once more for the new page.
			versePositions.clear();
			headingPositions.clear();
			positioned = false;
			// The script goes in just before "</body>". A page without that tag gets no script, so
			// it is never positioned and scrolling never sets the current verse.
			webView.loadHtml(getHtml().replace("</body>", VERSE_SCRIPT + "</body>"));
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// With the view gone, runOnMain drops script calls from other threads.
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
		// The verse-by-verse page spans every collection in view. It is built on each call and not
		// stored on the chapter.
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
			// Nothing is run when the view is already destroyed.
			webView.post(action);
		}
	}

	public void scrollToVersePosition(String verse)
	{
		// Offsets are CSS pixels and scrolling uses device pixels. An offset of 300 at density
		// 2.75 scrolls to 825. An unknown verse does nothing.
		Integer y = versePositions.containsKey(verse) ? getTop(verse) : null;
		if (webView != null && y != null) {
			webView.scrollToY(Math.round(y * getResources().getDisplayMetrics().density), false);
		}
	}

	/**
	 * Where a verse starts in the page: at the section heading above it, if any.
	 */
	private int getTop(String verse)
	{
		// The verse must be in versePositions unless it has a heading, or the result unboxes null.
		Integer heading = headingPositions.get(verse);
		return heading != null ? heading : versePositions.get(verse);
	}

	/**
	 * Once the verse positions are known, puts the page showing the current chapter (in any
	 * collection in view) at the current verse.
	 */
	private void showCurrentVerse()
	{
		Chapter current = getLibrary().getCurrentChapter();
		// This is reached from onContentReady, onPageLoaded and finishedUpdatingVersePositions. It
		// acts once per load, and only after positions arrive.
		if (!positioned && isAdded() && !versePositions.isEmpty()) {
			// Set even when this page is not the current chapter, so later scrolling counts as the
			// reader's.
			positioned = true;
			// The chapter is matched by number and book id, not by object, so the same chapter in
			// another collection in view is positioned too.
			if (current != null && current.getNumber() == chapter.getNumber()
					&& book.getId().equals(getLibrary().getCurrentBook().getId())) {
				scrollToVersePosition(getLibrary().getCurrentVerse());
			}
		}
	}

	/**
	 * Each verse of the range ("3" or "3-5") with its text.
	 */
	private TextSelectionList selectVerses(String verses)
	{
		TextSelectionList selection = new TextSelectionList();
		// "3-5" gives 3, 4 and 5, and "3" gives just 3. Each end must be a plain integer, or
		// parseInt throws.
		String[] range = verses.split("-");
		for (int v = Integer.parseInt(range[0]); v <= Integer.parseInt(range[range.length - 1]); v++) {
			Reference ref = new Reference(collection.getId(), book.getId(), chapter.getNumber(), Integer.toString(v));
			// The verse text is HTML; only its plain text is kept.
			selection.add(new TextSelection(ref, Html.fromHtml(getLibrary().getVerseText(collection, ref)).toString()));
		}
		return selection;
	}

	/**
	 * Follows a link of the page: "F:n" footnote, "X:n" cross reference, "I:file" picture,
	 * "W:word" glossary word, "R:C01.JHN.3.16" reference, "A:n" annotation of the chapter.
	 */
	private void openLink(String url)
	{
		TextLink link = TextLink.parse(url);
		if (link == null) {
			Log.i("ChapterFragment", "Link not followed: " + url);
			return;
		}
		// Upper-casing makes "f:2" the same as "F:2". The target is URL-decoded, so "%20" becomes
		// a space.
		String type = link.getType().toUpperCase();
		String target = Uri.decode(link.getTarget());
		// Each link gets a new list of one item, and the index is its place in that list.
		ItemList itemList = new ItemList();
		switch (type) {
			case "F":
				int index = itemList.add(new MarkerItem(chapter, type, target));
				((LinkListener) getActivity()).showMarkerItem(collection, index, itemList);
				break;
			case "X":
				index = itemList.add(new LinkedItem(chapter, type, target));
				((LinkListener) getActivity()).showReferenceItem(collection, index, itemList);
				break;
			case "I":
				((ImageListener) getActivity()).onImageSelected(itemList.add(target), itemList);
				break;
			case "R":
				// In linked panes a reference opens in the other pane; a reference into another
				// collection opens there
				Reference reference = new Reference(target);
				// Linked panes are checked first, so they take even a reference into another
				// collection.
				if (getParentFragment() instanceof BookViewerFragment && ((BookViewerFragment) getParentFragment()).isLinked()) {
					((LinkListener) getActivity()).onLinkClicked(link, target);
				} else if (reference.hasCollection() && !reference.getCollectionId().equals(collection.getId())) {
					((LinkPopupFragment.Listener) getActivity()).onLinkReferenceSelected(reference);
				} else {
					((LinkListener) getActivity()).onScriptureReferenceClicked(collection, reference, 0);
				}
				break;
			case "A":
				((LinkListener) getActivity()).showAnnotation(chapter.getAnnotations().getAnnotations().get(Integer.parseInt(target)));
				break;
			case "W":
				((LinkListener) getActivity()).showIndexEntry(collection, collection.getIndex().findEntry(target));
				break;
			default:
				Log.i("ChapterFragment", "Link not followed: " + url);
				break;
		}
	}

	private class PageListener implements WebListener
	{
		@Override
		public void onContentReady()
		{
			showCurrentVerse();
		}

		@Override
		public void onPageLoaded()
		{
			showCurrentVerse();
		}

		/**
		 * The verse at the top of the page showing the current chapter becomes the current verse.
		 */
		@Override
		public void onScrolled()
		{
			// Scrolls before positioning are ignored. The chapter is compared by identity here,
			// unlike in showCurrentVerse.
			if (!positioned || getLibrary().getCurrentChapter() != chapter) {
				return;
			}
			// Converts back to CSS pixels: 825 at density 2.75 is 300.
			float y = webView.getScrollYPosition() / getResources().getDisplayMetrics().density;
			String verse = "";
			// Picks the latest verse start at or above the top of the view. A verse's start is its
			// heading if it has one. Above the first verse, the current verse becomes "".
			int top = Integer.MIN_VALUE;
			for (String v : versePositions.keySet()) {
				int start = getTop(v);
				if (start <= y && start > top) {
					top = start;
					verse = v;
				}
			}
			getLibrary().setCurrentVerse(verse);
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
			// The offset arrives as text and is truncated: "312.5" gives 312. The heading is
			// stored under the number of the verse after it; id is not used.
			headingPositions.put(snum, (int) Float.parseFloat(place));
		}

		@Override
		public void addVersePosition(String id, String snum, String place)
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
			// Posted to the main thread because showCurrentVerse scrolls the view.
			runOnMain(new Runnable()
			{
				@Override
				public void run()
				{
					showCurrentVerse();
				}
			});
		}

		@Override
		public void log(String msg)
		{
			Log.i("Reader", msg);
		}

		@Override
		public void receiveMessage(final String message)
		{
			runOnMain(new Runnable()
			{
				@Override
				public void run()
				{
					// The fragment may be detached by the time the posted action runs.
					if (isAdded()) {
						((ActivityListener) getActivity()).showBookViewerMessage(message);
					}
				}
			});
		}

		/**
		 * Menu option 5001 copies the text, 5002 shares it, 5003 puts it on an image; option 0 gives
		 * the verses selected.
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
						// Recorded once the chooser is started, whatever the reader then picks.
						getScriptureApplication().getAnalytics().notifyShareContent(new AnalyticsEventShareContent());
					} else if (menuOption == 0) {
						((BookViewerFragment) getParentFragment()).onVersesSelected(selectVerses(text));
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
					// place is not used; the stored position of the verse is used instead.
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
					// Uses the context passed in, not this fragment's.
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
}
