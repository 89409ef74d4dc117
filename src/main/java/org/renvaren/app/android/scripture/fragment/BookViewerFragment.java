package org.renvaren.app.android.scripture.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import appcore.lib.common.model.layout.styles.PageStyle;
import core.app.android.common.BaseActivity;
import core.app.lib.android.base.popup.PopupMenuItems;
import core.app.lib.engine.common.AppConfig;
import core.app.lib.engine.common.download.DownloadProgress;
import core.app.lib.engine.scripture.annotation.Annotation;
import core.app.lib.engine.scripture.annotation.AnnotationType;
import core.app.lib.engine.scripture.display.LayoutMode;
import core.app.lib.engine.scripture.layout.PaneLayout;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Library;
import core.app.lib.engine.scripture.model.Reference;
import core.app.lib.engine.scripture.text.TextLink;
import core.app.lib.engine.scripture.text.TextSelection;
import core.app.lib.engine.scripture.text.TextSelectionList;
import core.app.lib.scripture.annotation.AnnotationChange;
import core.app.lib.scripture.annotation.AnnotationSet;
import lib.app.core.shared.scripture.model.NavigationTarget;
import org.renvaren.app.android.common.components.ActivityListener;
import org.renvaren.app.android.common.components.CustomViewPager;
import org.renvaren.app.android.common.components.MediaControllerListener;
import org.renvaren.app.android.common.components.PopupListener;
import org.renvaren.app.android.common.components.SeekBarView;
import org.renvaren.app.android.common.components.StyledPageTransformer;
import org.renvaren.app.android.common.components.UndoManager;
import org.renvaren.app.android.scripture.AnnotationManager;
import org.renvaren.app.android.scripture.DrawableResources;
import org.renvaren.app.android.scripture.ResourceIds;
import org.renvaren.app.android.scripture.audio.AudioListener;
import org.renvaren.app.android.scripture.audio.AudioManager;
import org.renvaren.app.android.scripture.audio.AudioPlayer;
import org.renvaren.app.android.scripture.audio.AudioStatus;
import org.renvaren.app.android.scripture.audio.MediaController;
import org.renvaren.app.android.scripture.popup.PopupManager;

import java.util.List;

/**
 * The book viewer: a pager with one chapter page for each navigable page of the current book, or
 * of the whole collection when swiping between books is on. In the two-pane layout a second pager
 * under the first shows the same pages in the layout's second collection.
 */
public class BookViewerFragment extends BaseFragment
{
	/** A fixed id, so the pager's pages find their container again when restored. */
	private static final int PAGER_ID = 0x00b0c001;
	/**
	 * Distinct from PAGER_ID, so the two panes' pages never look for the same container.
	 */
	private static final int SECOND_PAGER_ID = 0x00b0c002;
	/** The highlight colours offered, as popup items 100 to 102. */
	private static final String[] HIGHLIGHT_COLORS = { "#FFFF80", "#A0F0A0", "#A0D0FF" };
	/**
	 * Matched to HIGHLIGHT_COLORS by index.
	 */
	private static final String[] HIGHLIGHT_NAMES = { "Yellow", "Green", "Blue" };

	private CustomViewPager pager;
	private ChapterFragment currentPage;
	/** The second pane's pager and page in view; null unless two panes are shown. */
	private CustomViewPager secondPager;
	private ChapterFragment secondPage;
	/** The layout and orientation the panes were set up for. */
	private LayoutMode shownLayout;
	private int shownOrientation;
	private Book shownBook;
	private Chapter shownChapter;
	private String bookId;
	/** The page editor's undo stack; null while not editing. */
	private UndoManager undoManager = null;
	/** The selection popup and the highlight colours. */
	private PopupManager popupManager;
	/** The verses last selected in the page, each with its text. */
	private TextSelectionList selection = new TextSelectionList();
	private LinearLayout audioBar;
	private ImageButton playButton;
	private SeekBarView seekBar;
	private Button speedButton;
	/**
	 * 0 means no verse is marked yet; verse numbers start at 1.
	 */
	private int markedVerse = 0;
	/** Back shows the bars again while hidden (full screen). */
	private final OnBackPressedCallback exitFullScreen = new OnBackPressedCallback(false)
	{
		@Override
		public void handleOnBackPressed()
		{
			((ActivityListener) getActivity()).onExitFullScreen();
		}
	};
	/**
	 * Polls every 500 ms while a download is in progress. It stops itself once there is no
	 * progress or the view is gone (seekBar null).
	 */
	private final Runnable downloadWatch = new Runnable()
	{
		@Override
		public void run()
		{
			DownloadProgress progress = getAudioManager().getDownloadProgress();
			if (progress != null && seekBar != null) {
				((ActivityListener) getActivity()).onDownloadProgress(progress);
				seekBar.postDelayed(this, 500);
			}
		}
	};
	/** Marks the text of verse %d, up to verse %d, as playing. */
	private static final String MARK_SCRIPT = "var a=document.getElementById('v%d'),b=document.getElementById('v%d'),r=document.createRange();"
			+ "r.setStartBefore(a);if(b)r.setEndBefore(b);else r.setEndAfter(a.parentNode.lastChild);"
			+ "if(!window.mark)mark=document.head.appendChild(document.createElement('style'));"
			+ "mark.textContent='::highlight(audio){background:#FFF59D}';void CSS.highlights.set('audio',new Highlight(r))";
	/** The verse where the selection starts. */
	private static final String SELECTED_VERSE_SCRIPT = "var s=getSelection(),a=s.rangeCount&&s.getRangeAt(0).startContainer,n='';"
			+ "document.querySelectorAll('span.v').forEach(v=>{if(a&&v.compareDocumentPosition(a)&20)n=v.id.substring(1)});n";
	/** The editor of the chapter's text, in place of the first pane while editing. */
	private EditText editor;

	public static BookViewerFragment newInstance(String bookId)
	{
		BookViewerFragment fragment = new BookViewerFragment();
		Bundle args = new Bundle();
		args.putString("book", bookId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		bookId = requireArguments().getString("book");
		// A view made again (Back to this viewer) drops the pages of the last one, and makes its
		// book and chapter current again where the library has none (a contents page cleared them)
		FragmentTransaction oldPages = getChildFragmentManager().beginTransaction();
		for (Fragment page : getChildFragmentManager().getFragments()) {
			oldPages.remove(page);
		}
		oldPages.commitNow();
		// The fields outlive the view, so the last book and chapter shown are still known here.
		if (getLibrary().getCurrentBook() == null && shownBook != null) {
			getLibrary().setCurrentBook(shownBook);
			getLibrary().setCurrentChapter(shownChapter);
		}
		LinearLayout layout = new LinearLayout(requireContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		pager = createPager(PAGER_ID);
		// Height 0 with weight 1 lets the pager fill what the audio bar leaves; setupPanes sets
		// the real weights.
		layout.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(createAudioBar());
		setupPanes();
		setupPages();
		// Listeners are added after the first page is chosen, so choosing it reports nothing
		pager.addOnPageChangeListener((ViewPager.OnPageChangeListener) getActivity());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				onPageChanged();
				if (isLinked()) {
					// The second pager's listener sets this pager back to the same position.
					// ViewPager reports nothing for the item it already shows, so the echo stops
					// there.
					secondPager.setCurrentItem(position);
				}
			}
		});
		// The player reports back to the activity, which must implement both listener types.
		getMediaController().getAudioPlayer().setListeners((ChapterFragment.PlaybackListener) getActivity(),
				(AudioListener) getActivity());
		// Tied to the view's lifecycle, so the callback is dropped with the view and added again
		// with the next one.
		requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), exitFullScreen);
		updateMediaController();
		((BaseFragment.Listener) getActivity()).onBookViewerReady();
		return layout;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Nulled so later callbacks (downloadWatch, reload, updateAudioBar) see that the view is
		// gone and do nothing.
		pager = null;
		currentPage = null;
		secondPager = null;
		secondPage = null;
		audioBar = null;
		seekBar = null;
	}

	/**
	 * The audio bar: play/pause, progress (which also seeks), speed and, with several layouts, layout.
	 */
	private View createAudioBar()
	{
		audioBar = new LinearLayout(requireContext());
		audioBar.setId(ResourceIds.barAudioControls);
		// Stays hidden until updateAudioBar finds audio to show.
		audioBar.setVisibility(View.GONE);
		playButton = new ImageButton(requireContext());
		playButton.setOnClickListener(v -> {
			if (getMediaController().isPlaying()) {
				pauseAudio();
			} else {
				// -1 resumes from where playback is, rather than the start.
				playAudio(-1);
			}
		});
		audioBar.addView(playButton);
		seekBar = new SeekBarView(requireContext());
		seekBar.setOnSeekBarChangeListener((view, progress) -> {
			AudioPlayer player = getMediaController().getAudioPlayer();
			// Progress is a percentage of the duration. For example, 25 of a 200000 ms track seeks
			// to 50000 ms.
			player.seekTo(player.getDuration() * progress / 100);
		});
		audioBar.addView(seekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		speedButton = new Button(requireContext());
		speedButton.setOnClickListener(v -> ((MediaControllerListener) getActivity()).onShowAudioSettingsMenu(v));
		audioBar.addView(speedButton);
		if (getLibrary().getConfig().getLayouts().hasMultipleLayouts()) {
			ImageButton layoutButton = new ImageButton(requireContext());
			layoutButton.setImageResource(DrawableResources.ic_layout_two_pane);
			layoutButton.setOnClickListener(v -> ((MediaControllerListener) getActivity()).onLayoutButtonClicked());
			audioBar.addView(layoutButton);
		}
		return audioBar;
	}

	/**
	 * A pager turning its pages in the configured page style.
	 */
	private CustomViewPager createPager(int id)
	{
		CustomViewPager newPager = new CustomViewPager(requireContext());
		newPager.setId(id);
		// The pages are built from the library each time, so no old position or page is restored
		newPager.setSaveEnabled(false);
		String style = getLibrary().getConfig().getFeatures().getString("page-style");
		// An empty style falls back to SLIDE. Otherwise "a-b" is looked up as the constant A_B,
		// and a name with no matching constant throws IllegalArgumentException.
		newPager.setPageTransformer(false, new StyledPageTransformer(style.isEmpty() ? PageStyle.SLIDE
				: PageStyle.valueOf(style.toUpperCase().replace('-', '_'))));
		return newPager;
	}

	private MediaController getMediaController()
	{
		return getScriptureApplication().getMediaController();
	}

	private AudioManager getAudioManager()
	{
		return getScriptureApplication().getAudioManager();
	}

	/**
	 * Plays from this position (-1: where it is), or shows the progress of the audio's download.
	 */
	private void playAudio(int position)
	{
		if (getAudioManager().play(position)) {
			setAudioStatus(AudioStatus.PLAYING);
		} else {
			// Not playable yet; polling shows the download's progress instead.
			downloadWatch.run();
		}
	}

	private boolean barsHidden()
	{
		ActionBar bar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
		// With no action bar the bars never count as hidden.
		return bar != null && !bar.isShowing();
	}

	/**
	 * The second pane's collection: the two-pane layout's second collection in view, else null.
	 */
	private BookCollection getSecondCollection()
	{
		List<BookCollection> inView = getLibrary().getCollectionsInView();
		// There is a second pane only in the two-pane layout with at least two collections in
		// view.
		return getLibrary().getConfig().getLayout() == LayoutMode.TWO_PANE && inView.size() > 1 ? inView.get(1) : null;
	}

	/**
	 * Whether the two panes are shown and move together (the two-pane layout's "link" feature).
	 */
	public boolean isLinked()
	{
		// False without a second pane, whatever the "link" feature says.
		return secondPager != null && getLibrary().getConfig().getLayouts().getLayoutConfig(LayoutMode.TWO_PANE)
				.getFeatures().getBoolean("link");
	}

	/**
	 * Adds or removes the second pane for the current layout, and splits the height between the
	 * panes by the layout's size (the first pane's percentage) for the orientation.
	 */
	private void setupPanes()
	{
		LinearLayout layout = (LinearLayout) pager.getParent();
		shownLayout = getLibrary().getConfig().getLayout();
		shownOrientation = getResources().getConfiguration().orientation;
		BookCollection second = getSecondCollection();
		if (second == null && secondPager != null) {
			// Clearing the adapter destroys the pane's chapter pages before the pager leaves the
			// layout.
			secondPager.setAdapter(null);
			layout.removeView(secondPager);
			secondPager = null;
			secondPage = null;
		} else if (second != null && secondPager == null) {
			secondPager = createPager(SECOND_PAGER_ID);
			// Placed directly under the first pager, so the audio bar stays at the bottom.
			layout.addView(secondPager, layout.indexOfChild(pager) + 1,
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
			secondPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
			{
				@Override
				public void onPageSelected(int position)
				{
					if (isLinked()) {
						pager.setCurrentItem(position);
					}
				}
			});
		}
		if (secondPager != null) {
			PaneLayout pane = getLibrary().getConfig().getLayouts().getLayoutConfig(LayoutMode.TWO_PANE);
			int size = pane.getProperties().getInt(shownOrientation == Configuration.ORIENTATION_LANDSCAPE
					? "size-landscape" : "size-portrait");
			// A missing or out-of-range size (0, 100 or more) gives an even split. For example, 60
			// gives weights 60 and 40.
			size = size > 0 && size < 100 ? size : 50;
			((LinearLayout.LayoutParams) pager.getLayoutParams()).weight = size;
			((LinearLayout.LayoutParams) secondPager.getLayoutParams()).weight = 100 - size;
		} else {
			((LinearLayout.LayoutParams) pager.getLayoutParams()).weight = 1;
		}
		layout.requestLayout();
	}

	/**
	 * Builds the pages again and shows the library's current chapter.
	 */
	private void setupPages()
	{
		Library library = getLibrary();
		BookCollection coll = getCollection();
		// Falls back to the book from the arguments when the library has no current book.
		Book book = library.getCurrentBook() != null ? library.getCurrentBook() : coll.getBook(bookId);
		boolean acrossBooks = library.getConfig().hasFeature("book-swipe-between-books");
		int count;
		if (acrossBooks) {
			for (Book other : coll.getBooks()) {
				getScriptureManager().ensureBookLoaded(coll, other);
			}
			count = coll.getPageCount();
		} else {
			getScriptureManager().ensureBookLoaded(coll, book);
			// One page per navigable chapter, plus one for an introduction. For example, 21
			// chapters with an introduction give 22 pages.
			count = library.getNavigableChapters(book).size() + (book.hasIntroduction() ? 1 : 0);
		}
		int page = 0;
		Chapter chapter = library.getCurrentChapter();
		// The introduction, or no current chapter, opens the book's first page. A chapter not
		// among the navigable ones (indexOf -1) is clamped to the first chapter page.
		if (chapter != null && !chapter.isIntroduction()) {
			page = Math.max(0, library.getNavigableChapters(book).indexOf(chapter)) + (book.hasIntroduction() ? 1 : 0);
		}
		if (acrossBooks) {
			// Across books, the book's pages start at its offset in the collection.
			page += coll.getPageOffset(book);
		}
		if (coll.isRightToLeft()) {
			// Right-to-left collections number pages from the end. For example, page 3 of 22
			// becomes 18.
			page = count - 1 - page;
		}
		shownBook = book;
		shownChapter = chapter;
		bookId = book.getId();
		// Cleared so the new adapters' setPrimaryItem records the pages actually in view.
		currentPage = null;
		pager.setAdapter(new ChapterPagerAdapter(count, null));
		if (secondPager != null) {
			secondPage = null;
			// Both panes use the same count and positions, so linked panes stay on the same
			// chapter.
			secondPager.setAdapter(new ChapterPagerAdapter(count, getSecondCollection()));
		}
		pager.setCurrentItem(page, false);
		if (secondPager != null) {
			secondPager.setCurrentItem(page, false);
		}
	}

	/**
	 * Tells the activity the chapter (and book) now shown; the activity's own page listener has
	 * already made them current in the library.
	 */
	private void onPageChanged()
	{
		Library library = getLibrary();
		Book book = library.getCurrentBook();
		ChapterFragment.ScrollListener listener = (ChapterFragment.ScrollListener) getActivity();
		// Compared by identity; a new book is reported before its chapter.
		if (book != shownBook) {
			shownBook = book;
			bookId = book.getId();
			listener.onBookChanged(book);
		}
		shownChapter = library.getCurrentChapter();
		listener.onChapterChanged(book, shownChapter);
	}

	/**
	 * Drops the cached pages of the collections in view, so they are built with the current
	 * settings, also while the viewer is hidden behind another screen.
	 */
	private void rebuildPages()
	{
		// Null HTML makes each page build its text again on next display, with the settings now in
		// force.
		for (BookCollection coll : getLibrary().getCollectionsInView()) {
			for (Book book : coll.getBooks()) {
				if (book.hasIntroduction()) {
					book.getIntroduction().setHtml(null);
				}
				for (Chapter chapter : book.getChapters()) {
					chapter.setHtml(null);
				}
			}
		}
		reload();
	}

	public BookCollection getCollection()
	{
		return getLibrary().getCurrentCollection();
	}

	public String getBookId()
	{
		// Before the view is made, the book comes from the arguments.
		return bookId != null ? bookId : requireArguments().getString("book");
	}

	/**
	 * Shows the library's current chapter; before the view exists, creating it does this.
	 */
	public void reload()
	{
		if (pager != null) {
			setupPages();
		}
	}

	public void scrollToVerse(int verse)
	{
		// Both panes scroll; a missing page is skipped.
		for (ChapterFragment page : new ChapterFragment[]{currentPage, secondPage}) {
			if (page != null) {
				page.scrollToVersePosition(Integer.toString(verse));
			}
		}
	}

	public void updateFontSize()
	{
		rebuildPages();
	}

	public UndoManager getUndoManager()
	{
		return undoManager;
	}

	public void goToNext()
	{
		if (pager != null) {
			// ViewPager clamps an index past the last page, so nothing moves at the end.
			pager.setCurrentItem(pager.getCurrentItem() + 1);
		}
	}

	/**
	 * Shows the collection in the first pane, at the same book and chapter; false when it does
	 * not have the book.
	 */
	public boolean selectCollection(BookCollection coll, boolean updateView)
	{
		Library library = getLibrary();
		Book book = coll.getBook(getBookId());
		if (book == null) {
			return false;
		}
		Chapter chapter = library.getCurrentChapter();
		// Slot 0 of the collections in view is always the first pane's collection.
		if (library.getCollectionsInView().isEmpty()) {
			library.getCollectionsInView().add(coll);
		} else {
			library.getCollectionsInView().set(0, coll);
		}
		getScriptureManager().ensureBookLoaded(coll, book);
		library.setCurrentBook(book);
		// Keeps the chapter number across collections, or chapter 1 when there is no current
		// chapter.
		library.setCurrentChapter(book.getChapter(chapter != null ? chapter.getNumber() : 1));
		if (updateView) {
			reload();
		}
		return true;
	}

	public void onSettingsApplied()
	{
		rebuildPages();
	}

	public void onSettingsChanged()
	{
		rebuildPages();
	}

	public void showMessage(String message, boolean longDuration)
	{
		Toast.makeText(requireContext(), message, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}

	public void showNotice(String notice)
	{
		Toast.makeText(requireContext(), notice, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Copies the page's selected text (through the page script and ChapterFragment's callbacks).
	 */
	public void copyText()
	{
		sendSelectedText(5001);
	}

	public void shareText()
	{
		sendSelectedText(5002);
	}

	private void sendSelectedText(int menuOption)
	{
		if (currentPage != null && currentPage.getWebView() != null) {
			// The selection is read inside the page; the option tells the page's callback which
			// action (5001 copy, 5002 share, 5003 text on image) to take.
			currentPage.getWebView().runJavascript(
					"Reader.retrievedSelectedText(window.getSelection().toString()," + menuOption + ")");
		}
	}

	public boolean isPopupShowing()
	{
		return popupManager != null && popupManager.isShowing();
	}

	public void closePopups()
	{
		hidePopup();
	}

	public void hidePopup()
	{
		if (popupManager != null) {
			popupManager.dismiss();
		}
	}

	private PopupManager getPopupManager()
	{
		if (popupManager == null) {
			// Made on first use and then kept for the fragment's life.
			popupManager = new PopupManager(requireActivity(), getLibrary());
		}
		return popupManager;
	}

	/**
	 * Offers what can be done with the verses the reader selected: bookmark, note and highlight
	 * as the annotation features allow, and share. The bookmark is added here; the others are
	 * actions of the activity (201, 202, 208), which come back to showNotes, showHighlights and
	 * shareSelection.
	 */
	public void onVersesSelected(TextSelectionList verses)
	{
		selection = verses;
		AppConfig config = getLibrary().getConfig();
		PopupMenuItems items = new PopupMenuItems();
		if (config.isAnnotationsEnabled()) {
			if (config.hasFeature("annotation-bookmarks")) {
				items.add(200, DrawableResources.ic_bookmark_black_24dp, "Bookmark");
			}
			if (config.hasFeature("annotation-notes")) {
				items.add(201, DrawableResources.ic_note_black_24dp, "Note");
			}
			if (config.hasFeature("annotation-highlights")) {
				items.add(202, DrawableResources.ic_border_color_black_24dp, "Highlight");
			}
		}
		items.add(208, DrawableResources.ic_share_black_24dp, "Share");
		getPopupManager().showMenu(items, id -> {
			if (id == 200) {
				// A bookmark has no colour, hence the empty string.
				annotate(AnnotationType.BOOKMARK, "");
			} else {
				((BaseActivity) requireActivity()).onActionSelected(id);
			}
		});
	}

	/**
	 * Adds the annotation to each selected verse and shows the page again with it.
	 */
	private void annotate(AnnotationType type, String color)
	{
		AnnotationManager manager = new AnnotationManager(requireContext(), getLibrary());
		for (TextSelection verse : selection) {
			// Each verse gets its own annotation, stamped with the current time.
			Annotation annotation = new Annotation(type, verse.getReference(), System.currentTimeMillis());
			annotation.setColor(color);
			annotation.setVerseText(verse.getText());
			manager.applyAnnotationChange(new AnnotationChange(AnnotationSet.Action.ADD, annotation));
		}
		if (currentPage != null) {
			// Only the first pane's page is shown again.
			currentPage.refresh();
		}
	}

	/**
	 * Sets the panes up again when the layout or the orientation changed since they were.
	 */
	public void updateLayout()
	{
		// Panes and pages are rebuilt only when the layout or orientation changed; the audio bar
		// is always updated.
		if (pager != null && (getLibrary().getConfig().getLayout() != shownLayout
				|| getResources().getConfiguration().orientation != shownOrientation)) {
			setupPanes();
			setupPages();
		}
		updateAudioBar();
	}

	/**
	 * Opens a reference tapped in one of the linked panes ("C02.JHN.3.16") in the other: the
	 * panes move to its chapter together, at its verse.
	 */
	public void openLink(TextLink link, String reference)
	{
		Reference ref = new Reference(reference);
		Book book = getCollection().getBook(ref.getBookId());
		getScriptureManager().ensureBookLoaded(getCollection(), book);
		// Only a chapter that exists in the current collection is opened; otherwise the tap does
		// nothing.
		if (book != null && book.hasChapter(ref.getChapterNumber())) {
			((PopupManager.Listener) getActivity()).onReferenceChosen(book, ref.getChapterNumber(), ref.getVerseNumber());
		}
	}

	/**
	 * Highlights the selected verses in the colour chosen (items 100 to 102).
	 */
	public void onMenuItemSelected(int menuItemId)
	{
		// Only ids 100 to 102 map to a colour. For example, 101 gives "#A0F0A0".
		annotate(AnnotationType.HIGHLIGHT, HIGHLIGHT_COLORS[menuItemId - 100]);
	}

	public void onDoubleTap()
	{
		hidePopup();
	}

	public void onBarsHidden()
	{
		updateAudioBar();
	}

	/**
	 * Hidden bars are full screen: the activity is told, and Back shows them again.
	 */
	public void updateFullScreen()
	{
		boolean fullScreen = barsHidden();
		// Acts only on a change. The activity hears of entering full screen, not of leaving it.
		if (fullScreen != exitFullScreen.isEnabled()) {
			exitFullScreen.setEnabled(fullScreen);
			if (fullScreen) {
				((ActivityListener) getActivity()).onEnterFullScreen();
			}
		}
		updateAudioBar();
	}

	/**
	 * Opens a new note on the first selected verse.
	 */
	public void showNotes()
	{
		Reference ref = selection.get(0).getReference();
		BookCollection coll = getLibrary().getCollectionById(ref.getCollectionId());
		Book book = coll.getBook(ref.getBookId());
		((ChapterFragment.SelectionListener) getActivity()).addNote(coll, book, book.getChapter(ref.getChapterNumber()),
				selection);
	}

	/**
	 * Offers the highlight colours.
	 */
	public void showHighlights()
	{
		PopupMenuItems items = new PopupMenuItems();
		for (int i = 0; i < HIGHLIGHT_COLORS.length; i++) {
			// Ids 100 + i match the lookup in onMenuItemSelected.
			items.add(100 + i, DrawableResources.ic_border_color_black_24dp, HIGHLIGHT_NAMES[i]);
		}
		getPopupManager().showMenu(items, 0, null);
	}

	/**
	 * Shares the selected verses, each after its reference.
	 */
	public void shareSelection()
	{
		StringBuilder text = new StringBuilder();
		for (TextSelection verse : selection) {
			text.append(getReferenceTitle(verse.getReference())).append(' ').append(verse.getText()).append('\n');
		}
		// The trim drops the newline after the last verse.
		sendText(text.toString().trim());
	}

	/**
	 * Save option 0 puts the edited text into the chapter, saves the book's editor copy and
	 * rebuilds the page; any other drops the edits.
	 */
	public void onSaveOption(int saveOption)
	{
		Chapter chapter = getLibrary().getCurrentChapter();
		if (saveOption == 0) {
			chapter.setText(editor.getText().toString());
			getScriptureManager().exportBook(getLibrary().getCurrentBook());
			reload();
		} else {
			// Any other option puts the chapter's saved text back into the editor.
			editor.setText(chapter.getText());
		}
	}

	/**
	 * A view made again while in edit mode shows the editor.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		if (getLibrary().isEditMode()) {
			enterEditMode();
		}
	}

	/**
	 * Shows the chapter's USFM text in an editor in place of the first pane; no pane swipes
	 * meanwhile. Without the view (another screen shows) the editor waits for it.
	 */
	public void enterEditMode()
	{
		// Without a view, onViewCreated enters edit mode once the view exists.
		if (pager == null) {
			return;
		}
		editor = new EditText(requireContext());
		editor.setId(ResourceIds.editor);
		editor.setGravity(Gravity.TOP);
		editor.setText(getLibrary().getCurrentChapter().getText());
		// The menu is refreshed as the text changes, so Undo and Redo show when they can act
		undoManager = new UndoManager(editor, requireActivity()::invalidateOptionsMenu);
		LinearLayout layout = (LinearLayout) pager.getParent();
		// Inserted at the pager's index with a copy of its layout params, so the editor takes the
		// pager's place and share of the height.
		layout.addView(editor, layout.indexOfChild(pager),
				new LinearLayout.LayoutParams((LinearLayout.LayoutParams) pager.getLayoutParams()));
		pager.setVisibility(View.GONE);
		pager.setSwipeable(false);
		if (secondPager != null) {
			secondPager.setSwipeable(false);
		}
	}

	/**
	 * Closes the editor. Changed text offers Save (0) and Discard (1); the choice comes back through
	 * the activity to onSaveOption, so the editor keeps the text until then.
	 */
	public void exitEditMode()
	{
		if (pager == null) {
			return;
		}
		// Unchanged text closes without asking.
		if (!editor.getText().toString().equals(getLibrary().getCurrentChapter().getText())) {
			BaseActivity activity = (BaseActivity) requireActivity();
			PopupMenuItems items = new PopupMenuItems();
			items.add(0, DrawableResources.ic_action_save_black_24, activity.localize("Editor_Save"));
			items.add(1, DrawableResources.ic_delete_black_24dp, activity.localize("Editor_Discard"));
			getPopupManager().showMenu(items, ((PopupListener) getActivity())::onSaveOptionSelected);
		}
		((LinearLayout) pager.getParent()).removeView(editor);
		undoManager = null;
		pager.setVisibility(View.VISIBLE);
		pager.setSwipeable(true);
		if (secondPager != null) {
			secondPager.setSwipeable(true);
		}
	}

	public void insertMarkup(String marker, boolean startOfLine)
	{
		// With no cursor (-1), the insert goes at the start.
		int at = Math.max(0, editor.getSelectionStart());
		if (startOfLine) {
			// Moves to the start of the cursor's line. For example, in "ab\ncd" with the cursor at
			// 4, the newline at 2 gives 3. On the first line lastIndexOf returns -1, giving 0.
			at = editor.getText().toString().lastIndexOf('\n', at - 1) + 1;
		}
		editor.getText().insert(at, marker);
	}

	public void openTextOnImage()
	{
		sendSelectedText(5003);
	}

	public void showAudio(boolean play)
	{
		updateMediaController();
		if (play) {
			playAudio(-1);
		}
	}

	public void onAudioHidden()
	{
		updateMediaController();
	}

	public void pauseAudio()
	{
		getAudioManager().pause();
		setAudioStatus(AudioStatus.PAUSED);
	}

	/**
	 * Plays from the timing of the verse where the page's selection starts.
	 */
	public void playFromSelection()
	{
		if (currentPage != null && currentPage.getWebView() != null) {
			currentPage.getWebView().evaluateJavascript(SELECTED_VERSE_SCRIPT, value -> {
				// The result comes back as a JSON string such as "\"12\""; keeping only digits
				// leaves "12".
				String verse = value.replaceAll("\\D", "");
				getMediaController().show();
				// No verse found plays from position 0, the start, not from where playback was
				// (-1).
				playAudio(verse.isEmpty() ? 0 : getAudioManager().getVerseStart(Integer.parseInt(verse)));
			});
		}
	}

	public void scrollToAudio()
	{
		int verse = getAudioManager().getVerseAt(getMediaController().getAudioPlayer().getPosition());
		// 0 or less means the position falls in no verse.
		if (verse > 0) {
			scrollToVerse(verse);
		}
	}

	public void setAudioStatus(AudioStatus status)
	{
		getMediaController().setStatus(status);
		updateMediaController();
	}

	/**
	 * With timings and "audio-highlight-phrase" the phrase playing is marked.
	 */
	public void onPlaybackProgress(int position)
	{
		updateMediaController();
		int verse = getAudioManager().getVerseAt(position);
		// The script runs only when the verse changes, not on every progress report.
		if (verse > 0 && verse != markedVerse && getLibrary().getConfig().hasFeature("audio-highlight-phrase")
				&& currentPage != null && currentPage.getWebView() != null) {
			markedVerse = verse;
			// Marks from span "v16" up to "v17" for verse 16. With no next span, the mark runs to
			// the end of the verse's parent.
			currentPage.getWebView().runJavascript(String.format(MARK_SCRIPT, verse, verse + 1));
		}
	}

	/**
	 * The bar shows while the audio is on for a chapter with audio, with the bars or for a media book.
	 */
	public void updateAudioBar()
	{
		if (audioBar != null) {
			boolean show = getMediaController().isVisible() && getAudioManager().hasAudio()
					&& (!barsHidden() || Book.isMediaBook(getLibrary().getCurrentBook()));
			audioBar.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	public void updateMediaController()
	{
		MediaController controller = getMediaController();
		controller.update();
		if (audioBar != null) {
			AudioPlayer player = controller.getAudioPlayer();
			playButton.setImageResource(controller.isPlaying() ? DrawableResources.ic_action_playback_pause_light
					: DrawableResources.ic_action_playback_play_light);
			// Position as a percentage of the duration. For example, 30000 of 120000 ms gives 25;
			// an unknown duration (0) gives 0.
			seekBar.setProgress(player.getDuration() > 0 ? player.getPosition() * 100 / player.getDuration() : 0);
			speedButton.setText(getLibrary().getConfig().getFeatures().getSetting("audio-speed") + "x");
		}
		updateAudioBar();
	}

	public void onDownloadProgress(DownloadProgress progress)
	{
		if (seekBar != null) {
			seekBar.setProgress(progress.getPercent());
		}
	}

	/**
	 * One chapter page for each pager index, mapped as the data manager maps pages; the second
	 * pane's pages show the same book and chapter in its own collection.
	 */
	private class ChapterPagerAdapter extends FragmentStatePagerAdapter
	{
		private final int count;
		/** The second pane's collection, or null for the first pane. */
		private final BookCollection second;

		ChapterPagerAdapter(int count, BookCollection second)
		{
			// Only the page in view is resumed; the pages beside it stay started.
			super(getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
			this.count = count;
			this.second = second;
		}

		@Override
		public int getCount()
		{
			return count;
		}

		@Override
		public Fragment getItem(int position)
		{
			BookCollection coll = getCollection();
			// Positions are always mapped through the first pane's collection, so both panes show
			// the same book and chapter.
			NavigationTarget target = getScriptureManager().getNavigationTarget(coll, position);
			Chapter chapter = target.getChapter();
			// No chapter (a page without one) is passed on as -1.
			return ChapterFragment.newInstance((second != null ? second : coll).getId(), target.getBook().getId(),
					chapter != null ? chapter.getNumber() : -1);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			super.setPrimaryItem(container, position, object);
			if (second != null) {
				// Records each pane's page in view, for the actions that work on it.
				secondPage = (ChapterFragment) object;
			} else {
				currentPage = (ChapterFragment) object;
			}
		}
	}
}
