/*
 * Runs the reading screen. It keeps the library's current collection, book, chapter and verse, and
 * swaps the fragments in the container to match: book viewer, contents pages, song lists, search,
 * annotation lists, history, downloads, notes, and the text-on-image screens. Fragments are found
 * again by string tags. An integer view type, set with setCurrentViewType, decides what
 * updateActionBar shows as the title, which options items onPrepareOptionsMenu makes visible, and
 * what onBackPressed does. Startup runs in order: onCreate starts initialization, onInitialized or
 * onResume calls loadInitialState, the permission check runs, then processDeepLink, then
 * finishStartup picks the first screen and builds the toolbar. A download-complete receiver is
 * registered and unregistered across the lifecycle callbacks.
 */
package org.renvaren.app.android.scripture;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import core.app.lib.android.base.popup.PopupMenuItems;
import core.app.lib.android.base.popup.PopupMenuView;
import core.app.lib.android.base.util.FileUtils;
import core.app.lib.android.base.util.UiUtils;
import core.app.lib.engine.common.AppConfig;
import core.app.lib.engine.common.config.FeatureSet;
import core.app.lib.engine.common.config.SearchInfo;
import core.app.lib.engine.common.config.intervals.IntervalSetting;
import core.app.lib.engine.common.config.links.DeepLinkChannel;
import core.app.lib.engine.common.config.links.DeepLinkSettings;
import core.app.lib.engine.common.config.selectors.SelectorStyle;
import core.app.lib.engine.common.config.themes.ColorThemeList;
import core.app.lib.engine.common.download.DownloadProgress;
import core.app.lib.engine.common.output.OutputTarget;
import core.app.lib.engine.common.util.StringUtils;
import core.app.lib.engine.scripture.annotation.Annotation;
import core.app.lib.engine.scripture.annotation.AnnotationHtmlBuilder;
import core.app.lib.engine.scripture.annotation.AnnotationSortOrder;
import core.app.lib.engine.scripture.annotation.AnnotationType;
import core.app.lib.engine.scripture.contents.BackNavigation;
import core.app.lib.engine.scripture.contents.ContentsItem;
import core.app.lib.engine.scripture.contents.ContentsPage;
import core.app.lib.engine.scripture.contents.StartupMode;
import core.app.lib.engine.scripture.display.HtmlBuilder;
import core.app.lib.engine.scripture.display.LayoutMode;
import core.app.lib.engine.scripture.display.TitleBuilder;
import core.app.lib.engine.scripture.layout.PaneLayout;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.BookIds;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.ChapterItem;
import core.app.lib.engine.scripture.model.IndexEntry;
import core.app.lib.engine.scripture.model.ItemList;
import core.app.lib.engine.scripture.model.Library;
import core.app.lib.engine.scripture.model.LinkedItem;
import core.app.lib.engine.scripture.model.MarkerItem;
import core.app.lib.engine.scripture.model.Reference;
import core.app.lib.engine.scripture.model.SearchResult;
import core.app.lib.engine.scripture.text.TextLink;
import core.app.lib.engine.scripture.text.TextSelectionList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.renvaren.app.android.common.components.ActivityListener;
import org.renvaren.app.android.common.components.Callback;
import org.renvaren.app.android.common.components.IntervalListener;
import org.renvaren.app.android.common.components.MediaControllerListener;
import org.renvaren.app.android.common.components.NavigationBar;
import org.renvaren.app.android.common.components.NavigationBarListener;
import org.renvaren.app.android.common.components.PermissionCallback;
import org.renvaren.app.android.common.components.PopupListener;
import org.renvaren.app.android.common.components.UndoManager;
import org.renvaren.app.android.scripture.adapter.AnnotationSortAdapter;
import org.renvaren.app.android.scripture.adapter.AudioSpeedAdapter;
import org.renvaren.app.android.scripture.audio.AudioListener;
import org.renvaren.app.android.scripture.audio.AudioPlayer;
import org.renvaren.app.android.scripture.audio.AudioStatus;
import org.renvaren.app.android.scripture.audio.MediaController;
import org.renvaren.app.android.scripture.dialog.LayoutDialog;
import org.renvaren.app.android.scripture.fragment.AboutFragment;
import org.renvaren.app.android.scripture.fragment.AnnotationListFragment;
import org.renvaren.app.android.scripture.fragment.BaseFragment;
import org.renvaren.app.android.scripture.fragment.BookViewerFragment;
import org.renvaren.app.android.scripture.fragment.ChapterFragment;
import org.renvaren.app.android.scripture.fragment.ContentsFragment;
import org.renvaren.app.android.scripture.fragment.CropImageFragment;
import org.renvaren.app.android.scripture.fragment.DownloadsFragment;
import org.renvaren.app.android.scripture.fragment.EditTextOnImageFragment;
import org.renvaren.app.android.scripture.fragment.HistoryFragment;
import org.renvaren.app.android.scripture.fragment.ItemListFragment;
import org.renvaren.app.android.scripture.fragment.LayoutFragment;
import org.renvaren.app.android.scripture.fragment.LinkPopupFragment;
import org.renvaren.app.android.scripture.fragment.NoteFragment;
import org.renvaren.app.android.scripture.fragment.SearchFragment;
import org.renvaren.app.android.scripture.fragment.SettingsFragment;
import org.renvaren.app.android.scripture.fragment.SongListFragment;
import org.renvaren.app.android.scripture.fragment.TextOnImageFragment;
import org.renvaren.app.android.scripture.popup.PopupManager;

public abstract class ScriptureActivity extends ReaderActivity implements BaseFragment.Listener, MediaControllerListener,
		ViewPager.OnPageChangeListener, AnnotationListFragment.Listener, HistoryFragment.Listener,
		AudioListener, ContentsFragment.Listener, LinkPopupFragment.Listener,
		ChapterFragment.LinkListener, ItemListFragment.Listener, ChapterFragment.SelectionListener,
		NavigationView.OnNavigationItemSelectedListener, BaseFragment.ContentListener, ActivityListener,
		PopupListener, PopupManager.Listener,
		LayoutFragment.Listener, ChapterFragment.PlaybackListener, ChapterFragment.ImageListener,
		PopupMenuView.Listener, ChapterFragment.ScrollListener, MenuItem.OnMenuItemClickListener {

	/**
	 * Kept in a field so the popup's item listener can turn the tapped position back into a sort
	 * order.
	 */
	private AnnotationSortAdapter sortAdapter;
	/**
	 * Saved instance state from onCreate, kept only when initialization had already finished.
	 * loadInitialState hands it to handleStartup, and a null value makes finishStartup open a
	 * first screen itself.
	 */
	private Bundle savedState;
	private NavigationBar bottomBar;
	/**
	 * Path of an image picked in onActivityResult. onResume opens the crop screen for it and then
	 * clears it, so each pick is handled once.
	 */
	private String imagePath;
	/**
	 * Set in onCreate when the app is already initialized. onResume then runs loadInitialState
	 * once and clears the flag, because onInitialized will not be called in that case.
	 */
	private boolean needsRefresh;
	private View rootView;
	private View actionBarView;
	private TextView bookSelector;
	private TextView chapterSelector;
	private TextView titleView;
	private Button doneButton;
	private TextView actionBarTitle;
	private ListPopupWindow sortPopup;
	private ListPopupWindow audioSpeedPopup;
	/**
	 * True while the background InitializeTask runs. onPrepareOptionsMenu skips all menu setup
	 * while this is set, and onInitialized clears it.
	 */
	private boolean initializing = false;
	/**
	 * Raised during openReference and selectChapterAndVerse so that onPageSelected ignores the
	 * page changes those methods cause themselves.
	 */
	private boolean updatingReference = false;
	/**
	 * Created lazily by getPopupManager. Direct reads such as closePopups and isPopupShowing must
	 * allow for null.
	 */
	private PopupManager popupManager = null;
	/**
	 * Non-null exactly while the receiver is registered. registerDownloadReceiver and
	 * unregisterDownloadReceiver keep this true, which lets several lifecycle methods call them
	 * safely.
	 */
	private BroadcastReceiver downloadReceiver = null;
	/**
	 * Width taken by the title area. updateTitleBar sets it, and updateActionBar resets it to 0
	 * first. fitMenuItems subtracts it when working out how many action buttons fit.
	 */
	private int headerWidth = 0;
	/**
	 * Time of the last back press that closed a popup. dispatchKeyEvent uses it to swallow back
	 * presses that follow within one second.
	 */
	private long lastBackPressTime = 0L;

	/**
	 * Builds one of two title layouts. Without a navigation bar it adds separate book and chapter
	 * selector TextViews; with one it adds a single NavigationBar. Exactly one of bookSelector and
	 * bottomBar ends up non-null, and later methods such as updateTitleBar and hideBookSelector
	 * branch on which one it is. All views start INVISIBLE until a title is set.
	 */
	private void addTitleViews(LinearLayout controls) {
		if (!getScriptureApplication().usesNavigationBar()) {
			bookSelector = new TextView(this);
			LinearLayout.LayoutParams bookParams =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			bookSelector.setLayoutParams(bookParams);
			bookSelector.setVisibility(View.INVISIBLE);
			controls.addView(bookSelector);

			chapterSelector = new TextView(this);
			LinearLayout.LayoutParams chapterParams =
					new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
			chapterSelector.setLayoutParams(chapterParams);
			chapterSelector.setVisibility(View.INVISIBLE);
			controls.addView(chapterSelector);
		} else {
			bottomBar = getAppServices().createNavigationBar(this);
			// The bar gets the toolbar width minus the home button and one action button, the same
			// value updateTitleBar later records as headerWidth.
			int width = availableWidth();
			LinearLayout.LayoutParams layoutParams =
					new LinearLayout.LayoutParams(width, getBarHeight());
			bottomBar.setLayoutParams(layoutParams);
			bottomBar.setVisibility(View.INVISIBLE);
			controls.addView(bottomBar);
			bottomBar.initialize();
			bottomBar.setupButtons();
			// Taps on the bar arrive as a tag. onSubtitleClick keeps only the part after the last
			// slash and maps "B" to the book selector and "C" to the chapter selector.
			NavigationBarListener listener = new NavigationBarListener() {
				@Override
				public void onItemClicked(String tag) {
					onSubtitleClick(tag);
				}
			};
			bottomBar.setListener(listener);
		}
	}

	/**
	 * The book viewer is told the bars are hidden before the navigation bar goes, so it can adjust
	 * its layout.
	 */
	private void hideBars() {
		hideActionBar();
		hideStatusBar();
		notifyBarsHidden();
		hideNavigationBar();
	}

	private void openSettings() {
		SettingsFragment settingsFragment = new SettingsFragment();
		showFragment(settingsFragment, "Fragment-Settings");
		updateActionBar();
	}

	/**
	 * Builds a Reference from the current collection id, book id, chapter number (0 when there is
	 * no chapter) and verse text, and appends it to the page loader's history. It only changes the
	 * history in memory; saveHistory persists it. It needs a current book and collection, since it
	 * calls getId on both.
	 */
	private void addCurrentReferenceToHistory() {
		Library library = getLibrary();
		Book book = library.getCurrentBook();
		BookCollection coll = library.getCurrentCollection();
		Chapter chapter = library.getCurrentChapter();
		int chapNo = (chapter != null) ? chapter.getNumber() : 0;
		String verse = library.getCurrentVerse();
		Reference aRef = new Reference(coll.getId(), book.getId(), chapNo, verse);
		getScriptureApplication().getPageLoader().getHistoryState().add(aRef);
	}

	private void hideScreenTitle() {
		titleView.setVisibility(View.GONE);
	}

	/**
	 * Opens the song list for a book. It marks the book current in every collection in view first,
	 * so the list and panes agree. The view type is not changed here.
	 */
	private void openBook(Book book) {
		selectBookInCollections(book);
		getLibrary().setCurrentBook(book);
		SongListFragment songFragment = SongListFragment.newInstance(book.getId());
		showFragment(songFragment, "Songs");
		updateAudioView();
		updateActionBar();
		updateBackground();
	}

	/**
	 * View type 51 is the one openContents and onContentsShown set, and then the contents font
	 * size is the one changed. Any other view changes the reading font size. Either way the value
	 * is saved, so loadPreferences restores it on the next start.
	 */
	private void applyFontSize(int size) {
		if (getCurrentViewType() == 51) {
			getConfig().setContentsFontSize(size);
			ContentsFragment contentsFragment = getContentsFragment();
			if (contentsFragment != null) {
				contentsFragment.updateFontSize();
			}
		} else {
			getConfig().setFontSize(size);
			BookViewerFragment bookFragment = getBookViewerFragment();
			if (bookFragment != null) {
				bookFragment.updateFontSize();
			}
		}
		savePreferences();
	}

	/**
	 * Safe to call repeatedly. The title and selector views are created only on the first call,
	 * while the action bar colour, custom view and bar visibility are applied again on every
	 * initialized call.
	 */
	private void setupActionBar() {
		Toolbar toolbar = getToolbar();
		if (toolbar != null) {
			this.setSupportActionBar(toolbar);
			// Add title views if not present (first access)
			if (titleView == null) {
				LinearLayout controls = getToolbarControls();
				titleView = new TextView(this);
				LinearLayout.LayoutParams titleParams =
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				titleView.setLayoutParams(titleParams);
				titleView.setVisibility(View.INVISIBLE);
				controls.addView(titleView);
				addTitleViews(controls);
			}
			// Zero insets let the custom title views start at the toolbar's edge, next to the
			// navigation button.
			toolbar.setContentInsetsAbsolute(0, 0);
			toolbar.setContentInsetStartWithNavigation(0);
		}
		ActionBar actionBar = this.getSupportActionBar();
		// The rest reads the library and configuration, so it waits until initialization has
		// finished.
		if (actionBar != null && isInitialized()) {
			updateActionBarColor();
			actionBar.setDisplayShowTitleEnabled(false); // The title is shown in a custom view
			actionBar.setTitle("");
			actionBar.setDisplayShowCustomEnabled(true);
			setupTitleViews();
			setupCustomActionBar(actionBar);
			// Full-screen mode means a media book shown in landscape. Bars are hidden and, if that
			// book has audio, the audio controller is shown instead.
			if (isFullScreenMode()) {
				hideBars();
				Book book = this.getCurrentBook();
				if (book != null) {
					selectBookInCollections(book);
					if (book.hasAudio()) {
						MediaController mc = getAudioController();
						mc.show();
						this.updateAudioBar();
					}
				}
			} else if (isFullScreenBook()) {
				hideBars();
			} else {
				actionBar.show();
			}
			updateDrawer();
		}
	}

	/**
	 * Bars stay hidden only when immersive mode is on and the activity keeps bars hidden. The
	 * audio bar is refreshed in every case.
	 */
	private void restoreBars() {
		if (!isImmersiveMode() || !keepsBarsHidden()) {
			showActionBar();
			showStatusBar();
			showNavigationBar();
		}
		updateAudioBar();
	}

	/**
	 * After clearing the stored history, a History fragment that is already shown is refreshed so
	 * it does not list removed entries.
	 */
	private void clearHistory() {
		getScriptureApplication().getPageLoader().clearHistory();
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"History");
		if (fragment != null) {
			HistoryFragment history = (HistoryFragment) fragment;
			history.refresh();
		}
	}

	/**
	 * The editor bar is inflated once and kept in actionBarView. enterEditMode installs it as the
	 * custom view and exitEditMode removes it. The book-selector font is applied to its title on
	 * every call.
	 */
	private void setupCustomActionBar(ActionBar actionBar) {
		if (actionBarView == null) {
			LayoutInflater li = (LayoutInflater) actionBar.getThemedContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (li != null) {
				actionBarView = li.inflate(LayoutResources.actionbar_editor, null);
				doneButton = actionBarView
						.findViewById(ResourceIds.btnDone);
				doneButton.setText("DONE");
				doneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0F);
				doneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						exitEditMode();
					}
				});
				actionBarTitle = actionBarView
						.findViewById(ResourceIds.txtTitle);
				actionBarTitle.setSingleLine();
			}
		}
		getFontManager().applyFont(getLibrary(), actionBarTitle,
				"ui.selector.book", this);
	}

	/**
	 * Chooses the font size with the same view-type rule as applyFontSize, so the dialog opens on
	 * the value it will change.
	 */
	private void showTextAppearance() {
		int size = (getCurrentViewType() == 51) ? getConfig()
				.getContentsFontSize() : getConfig().getFontSize();
		getPopupManager().setFontSize(size);
		getPopupManager().showTextAppearance(getPopupListener());
	}

	private void notifyDoubleTap() {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.onDoubleTap();
		}
	}

	/**
	 * A start reference from a notification or deep link wins over the saved position. Otherwise
	 * the saved book is used, and its chapter is chosen like this: a positive number gives that
	 * chapter; 0 gives the introduction if the book has one; anything else, or a chapter number
	 * with no matching chapter, gives the first chapter. For example, chapter 0 in a book without
	 * an introduction opens the first chapter. The verse is cleared.
	 */
	private void restoreReference() {
		Reference aRef = getStartReference();
		if (aRef != null) {
			navigateTo(aRef);
		} else {
			Book book = getScriptureManager().getCurrentBook();
			selectBookInCollections(book);
			getLibrary().setCurrentBook(book);
			Chapter chapter = null;
			boolean hasIntroduction = false;
			int chapNo = this.getScriptureManager().getStartChapter(book);
			if (chapNo > 0) {
				chapter = book.getChapter(chapNo);
			} else if (chapNo == 0) {
				if (book.hasIntroduction()) {
					hasIntroduction = true;
					chapter = book.getIntroduction();
				}
			}
			if (chapter == null && !hasIntroduction) {
				chapter = book.getFirstChapter();
			}
			getLibrary().setCurrentChapter(chapter);
			getLibrary().setCurrentVerse("");
		}
	}

	private void updateMediaControllerView() {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.updateMediaController();
		}
	}

	/**
	 * Dismisses both the activity's own popups and any popup inside the book viewer.
	 */
	private void closePopups() {
		PopupManager manager = this.popupManager;
		if (manager != null) {
			manager.dismiss();
		}
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.closePopups();
		}
	}

	/**
	 * Resolves the collection for a reference, then the book, chapter and verse. If the reference
	 * names a known collection, the current collection is kept when the named one is in view and
	 * the current collection has the book; otherwise the view switches to a single pane showing
	 * the named collection. If the named collection is unknown, the current collection is used
	 * when it has the book; otherwise the first collection found with that book is used, and the
	 * view still switches to a single pane. A missing book falls back to the collection's first
	 * book.
	 */
	private void navigateTo(Reference aRef) {
		Library library = getLibrary();
		String bookId = aRef.getBookId();
		BookCollection coll = library.getCollectionById(aRef.getCollectionId());
		boolean switchPanes = false;
		if (coll != null) {
			if (library.getCollectionsInView().contains(coll) && library.getCurrentCollection().hasBook(bookId)) {
				coll = library.getCurrentCollection();
			} else {
				switchPanes = true;
			}
		} else {
			coll = library.getCurrentCollection();
			if (!coll.hasBook(bookId)) {
				switchPanes = true;
				BookCollection matchedCollection = library.findCollectionWithBook(bookId);
				if (matchedCollection != null) {
					coll = matchedCollection;
				}
			}
		}
		if (switchPanes) {
			getConfig().setLayoutMode(LayoutMode.SINGLE_PANE);
			library.getCollectionsInView().clear();
			library.getCollectionsInView().add(coll);
		}
		Chapter chapter = null;
		Book book = null;
		if (coll != null) {
			book = coll.getBook(bookId);
			if (book == null) {
				book = coll.getFirstBook();
			}
		}
		if (book != null) {
			selectBookInCollections(book);
			library.setCurrentBook(book);
			boolean hasIntroduction = false;
			int chapNo = aRef.getChapterNumber();
			// Same chapter rule as restoreReference: a positive number gives that chapter, 0 gives
			// the introduction, and everything else falls through to the first chapter.
			if (chapNo > 0) {
				chapter = book.getChapter(chapNo);
			} else if (chapNo == 0) {
				if (book.hasIntroduction()) {
					hasIntroduction = true;
					chapter = book.getIntroduction();
				}
			}
			if (chapter == null && !hasIntroduction) {
				chapter = book.getFirstChapter();
			}
			library.setCurrentChapter(chapter);
		}
		// The verse is kept only when the reference has one and a chapter was resolved; otherwise
		// it is cleared to an empty string.
		String verse = ((aRef.hasVerse() && (chapter != null)) ? Integer.toString(aRef
				.getVerseNumber()) : "");
		library.setCurrentVerse(verse);
		// The new position is recorded in history and saved at once, unlike selectChapterAndVerse,
		// which leaves the saving to onPause.
		addCurrentReferenceToHistory();
		saveHistory();
		updateAudioView();
	}

	/**
	 * Invalidating the options menu lets onPrepareOptionsMenu swap the hide-audio item back to
	 * show-audio.
	 */
	private void hideAudio() {
		MediaController mc = getAudioController();
		mc.hide();
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.onAudioHidden();
		}
		supportInvalidateOptionsMenu();
	}

	/**
	 * The note fragment deletes its annotation, and the back press then leaves the note screen.
	 */
	private void deleteAnnotation() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"Annotation_Note");
		NoteFragment noteFrag = (NoteFragment) fragment;
		if (noteFrag != null) {
			noteFrag.delete();
		}
		onBackPressed();
	}

	/**
	 * Replaces the text-selection menu with up to three icon-only items, each behind its own
	 * feature flag. The flags come from the collection shown in the book viewer. Item ids 5001 to
	 * 5003 are handled in onMenuItemClick, which this activity registers as the click listener.
	 */
	private void addActionModeItems(ActionMode mode) {
		FeatureSet flags = getViewerCollection().getFeatures();
		Menu menu = mode.getMenu();
		menu.clear();
		if (flags.getBoolean("bc-allow-copy-text")) {
			MenuItem item = menu.add(Menu.NONE, 5001, Menu.NONE,
					menuIconTitle(getTintedDrawable(DrawableResources.ic_content_copy_black_24dp, Color.DKGRAY), ""));
			item.setOnMenuItemClickListener(this);
		}
		if (flags.getBoolean("bc-allow-share-text")) {
			MenuItem item = menu.add(Menu.NONE, 5002, Menu.NONE,
					menuIconTitle(getTintedDrawable(DrawableResources.ic_share_black_24dp, Color.DKGRAY), ""));
			item.setOnMenuItemClickListener(this);
		}
		// Text on image needs three things: annotations enabled, the app feature, and the
		// collection flag.
		if (getConfig().isAnnotationsEnabled() && hasFeature("text-on-image")
				&& flags.getBoolean("bc-allow-text-on-image")) {
			MenuItem item = menu.add(Menu.NONE, 5003, Menu.NONE,
					menuIconTitle(getTintedDrawable(DrawableResources.ic_image_black_24,
							Color.DKGRAY), ""));
			item.setOnMenuItemClickListener(this);
		}
	}

	private void updateAudioView() {
		MediaController mc = getAudioController();
		if (mc != null) {
			mc.update();
		}
	}

	/**
	 * Clearing the contents history makes the home page the top level, so the home button shows
	 * the drawer again. Nothing opens when there is no home page.
	 */
	private void goHome() {
		hideBookViewerPopup();
		getScriptureApplication().clearContentsHistory();
		ContentsPage homePage = getLibrary().getContents().getHomePage();
		if (homePage != null) {
			openContentsFor(homePage.getId());
		}
	}

	/**
	 * The book selector's click action depends on the view type. In view types 50 and 52 (book
	 * viewer and song list) it opens the book chooser. In view type 2, which showSearchResults
	 * sets, it acts as back. In any other view it does nothing.
	 */
	private void setupTitleViews() {
		titleView.setMaxLines(1);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		if (bookSelector != null) {
			bookSelector.setMaxLines(1);
			bookSelector.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int type = getCurrentViewType();
					switch (type) {
						case 50:
						case 52:
							onBookSelectorClick();
							break;
						case 2:
							onBackPressed();
							break;
						default:
							break;
					}
				}
			});
		}
		if (chapterSelector != null) {
			chapterSelector.setMaxLines(1);
			chapterSelector.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onChapterSelectorClick();
				}
			});
		}
		// The display scale is stored before updateSelectors applies selector styles from the
		// configuration.
		getConfig().setDisplayScale(getDisplayScale());
		updateSelectors();
	}

	/**
	 * Pauses only when the audio controller is visible, so hidden audio is left as it is.
	 */
	private void pauseAudioIfShowing() {
		MediaController mc = getAudioController();
		if (mc.isVisible()) {
			BookViewerFragment bookFragment = getBookViewerFragment();
			if (bookFragment != null) {
				bookFragment.pauseAudio();
			}
		}
	}

	/**
	 * Adds rather than replaces the fragment, because at startup the container is still empty. It
	 * needs the contents to have a home page.
	 */
	private void openContents() {
		if (isInitialized()) {
			loadPreferences();
			ContentsFragment contentsFragment = ContentsFragment.newInstance(getLibrary().getContents().getHomePage().getId());
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			transaction.add(getContainerId(),
					contentsFragment, "Contents");
			transaction.commit();
			setCurrentViewType(51);
		}
	}

	/**
	 * Rebuilds the drawer menu from scratch on every call, so changed features and the download
	 * list show up at once. Item ids are the ones switched on in onNavigationItemSelected, and the
	 * third argument sets the order within the drawer. Groups are made visible only when an item
	 * is added to them, except groups 5 and 6, which are always shown.
	 */
	private void populateNavigationMenu() {
		NavigationView navigationView = getNavigationView();
		Menu menu = navigationView.getMenu();
		updateNavigationHeader();
		setNavigationImage(ResourceIds.navImage, DrawableResources.nav_drawer);
		menu.clear();
		if (hasContentsPage()) {
			menu.add(ResourceIds.nav_menu_group_1, 100, 100, localize("Menu_Contents"))
					.setIcon(DrawableResources.ic_home_white_24dp);
		}
		if (hasFeature("search")) {
			menu.add(ResourceIds.nav_menu_group_1, 101, 101, localize("Menu_Search"))
					.setIcon(DrawableResources.ic_search_black_24dp);
		}
		Library library = getLibrary();
		if (library.getBookCollections().size() > 1) {
			menu.add(ResourceIds.nav_menu_group_1, 102, 102, localize("Menu_Layout"))
					.setIcon(DrawableResources.ic_layout_two_pane);
		}
		if (getConfig().isAnnotationsEnabled() && hasFeature("history")) {
			menu.add(ResourceIds.nav_menu_group_2, 103, 103,
					localize("Menu_History")).setIcon(DrawableResources.ic_history_black_24dp);
			menu.setGroupVisible(ResourceIds.nav_menu_group_2, true);
		}
		if (areAnnotationsEnabled()) {
			if (hasFeature("annotation-bookmarks")) {
				menu.add(ResourceIds.nav_menu_group_2, 200, 201,
						localize("Annotation_Bookmarks")).setIcon(DrawableResources.ic_bookmark_black_24dp);
				menu.setGroupVisible(ResourceIds.nav_menu_group_2, true);
			}
			if (hasFeature("annotation-notes")) {
				menu.add(ResourceIds.nav_menu_group_2, 201, 202,
						localize("Annotation_Notes")).setIcon(DrawableResources.ic_note_black_24dp);
				menu.setGroupVisible(ResourceIds.nav_menu_group_2, true);
			}
			if (hasFeature("annotation-highlights")) {
				menu.add(ResourceIds.nav_menu_group_2, 202, 203,
						localize("Annotation_Highlights")).setIcon(DrawableResources.ic_border_color_black_24dp);
				menu.setGroupVisible(ResourceIds.nav_menu_group_2, true);
			}
		}
		if (hasFeature("share-app-link") || hasFeature("share-apk-file")) {
			menu.add(ResourceIds.nav_menu_group_3, 300, 301, localize("Menu_Share_App"))
					.setIcon(DrawableResources.ic_share_black_24dp);
			menu.setGroupVisible(ResourceIds.nav_menu_group_3, true);
		}
		// The Downloads entry appears once app services hold any downloads. The download receiver
		// rebuilds this menu when a download finishes.
		if (!getAppServices().getDownloads().isEmpty()) {
			menu.add(ResourceIds.nav_menu_group_3, 310, 310, localize("Menu_Downloads"))
					.setIcon(DrawableResources.ic_cloud_download_black_24);
			menu.setGroupVisible(ResourceIds.nav_menu_group_3, true);
		}
		if (hasUserAccess()) {
			menu.add(ResourceIds.nav_menu_group_4, 350, 350, localize("Menu_Users_Add")).setIcon(DrawableResources.ic_person_add_black_24dp);
			menu.setGroupVisible(ResourceIds.nav_menu_group_4, true);
			menu.add(ResourceIds.nav_menu_group_4, 360, 360, localize("Menu_Users_List")).setIcon(DrawableResources.ic_group_black_24dp);
		}
		if (canShowSettings()) {
			menu.add(ResourceIds.nav_menu_group_5, 400, 400,
					localize("Menu_Settings")).setIcon(DrawableResources.ic_settings_black_24dp);
		}
		menu.add(ResourceIds.nav_menu_group_5, 401, 401,
				localize("Menu_Text_Appearance")).setIcon(DrawableResources.ic_action_font_bigger_black);
		menu.setGroupVisible(ResourceIds.nav_menu_group_5, true);
		addCustomMenuItems(menu, ResourceIds.nav_menu_group_6);
		if (hasAboutPage()) {
			// The order value 2000 places About below items that have smaller order values.
			menu.add(ResourceIds.nav_menu_group_6, 402, 2000,
					localize("Menu_About")).setIcon(DrawableResources.ic_info_black_24dp);
		}
		menu.setGroupVisible(ResourceIds.nav_menu_group_6, true);
		navigationView.setNavigationItemSelectedListener(this);
		getDrawerToggle().syncState();
		updateNavigationMenuColors();
	}

	/**
	 * The library flag is set first, then the editor bar is installed. updateActionBar then fills
	 * that bar's title from the current book and chapter.
	 */
	private void enterEditMode() {
		Library library = getLibrary();
		library.setEditMode(true);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(actionBarView);
		}
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.enterEditMode();
		}
		updateActionBar();
	}

	/**
	 * restoreReference runs before the fragment is created, because the fragment is built from the
	 * current book's id. A start reference marks a reload as required so the viewer shows it
	 * fresh. The commit allows state loss because this can run from an asynchronous startup
	 * callback.
	 */
	private void openBookViewer() {
		if (isInitialized()) {
			restoreReference();
			loadPreferences();
			String theme = getConfig().getColorTheme();
			if (!theme.equals("Normal")) {
				setupActionBar();
			}
			if (hasStartReference()) {
				getConfig().setReloadRequired(true);
			}
			Book book = getLibrary().getCurrentBook();
			String abbr = book.getId();
			BookViewerFragment bookFragment = BookViewerFragment.newInstance(abbr);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			transaction.add(getContainerId(),
					bookFragment, "BookViewer");
			setCurrentViewType(50);
			transaction.commitAllowingStateLoss();
			onReferenceChanged(getCurrentBook(),
					getLibrary().getCurrentChapter());
		}
	}

	/**
	 * handleStartup runs only when the permission check allows it to continue. It reads the
	 * savedState field when the callback fires, not when this method is called.
	 */
	private void loadInitialState() {
		prepareStartup();
		checkPermissions(new PermissionCallback() {
			@Override
			public void onResult(boolean canContinue) {
				if (canContinue) {
					ScriptureActivity.this.handleStartup(
							savedState);
				}
			}
		});
	}

	/**
	 * Undoes enterEditMode in reverse order: the fragment leaves edit mode before the library flag
	 * is cleared and the editor bar is removed.
	 */
	private void exitEditMode() {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.exitEditMode();
		}
		Library library = getLibrary();
		library.setEditMode(false);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(null);
		}
		updateActionBar();
	}

	private void openContentsForBook() {
		Library library = getLibrary();
		if (library.hasContents()) {
			// Going up from a book returns to the last contents page in history when there is one,
			// and to the home page otherwise.
			String pageId = getScriptureApplication().hasContentsHistory() ?
					getScriptureApplication().popContentsHistory() :
					getLibrary().getContents().getHomePage()
							.getId();
			openContentsFor(pageId);
		}
	}

	/**
	 * With no saved state, picks the first screen. An image notification opens text on image. With
	 * no start reference and a contents page, the contents open unless the startup mode is
	 * GO_TO_PREVIOUS_REFERENCE and a saved book exists, in which case the viewer opens. With no
	 * contents page, a song book opens its song list and any other book opens the viewer. A start
	 * reference always opens the viewer. With saved state, no fragment is added here.
	 */
	private void finishStartup(Bundle savedState) {
		getScriptureManager().loadState();
		boolean showAudio = getLaunchManager().getParameters().getBoolean("audio");
		boolean listen = notificationAction().equals("notification-action-listen");
		// Audio controls are shown at startup when the feature asks for it, when the launch
		// parameters carry "audio", or when a notification asked to listen.
		if (this.hasFeature("audio-turn-on-at-startup") || showAudio || listen) {
			MediaController mpc = getAudioController();
			mpc.show();
		}
		if (savedState == null) {
			String action = notificationAction();
			if (action.equals("notification-action-image")) {
				openTextOnImageFromIntent();
			} else if (!this.hasStartReference()) {
				if (this.hasContentsPage()) {
					Library library = getLibrary();
					StartupMode startupMode = library.getContents().getStartupMode();
					if (startupMode != StartupMode.GO_TO_PREVIOUS_REFERENCE
							|| !getScriptureManager().hasSavedBook()) {
						openContents();
					} else {
						openBookViewer();
					}
				} else {
					Book book = getScriptureManager().getCurrentBook();
					if (book.isSongBook()) {
						openSongs();
					} else {
						openBookViewer();
					}
				}
			} else {
				openBookViewer();
			}
		}
		// The content view and bars are set up only after the first fragment has been chosen, so
		// updateActionBar sees the right view type.
		applyContentView();
		setupActionBar();
		updateActionBar();
		updateAudioBar();
		updateColors();
		applyStatusBarColor();
		applyNavigationBarColor();
		// When the system bars come back, for example after the user swipes them in, the app bars
		// are restored too, except for books that are always full-screen.
		rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && !ScriptureActivity.this.isFullScreenBook()) {
					restoreBars();
				}
			}
		});
		onStartupComplete();
		getAppServices().getNotificationManager().reschedule();
	}

	/**
	 * Safe to call more than once. onPause, onStop and onDestroy all call it.
	 */
	private void unregisterDownloadReceiver() {
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
	}

	/**
	 * View type 52 is the one updateActionBar and chapterTitle treat as the song list.
	 */
	private void openSongs() {
		if (isInitialized()) {
			loadPreferences();
			Book book = getScriptureManager().getCurrentBook();
			getLibrary().setCurrentBook(book);
			SongListFragment songFragment = SongListFragment.newInstance(book.getId());
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			transaction.add(getContainerId(), songFragment, "Songs");
			transaction.commit();
			setCurrentViewType(52);
		}
	}

	/**
	 * Deep-link parameters must be in place before finishStartup reads the start reference. The
	 * callback can run later if the launch manager has to resolve them first.
	 */
	private void handleStartup(final Bundle savedState) {
		Callback callback = new Callback() {
			@Override
			public void onComplete() {
				finishStartup(savedState);
			}
		};
		processDeepLink(callback);
	}

	private void updateSelectors() {
		BookCollection coll = getLibrary().getCurrentCollection();
		Book book = getLibrary().getCurrentBook();
		if (bookSelector != null) {
			SelectorStyle bookModel = getConfig().getSelectorStyle(
					"ui.selector.book", coll, book);
			getFontManager().applySelector(getLibrary(), bookSelector, bookModel, this);
		}
		if (chapterSelector != null) {
			SelectorStyle chapterModel = getConfig().getSelectorStyle(
					"ui.selector.chapter", coll, book);
			getFontManager().applySelector(getLibrary(), chapterSelector, chapterModel, this);
		}
	}

	/**
	 * Builds the text-on-image screen from a notification. The notification must carry a
	 * reference, since it is read without a null check. The collection comes from the reference,
	 * or the default collection when it names none, and the book comes from the reference or is
	 * the collection's first book. The chapter is loaded through the scripture manager before its
	 * verse text is read. The result is view type 75.
	 */
	private void openTextOnImageFromIntent() {
		if (isInitialized()) {
			loadPreferences();
			Reference aRef = getNotificationReference(getIntent());
			boolean hasCollection = aRef.hasCollection();
			BookCollection coll = (hasCollection ? getLibrary().getCollectionById(aRef.getCollectionId())
					: getLibrary().getDefaultCollection());
			boolean hasBook = aRef.hasBook();
			Book book = (hasBook ? coll.getBook(aRef.getBookId())
					: coll.getFirstBook());
			selectBookInCollections(book);
			getLibrary().setCurrentBook(book);
			Chapter chapter = ((book != null) ? book.getChapter(aRef
					.getChapterNumber()) : null);
			getScriptureManager().loadChapter(coll, book,
					chapter, false);
			getLibrary().setCurrentChapter(chapter);
			String htmlText = getLibrary().getVerseText(coll, aRef);
			String title = new HtmlBuilder(getLibrary(), OutputTarget.APP).buildTitle(
					coll, aRef);
			hideKeyboard();
			TextOnImageFragment textOnImageFragment = TextOnImageFragment.newInstance(aRef, title,
					htmlText);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			transaction.add(getContainerId(), textOnImageFragment,
					"Text_On_Image");
			transaction.commit();
			setCurrentViewType(75);
		}
	}

	private void applyEditorMarkup(String marker, boolean startOfLine) {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.insertMarkup(marker, startOfLine);
		}
	}

	/**
	 * Looks up the localized title and shows it in the screen-title font.
	 */
	private void setTitleKey(String key) {
		String title = localize(key);
		showScreenTitle(title, "ui.screen-title");
		refreshTitle();
	}

	private Toolbar getToolbar() {
		return findViewById(ResourceIds.toolbar);
	}

	/**
	 * The title view exists only after setupActionBar has run, so before that updateActionBar
	 * leaves the bar alone.
	 */
	private boolean hasActionBarTitle() {
		return getSupportActionBar() != null && titleView != null;
	}

	/**
	 * Runs when leaving the settings screen, view type 3. It re-applies padding, colours, library
	 * settings, audio speed and notification schedules, then tells the book viewer.
	 */
	private void applySettings() {
		updateToolbarPadding();
		updateNavigationMenuColors();
		applyStatusBarColor();
		getLibrary().reloadSettings();
		applyAudioSpeed();
		getAppServices().getNotificationManager().reschedule();
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.onSettingsApplied();
		}
	}

	private LinearLayout getToolbarControls() {
		return findViewById(ResourceIds.toolbar_controls);
	}

	private boolean canToggleAudio() {
		boolean hasAudio = hasAudio(getCurrentBook(), getLibrary().getCurrentChapter());
		// The audio toggle needs the feature, audio for the current book or chapter, and the book
		// viewer on screen.
		return hasFeature("audio-allow-turn-on-off") && hasAudio && getCurrentViewType() == 50;
	}

	/**
	 * The bar text combines the collection, the book and the chapter title. It stays empty when
	 * chapterTitle returns nothing.
	 */
	private void updateNavigationBar(Book book, Chapter chapter) {
		if (bottomBar != null) {
			bottomBar.setVisibility(View.VISIBLE);
			TitleBuilder titleBuilder = new TitleBuilder(getLibrary());
			String chapterText = chapterTitle(book, chapter);
			String text = titleBuilder.buildTitle(getLibrary().getCurrentCollection(), book, chapterText);
			bottomBar.setText(text);
		}
	}

	private MediaController getAudioController() {
		return getScriptureApplication().getMediaController();
	}

	private boolean isFullScreenBook() {
		return getCurrentBook() != null && getCurrentBook().isFullScreen();
	}

	/**
	 * An empty style value leaves the default bar colour. Otherwise the colour is parsed with
	 * black passed as the fallback, and the navigation bar gets the same colour.
	 */
	private void updateActionBarColor() {
		AppConfig config = getConfig();
		ActionBar actionBar = getSupportActionBar();
		String color = config.getStyleProperty("ui.bar.action", "background-color");
		if (StringUtils.isNotEmpty(color) && actionBar != null) {
			actionBar.setBackgroundDrawable(UiUtils.createColorDrawable(color, Color.BLACK));
			if (bottomBar != null) {
				int colorValue = UiUtils.parseColor(color, Color.BLACK);
				bottomBar.setBackgroundColor(colorValue);
			}
		}
	}

	/**
	 * Prefers the collection the book viewer shows, which in a multi-pane layout need not be the
	 * current collection.
	 */
	private BookCollection getViewerCollection() {
		BookViewerFragment bookFragment = getBookViewerFragment();
		return bookFragment != null ? bookFragment.getCollection() : getLibrary().getCurrentCollection();
	}

	/**
	 * True only for media books in landscape; false for every other book.
	 */
	private boolean isFullScreenMode() {
		return Book.isMediaBook(getCurrentBook()) ? isLandscape() : false;
	}

	/**
	 * Hides both selectors and lifts the width limit so the title can use the whole bar. The
	 * "ui.screen-title" key uses the activity's title typeface; any other key, such as the
	 * contents title, gets its typeface from the font manager.
	 */
	private void showScreenTitle(String text, String fontKey) {
		hideBookSelector();
		hideChapterSelector();
		titleView.setMaxWidth(Integer.MAX_VALUE);
		titleView.setText(text);
		titleView.setVisibility(View.VISIBLE);
		Typeface typeface = fontKey.equals("ui.screen-title") ? getTitleTypeface(fontKey)
				: getFontManager().getTypeface(this, getLibrary(), fontKey);
		getFontManager().applyTextFont(getLibrary(), titleView, fontKey, typeface);
	}

	/**
	 * Returns null when no BookViewer fragment has been added. Most forwarding methods below check
	 * for that and do nothing in that case.
	 */
	private BookViewerFragment getBookViewerFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("BookViewer");
		return fragment != null ? (BookViewerFragment) fragment : null;
	}

	/**
	 * Checks the activity's popup manager first and the book viewer's popups only when that shows
	 * nothing.
	 */
	private boolean isPopupShowing() {
		boolean showing = popupManager != null ? popupManager.isShowing() : false;
		if (!showing) {
			BookViewerFragment bookFragment = getBookViewerFragment();
			if (bookFragment != null) {
				showing = bookFragment.isPopupShowing();
			}
		}
		return showing;
	}

	private void updateAudioBar() {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.updateAudioBar();
		}
	}

	/**
	 * A lower number means higher priority when fitMenuItems must hide items: audio toggles 1,
	 * full screen 4, font 5, search 10, everything else 100.
	 */
	private int menuItemPriority(MenuItem item) {
		int result = 100;
		int id = item.getItemId();
		if ((id == ResourceIds.menu_show_audio)
				|| (id == ResourceIds.menu_hide_audio)) {
			result = 1;
		} else if (id == ResourceIds.menu_full_screen) {
			result = 4;
		} else if (id == ResourceIds.menu_font) {
			result = 5;
		} else if (id == ResourceIds.menu_search) {
			result = 10;
		}
		return result;
	}

	private boolean areAnnotationsEnabled() {
		return getConfig().isAnnotationsEnabled();
	}

	private void setAudioStatus(AudioStatus status) {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.setAudioStatus(status);
		}
	}

	/**
	 * Returns an empty string unless the chapter-number feature is on. The song list, view type
	 * 52, always shows "1". A single-chapter book with exactly one chapter shows nothing.
	 * Otherwise an introduction shows the localized symbol, and other chapters show a custom title
	 * or the collection-formatted number. A book that has only one chapter without being marked
	 * single-chapter shows a title only when that chapter has a heading. An empty result makes
	 * updateChapterSelector hide the selector.
	 */
	private String chapterTitle(Book book, Chapter chapter) {
		boolean showNumber = hasFeature("show-chapter-number-on-app-bar");
		String title = "";
		if (showNumber) {
			int chapterCount = (book != null) ? book.getChapterCount() : 0;
			if (getCurrentViewType() == 52) {
				title = "1";
			} else if (book == null || !book.isSingleChapter() || chapterCount != 1) {
				if (chapter != null && chapter.isIntroduction()) {
					title = localize("Chapter_Introduction_Symbol");
				} else if (chapter != null && (chapterCount != 1 || chapter.hasHeading())) {
					if (chapter.hasCustomTitle()) {
						title = chapter.getCustomTitle();
					} else {
						String number = chapter.getNumberText();
						title = getLibrary().getCollectionForBook(book).formatChapterNumber(book, number);
					}
				}
			}
		}
		return title;
	}

	private void onBookSelectorClick() {
		hideBookViewerPopup();
		getPopupManager().showBookSelector();
	}

	/**
	 * The player can be null, for example when no audio has been loaded yet; the stored speed
	 * setting then waits for the next call.
	 */
	private void applyAudioSpeed() {
		AudioPlayer player = getAudioController().getAudioPlayer();
		if (player != null) {
			player.setSpeed(getConfig().getFeatures().getSetting("audio-speed"));
		}
	}

	/**
	 * Text width plus 24dp for the drop-down arrow when the selector is clickable, plus horizontal
	 * padding. For example, 40px of text on a 2x screen with 8px padding each side gives 40 + 48 +
	 * 16 = 104. A selector that is not visible counts as 0.
	 */
	private int chapterSelectorWidth() {
		int result;
		if (chapterSelector != null && chapterSelector.getVisibility() == View.VISIBLE) {
			int textWidth = (int) chapterSelector.getPaint().measureText(chapterSelector.getText().toString());
			result = (chapterSelector.isClickable() ? textWidth + dpToPx(24) : textWidth)
					+ chapterSelector.getPaddingLeft() + chapterSelector.getPaddingRight();
		} else {
			result = 0;
		}
		return result;
	}

	private void onChapterSelectorClick() {
		if (getLibrary().canSelectChapter()) {
			getPopupManager().showChapterSelector(getPopupListener());
		}
	}

	/**
	 * View type 0 means not yet known, so the type is detected from the shown fragment. The book
	 * viewer in full-screen mode gets black. Any other view gets the configured background, with
	 * white passed as the fallback. Both the root view and the window's decor view are painted so
	 * no other colour shows at the edges.
	 */
	private void updateBackground() {
		int viewType = getCurrentViewType();
		if (viewType == 0) {
			viewType = detectViewType();
		}
		int colorValue;
		if ((viewType == 50) && isFullScreenMode()) {
			colorValue = Color.BLACK;
		} else {
			String color = getConfig().getBackgroundColor();
			colorValue = UiUtils.parseColor(color, Color.WHITE);
		}
		rootView.setBackgroundColor(colorValue);
		getWindow().getDecorView().setBackgroundColor(colorValue);
	}

	private ContentsFragment getContentsFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"Contents");
		ContentsFragment contentsFragment = null;
		if (fragment != null) {
			contentsFragment = (ContentsFragment) fragment;
		}
		return contentsFragment;
	}

	/**
	 * Marks the book current in the current collection, then in every collection in view that has
	 * a book with the same id. This keeps all panes of a multi-pane layout on the same book.
	 * Collections without that id keep their previous book.
	 */
	private void selectBookInCollections(Book book) {
		getScriptureManager().setCurrentBook(getLibrary().getCurrentCollection(), book);
		String bookId = book.getId();
		for (BookCollection collection : getLibrary().getCollectionsInView()) {
			Book collectionBook = collection.getBook(bookId);
			if (collectionBook != null) {
				getScriptureManager().setCurrentBook(collection, collectionBook);
			}
		}
	}

	private void updateTitleBar(Book book, Chapter chapter) {
		hideScreenTitle();
		if (bookSelector != null) {
			// Java evaluates the left operand first, so the chapter selector is updated before the
			// book selector measures its space. availableBookSelectorWidth subtracts the chapter
			// selector's width. headerWidth becomes the sum of the two widths.
			headerWidth = updateChapterSelector(book, chapter)
					+ updateBookSelector(book);
		} else {
			updateNavigationBar(book, chapter);
			headerWidth = availableWidth();
		}
	}

	/**
	 * The contents page title is formatted from the page shown, which may be null, the title
	 * source text and the library language.
	 */
	private String getContentsTitle() {
		String text = getTitleSource().getText();
		ContentsFragment contentsFragment = getContentsFragment();
		ContentsPage page = contentsFragment != null ? contentsFragment.getPage() : null;
		return getLibrary().getContents().formatTitle(page, text, getLibrary().getLanguage());
	}

	/**
	 * Returns the widest item and the summed height of all items, so a popup list can be sized to
	 * show every row. For example, three 48px rows with widths 120, 200 and 150 give (200, 144).
	 * One FrameLayout serves as parent for every measurement.
	 */
	private Point measureList(ListAdapter listAdapter) {
		// Unspecified measure specs give each item its natural size
		int emptyMeasureWidth = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int emptyMeasureHeight = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int width = 0;
		int height = 0;
		int itemViewType = 0;
		View view = null;
		FrameLayout parentView = null;
		int adapterCount = listAdapter.getCount();
		for (int x = 0; x < adapterCount; x++) {
			int positionType = listAdapter.getItemViewType(x);
			// A different view type cannot reuse the previous view
			if (positionType != itemViewType) {
				view = null;
				itemViewType = positionType;
			}
			if (parentView == null) {
				parentView = new FrameLayout(this);
			}
			// Get the view (reusing if possible)
			view = listAdapter.getView(x, view, parentView);
			view.measure(emptyMeasureWidth, emptyMeasureHeight);
			int positionWidth = view.getMeasuredWidth();
			int positionHeight = view.getMeasuredHeight();
			height += positionHeight;
			if (positionWidth > width) {
				width = positionWidth;
			}
		}
		return new Point(width, height);
	}

	/**
	 * Chooses text that fits between the home button and the action buttons. It tries the full
	 * name first, or the id when the name is empty, then the short name. If that is still too
	 * wide, it drops one character at a time and appends "..." until the text fits. Room for the
	 * arrow is counted only when the selector opens a chooser, that is, when there are several
	 * books and "book-select" is not "none". One action button is reserved when audio can be
	 * toggled. The returned width goes into headerWidth.
	 */
	private int updateBookSelector(Book book) {
		int result = 0;
		if (bookSelector != null) {
			String longestText = book.getName();
			if (StringUtils.isEmpty(longestText)) {
				longestText = book.getId();
			}
			SelectorStyle model = getConfig().getSelectorStyle("ui.selector.book",
					getLibrary().getCurrentCollection(), book);
			getFontManager().applySelector(getLibrary(), bookSelector, model, this);
			boolean showBooks = true;
			String bookSelect = getConfig().getFeatures().getString("book-select");
			if (bookSelect != null && bookSelect.equals("none")) {
				showBooks = false;
			}
			int bookCount = getLibrary().getCurrentCollection().getBooks().size();
			boolean multiBook = (showBooks && (bookCount > 1));
			result = measureSelectorText(longestText, multiBook);
			int availableSpace = availableBookSelectorWidth(canToggleAudio() ? 1 : 0);
			if (result > availableSpace) {
				if (StringUtils.isNotEmpty(book.getShortName())) {
					longestText = book.getShortName();
				}
				result = measureSelectorText(longestText, multiBook);
			}
			if (result > availableSpace) {
				// Remove characters one at a time until the text with an ellipsis fits
				while ((result > availableSpace) && StringUtils.isNotEmpty(longestText)) {
					longestText = StringUtils.left(longestText, longestText.length() - 1);
					result = measureSelectorText(longestText + "...", multiBook);
				}
				// If trimming empties the text, the selector shows the ellipsis alone.
				longestText = longestText + "...";
			}
			bookSelector.setText(longestText);
			bookSelector.setVisibility(View.VISIBLE);
			setSelectorEnabled(bookSelector, multiBook);
		}
		return result;
	}

	private Book getCurrentBook() {
		return getLibrary().getCurrentBook();
	}

	private CharSequence menuIconTitle(Drawable icon, String title) {
		return UiUtils.createIconText(icon, title);
	}

	/**
	 * Hides the selector and returns 0 when chapterTitle is empty. Otherwise it returns the
	 * measured width. The selector is clickable only with the "show-chapter-selector" feature.
	 */
	private int updateChapterSelector(Book book, Chapter chapter) {
		int result = 0;
		if (chapterSelector != null) {
			String text = chapterTitle(book, chapter);
			if (StringUtils.isNotEmpty(text)) {
				chapterSelector.setText(text);
				chapterSelector.setVisibility(View.VISIBLE);
				boolean multiChapter = hasFeature("show-chapter-selector");
				setSelectorEnabled(chapterSelector, multiChapter);
				result = chapterSelectorWidth();
			} else {
				hideChapterSelector();
			}
		}
		return result;
	}

	/**
	 * Whatever fragment currently occupies the main container, whatever its tag.
	 */
	private Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(getContainerId());
	}

	private void hideBookViewerPopup() {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.hidePopup();
		}
	}

	private void updateColors() {
		updateBackground();
		updateNavigationHeader();
	}

	/**
	 * Reads the "ref" launch parameter set by processDeepLink. If the reference names a book the
	 * library lacks, the book's alternate id is tried; the id is left unchanged when no alternate
	 * exists.
	 */
	private Reference getLinkReference() {
		String vref = getLaunchManager().getParameters().getString("ref");
		Reference aRef = null;
		if (StringUtils.isNotEmpty(vref)) {
			aRef = new Reference(vref);
			if (aRef.hasBook() && !getLibrary().hasBook(aRef.getBookId())) {
				// Try the book ID as an alternate ID
				String newBookId = BookIds.getAlternateId(aRef.getBookId());
				if (StringUtils.isNotEmpty(newBookId)) {
					aRef.setBookId(newBookId);
				}
			}
		}
		return aRef;
	}

	/**
	 * The popup is sized to its content with measureList. A tapped row applies its sort order only
	 * when the current fragment is an annotation list.
	 */
	private void showSortPopup(View anchor) {
		sortPopup = new ListPopupWindow(this);
		sortAdapter = new AnnotationSortAdapter(this, getLibrary(), getCurrentViewType());
		sortPopup.setAdapter(sortAdapter);
		sortPopup.setAnchorView(anchor);
		Point measuredSize = measureList(sortAdapter);
		sortPopup.setContentWidth(measuredSize.x);
		sortPopup.setHeight(measuredSize.y);
		sortPopup.setModal(true);
		sortPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AnnotationSortOrder sort = sortAdapter.getSortOrder(position);
				Fragment fragment = getCurrentFragment();
				if (fragment instanceof AnnotationListFragment) {
					((AnnotationListFragment) fragment).sort(sort);
				}
				sortPopup.dismiss();
			}
		});
		sortPopup.show();
	}

	private void refreshOptionsMenu() {
		supportInvalidateOptionsMenu();
	}

	private int availableWidth() {
		return getToolbarWidth() - getHomeButtonWidth() - getActionButtonWidth();
	}

	/**
	 * With a single speed entry, the interval dialog opens directly and no list is shown. With
	 * several entries, a tap on any row closes the list and opens that dialog.
	 */
	private void showAudioSpeedPopup(View anchor) {
		ArrayAdapter<String> speedAdapter = new AudioSpeedAdapter(this, getLibrary());
		if (speedAdapter.getCount() == 1) {
			selectAudioSpeed();
		} else {
			audioSpeedPopup = new ListPopupWindow(this);
			audioSpeedPopup.setAdapter(speedAdapter);
			audioSpeedPopup.setAnchorView(anchor);
			Point measuredSize = measureList(speedAdapter);
			audioSpeedPopup.setContentWidth(measuredSize.x);
			audioSpeedPopup.setHeight(measuredSize.y);
			audioSpeedPopup.setModal(true);
			audioSpeedPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					selectAudioSpeed();
					audioSpeedPopup.dismiss();
				}
			});
			audioSpeedPopup.show();
		}
	}

	private void updateFullScreenState() {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.updateFullScreen();
		}
	}

	/**
	 * A notification reference wins over a deep-link reference. The result is computed afresh on
	 * each call, so hasStartReference and the startup code always read the current intent and
	 * parameters.
	 */
	@Nullable
	private Reference getStartReference() {
		Reference aRef = getNotificationReference(getIntent());
		if (aRef == null) {
			aRef = getLinkReference();
		}
		if (aRef != null) {
			Log.i("MainActivity", "Initial reference: " + aRef.getDisplayText());
		}
		return aRef;
	}

	/**
	 * Launch parameters are cleared first so a reference from an earlier intent cannot leak into
	 * this one. When deep links are enabled and the intent data starts with a channel prefix,
	 * compared without case, the rest is split at the first '?' into the reference and the query.
	 * For example, prefix "P" with data "P//abc?x=1" gives ref "abc" and query "x=1". The first
	 * matching channel wins. The callback then runs at once, or after the launch manager resolves
	 * the link when that is required.
	 */
	private void processDeepLink(Callback callback) {
		DeepLinkSettings linkSettings = getConfig().getDeepLinkSettings();
		getLaunchManager().getParameters().clear();
		if (linkSettings.isEnabled()) {
			Intent intent = getIntent();
			if (intent != null) {
				String action = intent.getAction();
				if (StringUtils.isNotEmpty(action)) {
					Uri data = intent.getData();
					String path = "";
					if (data != null) {
						path = data.toString();
					}
					Log.i("DeepLink", "Action: " + action + " Data: " + path);
					if (StringUtils.isNotEmpty(path)) {
						Iterator<DeepLinkChannel> itr = linkSettings.getChannels().iterator();
						while (itr.hasNext()) {
							DeepLinkChannel channel = itr.next();
							if (path.toLowerCase().startsWith(
									channel.getPrefix().toLowerCase())) {
								String vref = path.substring(channel
										.getPrefix().length());
								String browserParams = "";
								int paramsIndex = vref.indexOf('?');
								if (paramsIndex >= 0) {
									browserParams = vref
											.substring(paramsIndex + 1);
									vref = vref.substring(0, paramsIndex);
								}
								// Trim off all leading / characters
								while (vref.startsWith("/")) {
									// A lone "/" becomes an empty string, which ends the loop.
									if (vref.length() > 1) {
										vref = vref.substring(1);
									} else {
										vref = "";
									}
								}
								getLaunchManager().getParameters().put("ref", vref);
								getLaunchManager().getParameters().putQuery(browserParams);
								break;
							}
						}
					}
				}
			}
		}
		// When resolving is needed, the launch manager takes over the callback and finishStartup
		// waits for it.
		if (linkSettings.isResolveRequired() && !getLaunchManager().isResolved()) {
			getLaunchManager().resolve(this, callback);
		} else if (callback != null) {
			callback.onComplete();
		}
	}

	/**
	 * Shows or hides the drop-down arrow and click background of a selector
	 *
	 * @param view            the selector view
	 * @param showMultiSymbol whether the selector can be clicked
	 */
	private void setSelectorEnabled(TextView view, boolean showMultiSymbol) {
		view.setEnabled(showMultiSymbol);
		int backgroundResourceId;
		if (showMultiSymbol) {
			// The arrow sits at the text's end: on the left in right-to-left layouts and on the
			// right otherwise. The ripple background comes from the theme's
			// selectableItemBackground.
			boolean isRTL = isRightToLeft();
			Drawable arrow = getTintedDrawable(DrawableResources.ic_arrow_drop_down_black_24dp, Color.WHITE);

			view.setCompoundDrawablesWithIntrinsicBounds(
					((isRTL) ? arrow : null), null,
					((isRTL) ? null : arrow), null);

			TypedValue outValue = new TypedValue();
			getTheme().resolveAttribute(AttributeResources.selectableItemBackground, outValue, true);
			view.setClickable(true);
			backgroundResourceId = outValue.resourceId;
		} else {
			backgroundResourceId = 0;
			view.setClickable(false);
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		view.setBackgroundResource(backgroundResourceId);
	}

	/**
	 * Returns "" rather than null so callers can call equals on the result directly.
	 */
	private String notificationAction() {
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getStringExtra("notification-action");
			if (StringUtils.isNotEmpty(action)) {
				return action;
			}
		}
		return "";
	}

	/**
	 * A stored 0 or empty string means nothing was saved, and the configuration default stays. A
	 * saved theme that is no longer in a non-empty theme list is replaced by the first theme in
	 * it.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = getAppPreferences();
		int fontSetting = prefs.getInt("font-size", 0);
		if (fontSetting > 0) {
			getConfig().setFontSize(fontSetting);
		}
		int contentsSetting = prefs.getInt("contents-font-size", 0);
		if (contentsSetting > 0) {
			getConfig().setContentsFontSize(contentsSetting);
		}
		String theme = prefs.getString("color-theme", "");
		if (StringUtils.isNotEmpty(theme)) {
			getConfig().setColorTheme(theme);
		}
		ColorThemeList colorThemes = getConfig().getColorThemes();
		if (!colorThemes.isEmpty() && !colorThemes.hasTheme(getConfig().getColorTheme())) {
			getConfig().setColorTheme(colorThemes.get(0).getName());
		}
	}

	private Reference getNotificationReference(Intent startIntent) {
		if (startIntent != null) {
			String startReferenceStr = startIntent
					.getStringExtra("notification-reference");
			if (StringUtils.isNotEmpty(startReferenceStr)) {
				return new Reference(startReferenceStr);
			}
		}
		return null;
	}

	/**
	 * Reacts only to download-complete broadcasts that arrive after initialization. It queries the
	 * download whose id the configuration holds, reports its URI to app services and rebuilds the
	 * drawer menu whatever the status, and logs only a successful download. The cursor is closed
	 * whether or not a row was found.
	 */
	private void registerDownloadReceiver() {
		downloadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ((action != null)
						&& action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
						&& isInitialized()) {
					DownloadManager.Query baseQuery = new DownloadManager.Query();
					baseQuery.setFilterById(getConfig().getDownloadId());
					Cursor cursor = getDownloadManager().query(baseQuery);
					if (cursor.moveToFirst()) {
						int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						String downloadUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
						getAppServices().onDownloadComplete(downloadUri);
						populateNavigationMenu();
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							Log.i("Download",
									"Download success: "
											+ StringUtils.getFileName(downloadUri));
						}
					}
					cursor.close();
				}
			}
		};
		registerReceiver(
				downloadReceiver,
				new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	/**
	 * The manager is created once, but bar height, style and fragment manager are set again on
	 * every call, so each caller gets current values.
	 */
	private PopupManager getPopupManager() {
		if (popupManager == null) {
			popupManager = new PopupManager(this, getLibrary());
		}
		popupManager.setBarHeight(getBarHeight());
		popupManager.setStyle(getPopupStyle());
		popupManager.setFragmentManager(getSupportFragmentManager());
		return popupManager;
	}

	/**
	 * Starts a fresh main activity and finishes this one.
	 */
	private void restartMainActivity() {
		Class activityClass = getMainActivityClass();
		Intent intent = new Intent(this, activityClass);
		startActivity(intent);
		finish();
	}

	private SearchFragment getSearchFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"Search");
		SearchFragment searchFragment = null;
		if (fragment != null) {
			searchFragment = (SearchFragment) fragment;
		}
		return searchFragment;
	}

	/**
	 * The note fragment saves, and the back press then leaves the note screen.
	 */
	private void saveNote() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"Annotation_Note");
		NoteFragment noteFrag = (NoteFragment) fragment;
		if (noteFrag != null) {
			noteFrag.save();
		}
		onBackPressed();
	}

	private SearchInfo getSearchInfo() {
		return getLibrary().getSearchInfo();
	}

	/**
	 * The cropped path is read before the back press removes the crop fragment. The text-on-image
	 * fragment, which is back on top afterwards, then receives it.
	 */
	private void onCropImageDone() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"Crop_Image");
		if (fragment != null) {
			CropImageFragment imageFragment = (CropImageFragment) fragment;
			String path = imageFragment.getCroppedImagePath();
			onBackPressed();
			TextOnImageFragment textFrag = getTextOnImageFragment();
			if (textFrag != null) {
				textFrag.setImage(path);
			}
		}
	}

	private TextOnImageFragment getTextOnImageFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"Text_On_Image");
		TextOnImageFragment textFrag = null;
		if (fragment != null) {
			textFrag = (TextOnImageFragment) fragment;
		}
		return textFrag;
	}

	/**
	 * Title and text are copied into the text-on-image fragment before the back press removes the
	 * editor.
	 */
	private void onEditTextOnImageDone() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"Edit_Text_On_Image");
		if (fragment != null) {
			EditTextOnImageFragment editFrag = (EditTextOnImageFragment) fragment;
			String title = editFrag.getTitle();
			String blurb = editFrag.getText();
			TextOnImageFragment textOnImageFrag = getTextOnImageFragment();
			if (textOnImageFrag != null) {
				textOnImageFrag.setText(title, blurb);
			}
			onBackPressed();
		}
	}

	/**
	 * Null without a book viewer. onPrepareOptionsMenu shows the undo and redo items only when
	 * this is non-null.
	 */
	private UndoManager getUndoManager() {
		BookViewerFragment bookFragment = getBookViewerFragment();
		return (bookFragment != null ? bookFragment.getUndoManager() : null);
	}

	private void saveHistory() {
		getScriptureApplication().getPageLoader().saveHistory();
	}

	/**
	 * Screen width minus home button, chapter selector and the reserved action buttons. For
	 * example, 1080 - 144 - 100 - 144 × 1 = 692 pixels.
	 */
	private int availableBookSelectorWidth(int numButtons) {
		int leftWidth = getHomeButtonWidth();
		int rightWidth = getActionButtonWidth();
		int chapterWidth = chapterSelectorWidth();
		return UiUtils.getScreenWidth(this)
				- leftWidth - chapterWidth
				- (rightWidth * numButtons);
	}

	/**
	 * Does nothing before initialization or without a current book. The keys match those
	 * loadPreferences reads; the chapter is stored as 0 when there is none. apply writes in the
	 * background, and the state store is saved afterwards.
	 */
	private void savePreferences() {
		if (isInitialized() && getLibrary().getCurrentBook() != null) {
			SharedPreferences.Editor edit = getAppPreferences().edit();
			edit.putString("book", getLibrary().getCurrentBook().getId());
			edit.putInt("chapter", (getLibrary().getCurrentChapter() != null ? getLibrary()
					.getCurrentChapter().getNumber() : 0));
			edit.putInt("font-size", getLibrary().getConfig().getFontSize());
			edit.putInt("contents-font-size", getLibrary().getConfig().getContentsFontSize());
			edit.putString("color-theme", getLibrary().getConfig().getColorTheme());
			getScriptureManager().saveLayouts(edit);
			edit.apply();
			getStateStore().save();
		}
	}

	/**
	 * Uses the book selector's paint, so it may only be called while bookSelector exists, as
	 * updateBookSelector ensures. The arrow adds 24dp.
	 */
	private int measureSelectorText(String text, boolean withArrow) {
		int result = (int) bookSelector.getPaint().measureText(text)
				+ bookSelector.getPaddingLeft() + bookSelector.getPaddingRight();
		return withArrow ? result + dpToPx(24) : result;
	}

	/**
	 * When the chapter has audio timings, the fragment has an image and video is enabled, a menu
	 * offers image or video. Ids 202 and 203 come back through onPopupMenuItemSelected to the
	 * fragment. In every other case the image is saved directly.
	 */
	private void saveTextOnImage() {
		TextOnImageFragment textFrag = getTextOnImageFragment();
		if (textFrag != null) {
			Chapter chapter = getLibrary().getCurrentChapter();
			boolean hasTimings = (chapter != null) && chapter.hasTimings();
			boolean hasImage = textFrag.hasImage();
			if (hasTimings && hasImage && hasFeature("text-on-image-video")) {
				PopupMenuItems popupMenu = new PopupMenuItems();
				popupMenu.add(202, DrawableResources.ic_image_black_24,
						localize("Text_On_Image_Save_Image"));
				popupMenu.add(203, DrawableResources.ic_movie_black_24,
						localize("Text_On_Image_Save_Video"));
				getPopupManager().showMenu(popupMenu, 0, null);
			} else {
				textFrag.saveImage();
			}
		}
	}

	/**
	 * With no current chapter, the book opens at its introduction or first chapter.
	 */
	private void reloadCurrentReference(boolean forceReload) {
		Library library = getLibrary();
		Chapter chapter = library.getCurrentChapter();
		openReference(library.getCurrentBook(), (chapter != null) ? chapter.getNumber() : 0, library.getCurrentVerse(), forceReload);
	}

	/**
	 * The previous search is cleared before the new search screen opens.
	 */
	private void openSearch() {
		getLibrary().clearSearch();
		SearchFragment searchFragment = new SearchFragment();
		showFragment(searchFragment, "Search");
		updateActionBar();
	}

	/**
	 * Sets the current book, chapter and verse and shows them in the book viewer;
	 * forceReload is passed on to the configuration
	 */
	private void openReference(Book book, int chapNo, String verse, boolean forceReload) {
		// The guard flag stays raised until the very end, so page-change callbacks caused by the
		// new fragment are ignored. The previous book is released before the new one becomes
		// current. A positive chapter number takes that chapter; 0 or below takes the introduction
		// if there is one, else the first chapter.
		updatingReference = true;
		Library library = getLibrary();
		getScriptureManager().releasePreviousBook(library.getCurrentBook(), book);
		selectBookInCollections(book);
		library.setCurrentBook(book);
		Chapter chapter = (chapNo > 0) ? book.getChapter(chapNo) : ((book
				.hasIntroduction()) ? book.getIntroduction() : book.getFirstChapter());
		library.setCurrentChapter(chapter);
		library.setCurrentVerse(verse);
		library.getConfig().setReloadRequired(forceReload);
		if (library.getCurrentChapter() != null) {
			getScriptureManager().getAudioManager().prepare(book,
					library.getCurrentChapter());
		}
		// An existing fragment in the container is replaced through showFragment. An empty
		// container, as at startup, gets a plain add.
		boolean replaceFragment = (getCurrentFragment() != null);
		BookViewerFragment bookFragment = BookViewerFragment.newInstance(getCurrentBook().getId());
		if (replaceFragment) {
			showFragment(bookFragment, "BookViewer");
		} else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(getContainerId(), bookFragment, "BookViewer");
			transaction.commit();
		}
		savePreferences();
		setCurrentViewType(50);
		updateActionBar();
		updateBackground();
		onReferenceChanged(getCurrentBook(), getLibrary().getCurrentChapter());
		updateAudioView();
		addCurrentReferenceToHistory();
		saveHistory();
		// Books marked full-screen hide the bars as soon as they open.
		if (book.isFullScreen()) {
			hideBars();
		}
		updatingReference = false;
	}

	private void shareAnnotations() {
		Fragment fragment = getCurrentFragment();
		if (fragment instanceof AnnotationListFragment) {
			AnnotationListFragment listFrag = (AnnotationListFragment) fragment;
			listFrag.share();
		}
	}

	/**
	 * Passes the verse number on as text, which becomes the library's current verse.
	 */
	private void openVerseReference(Book book, Reference aRef, boolean forceReload) {
		openReference(book, aRef.getChapterNumber(), Integer.toString(aRef.getVerseNumber()), forceReload);
	}

	/**
	 * Same choice as saveTextOnImage, with ids 200 and 201 for sharing an image or a video.
	 */
	private void shareTextOnImage() {
		TextOnImageFragment textFrag = getTextOnImageFragment();
		if (textFrag != null) {
			Chapter chapter = getLibrary().getCurrentChapter();
			boolean hasTimings = (chapter != null) && chapter.hasTimings();
			boolean hasImage = textFrag.hasImage();
			if (hasTimings && hasImage && hasFeature("text-on-image-video")) {
				PopupMenuItems popupMenu = new PopupMenuItems();
				popupMenu.add(200, DrawableResources.ic_image_black_24,
						localize("Share_Image"));
				popupMenu.add(201, DrawableResources.ic_movie_black_24,
						localize("Share_Video"));
				getPopupManager().showMenu(popupMenu, 0, null);
			} else {
				textFrag.shareImage();
			}
		}
	}

	/**
	 * Does nothing when the collection or book is unknown. A target outside the current collection
	 * rewrites the single-pane layout to hold only that collection and recomputes the collections
	 * in view before the verse opens.
	 */
	private void navigateToAnotherUsfmChapter(Reference aRef) {
		Library library = getLibrary();
		BookCollection coll = library.getCollectionById(aRef.getCollectionId());
		if (coll != null) {
			Book book = coll.getBook(aRef.getBookId());
			if (book != null) {
				if (coll != library.getCurrentCollection()) {
					library.getConfig().setLayoutMode(LayoutMode.SINGLE_PANE);
					PaneLayout pane = library.getConfig().getLayouts()
							.getLayoutConfig(LayoutMode.SINGLE_PANE);
					pane.getCollectionIds().clear();
					pane.getCollectionIds().addId(coll.getId());
					library.updateCollectionsInView();
				}
				openVerseReference(book, aRef, false);
			}
		}
	}

	private void openAbout() {
		showFragment(AboutFragment.newInstance(), "Fragment-About");
		updateActionBar();
	}

	/**
	 * For example, "x/B" becomes "B" and opens the book chooser. Tags other than "B" and "C" are
	 * ignored.
	 */
	private void onSubtitleClick(String targetTag) {
		int positionSlash = targetTag.lastIndexOf("/");
		if (positionSlash >= 0) {
			targetTag = targetTag.substring(positionSlash + 1);
		}
		if (targetTag.equals("B")) {
			onBookSelectorClick();
		} else if (targetTag.equals("C")) {
			onChapterSelectorClick();
		}
	}

	private void showAudio() {
		MediaController mc = getAudioController();
		mc.show();
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.showAudio(false);
		}
		supportInvalidateOptionsMenu();
	}

	private boolean hasAboutPage() {
		return StringUtils.isNotEmpty(getScriptureManager().getAboutText());
	}

	private void openBookmarks() {
		showFragment(AnnotationListFragment.newInstance(AnnotationType.BOOKMARK), "Annotation_Bookmarks");
		setCurrentViewType(60);
		updateActionBar();
	}

	/**
	 * Media books carry audio at book level; other books carry it per chapter.
	 */
	private boolean hasAudio(Book book, Chapter chapter) {
		return Book.isMediaBook(book) ? book.hasAudio() : chapter != null && chapter.hasAudio();
	}

	private void openHighlights() {
		showFragment(AnnotationListFragment.newInstance(AnnotationType.HIGHLIGHT), "Annotation_Highlights");
		setCurrentViewType(61);
		updateActionBar();
	}

	private boolean hasContentsPage() {
		Library library = getLibrary();
		return library != null && library.hasContents();
	}

	private void openNotes() {
		showFragment(AnnotationListFragment.newInstance(AnnotationType.NOTE), "Annotation_Notes");
		setCurrentViewType(62);
		updateActionBar();
	}

	private boolean hasStartReference() {
		return getStartReference() != null;
	}

	/**
	 * Nothing happens when no "audio-speed" interval is configured. Playback is paused while the
	 * dialog is open. A choice is stored through the scripture manager and then applied to the
	 * player.
	 */
	private void selectAudioSpeed() {
		IntervalSetting interval = getLibrary().getIntervalSettings().get("audio-speed");
		if (interval != null) {
			pauseAudioIfShowing();
			showIntervalDialog(interval,
					new IntervalListener() {
						@Override
						public void onIntervalSelected(IntervalSetting selected) {
							closeDialog();
							getScriptureManager().setAudioSpeed(selected);
							applyAudioSpeed();
						}
					});
		}
	}

	private boolean canShowSettings() {
		return getLibrary().canShowSettings();
	}

	/**
	 * Only shown when several layouts exist. A dialog already shown under the same tag is removed
	 * in the same transaction, and adding to the back stack lets back dismiss the dialog.
	 */
	private void showLayoutDialog() {
		if (getConfig().getLayouts().hasMultipleLayouts()) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			String tag = "Layout";
			Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
			if (prev != null) {
				transaction.remove(prev);
			}
			transaction.addToBackStack(null);
			LayoutDialog.newInstance(getLibrary()).show(transaction, tag);
		}
	}

	private void notifyBarsHidden() {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.onBarsHidden();
		}
	}

	/**
	 * The current book and chapter are cleared, so the audio controls and title no longer refer to
	 * a book while contents are shown.
	 */
	private void openContentsFor(String pageId) {
		restoreBars();
		getLibrary().setCurrentBook(null);
		getLibrary().setCurrentChapter(null);
		updateAudioView();
		showFragment(ContentsFragment.newInstance(pageId), "Contents");
		updateActionBar();
		updateBackground();
	}

	private void hideBookSelector() {
		if (bookSelector != null) {
			bookSelector.setVisibility(View.GONE);
		} else if (bottomBar != null) {
			bottomBar.setVisibility(View.GONE);
		}
	}

	private void openCropImage() {
		showFragment(CropImageFragment.newInstance(imagePath), "Crop_Image");
		updateActionBar();
	}

	/**
	 * Hides the lowest-priority action items that do not fit beside the title. Capacity is
	 * floor((toolbar − home button − headerWidth) / button width), never below 0. Items are sorted
	 * by menuItemPriority, and since the sort is stable, equal priorities keep menu order; the
	 * excess is then hidden from the end. For example, a 1080 toolbar, a 144 home button, a 500
	 * header and 144 buttons give 3. Of search plus four priority-100 items, search and the first
	 * two stay.
	 */
	private void fitMenuItems(Menu menu) {
		List<MenuItem> visibleItems = new ArrayList<>();
		for (int position = 0; position < menu.size(); position++) {
			MenuItem item = menu.getItem(position);
			if (item.isVisible()) {
				visibleItems.add(item);
			}
		}
		double available = getToolbarWidth() - getHomeButtonWidth() - headerWidth;
		double buttonWidth = getActionButtonWidth();
		int maximumItems = Math.max(0, (int) (available / buttonWidth));
		if (visibleItems.size() > maximumItems) {
			Collections.sort(visibleItems, new Comparator<MenuItem>() {
				@Override
				public int compare(MenuItem item1, MenuItem item2) {
					int priority1 = menuItemPriority(item1);
					int priority2 = menuItemPriority(item2);
					int result = 0;
					if (priority1 > priority2) {
						result = 1;
					} else if (priority1 < priority2) {
						result = -1;
					}
					return result;
				}
			});
			while (visibleItems.size() > maximumItems) {
				MenuItem item = visibleItems.get(visibleItems.size() - 1);
				item.setVisible(false);
				visibleItems.remove(item);
			}
		}
	}

	private void openDownloads() {
		showFragment(DownloadsFragment.newInstance(), "Downloads");
		setCurrentViewType(71);
		updateActionBar();
	}

	private void hideChapterSelector() {
		if (chapterSelector != null) {
			chapterSelector.setVisibility(View.GONE);
		}
	}

	private void openHistory() {
		showFragment(HistoryFragment.newInstance(), "History");
		updateActionBar();
	}

	private void updateBookViewerLayout() {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.updateLayout();
		}
	}

	/**
	 * The image is shown in a separate activity, which receives the filename as an extra.
	 */
	private void openImageViewer(String imageFilename) {
		Intent intent = new Intent(this, getImageActivityClass());
		Bundle extras = new Bundle();
		extras.putString("image-filename", imageFilename);
		intent.putExtras(extras);
		startActivity(intent);
	}

	/**
	 * The viewer scrolls to the audio position only when playback is actually running.
	 */
	@Override
	public void onAudioStarted() {
		hideKeyboard();
		MediaController mc = getAudioController();
		if (mc.isPlaying()) {
			BookViewerFragment bookFragment = getBookViewerFragment();
			if (bookFragment != null) {
				bookFragment.scrollToAudio();
			}
		}
	}

	/**
	 * Nothing happens when the collection is null or lacks the book. Choosing a verse from another
	 * collection switches to a single pane showing only that collection.
	 */
	@Override
	public void onReferenceSelected(BookCollection coll, Reference aRef) {
		Library library = getLibrary();
		Book book = null;
		if (coll != null) {
			book = coll.getBook(aRef.getBookId());
		}
		if (book != null) {
			getPopupManager().dismiss();
			if (coll != library.getCurrentCollection()) {
				getConfig().setLayoutMode(LayoutMode.SINGLE_PANE);
				library.getCollectionsInView().clear();
				library.getCollectionsInView().add(coll);
			}
			selectBookInCollections(book);
			openVerseReference(book, aRef, false);
		}
	}

	/**
	 * View type 64 marks editing an existing note, while addNote uses 63 for a new one.
	 * updateActionBar picks the title from that, and the done and delete items use both.
	 */
	@Override
	public void editNote(Annotation annotation) {
		showFragment(NoteFragment.newInstance(annotation), "Annotation_Note");
		setCurrentViewType(64);
		updateActionBar();
	}

	@Override
	public void stopSearch() {
		SearchFragment searchFragment = getSearchFragment();
		if (searchFragment != null) {
			searchFragment.stopSearch();
		}
	}

	/**
	 * Does nothing to the bar until setupActionBar has created the title views, but always
	 * rebuilds the drawer menu. headerWidth is reset to 0, so only the book viewer and song list,
	 * which call updateTitleBar, reserve title width for fitMenuItems. Most view types pick a
	 * title key that is shown at the end; some set the title directly. Invalidating the options
	 * menu reruns onPrepareOptionsMenu for the new view type.
	 */
	@Override
	protected void updateActionBar() {
		ActionBar actionBar = this.getSupportActionBar();
		if (hasActionBarTitle() && actionBar != null) {
			updateToolbarPadding();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			headerWidth = 0;
			actionBar.setIcon(android.R.color.transparent);
			if (actionBar.getCustomView() != null
					&& actionBar.getCustomView() == actionBarView) {
				String bookName = getLibrary().getCurrentBook().getName();
				if (getLibrary().getCurrentChapter() != null) {
					bookName += " " + getLibrary().getCurrentChapter().getNumber();
				}
				actionBarTitle.setText(bookName);
				// On screens wider than 720 pixels the DONE label is shown beside its icon;
				// narrower screens show the icon only.
				if (UiUtils.getScreenWidth(this) > 720) {
					doneButton.setText("DONE");
					doneButton.setCompoundDrawablePadding(dpToPx(8));
				} else {
					doneButton.setText("");
					doneButton.setCompoundDrawablePadding(0);
				}
			}
			if (getCurrentViewType() == 0) {
				detectViewType();
			}
			int viewType = getCurrentViewType();
			String titleKey = null;
			switch (viewType) {
				case 1:
					titleKey = "Menu_About";
					break;
				case 2:
					if (getSearchInfo() != null && getLibrary().hasSearchResults()) {
						showScreenTitle(getSearchInfo().getTitle(), "ui.screen-title");
						refreshTitle();
					} else {
						titleKey = "Menu_Search";
					}
					break;
				case 3:
					titleKey = "Settings_Title";
					break;
				case 4:
					titleKey = "Menu_Share_App";
					break;
				case 5:
					showScreenTitle(localize("Security_Calculator"), "ui.screen-title");
					break;
				case 6:
					refreshTitle();
					break;
				case 7:
					showScreenTitle("", "ui.screen-title");
					refreshTitle();
					break;
				case 20:
				case 21:
					titleKey = "Menu_Users_List";
					break;
				case 22:
				case 23:
					titleKey = "Menu_Users_Add";
					break;
				case 24:
					showScreenTitle(getConfig().getAccessSettings().getStrings().getString("Access_Add_User_Title"),
							"ui.screen-title");
					break;
				case 50:
				case 52: {
					Library library = getLibrary();
					Book book = (library != null) ? getLibrary().getCurrentBook() : null;
					if (book != null) {
						updateSelectors();
						updateTitleBar(book, getLibrary() != null ? getLibrary().getCurrentChapter() : null);
					}
					// The home button shows an up arrow instead of the drawer icon in two cases: a
					// song collection is open in the viewer, or the contents use UP_NAVIGATION.
					// onHomeButtonPressed then navigates instead of opening the drawer.
					boolean isUpNavigation = (Book.isSongCollection(book) && getCurrentViewType() == 50)
							|| (getLibrary().hasContents()
							&& getLibrary().getContents().getBackNavigation() == BackNavigation.UP_NAVIGATION);
					getDrawerToggle().setDrawerIndicatorEnabled(!isUpNavigation);
					break;
				}
				case 51: {
					String contentsTitle = getContentsTitle();
					if (StringUtils.isNotEmpty(contentsTitle)) {
						showScreenTitle(contentsTitle, "ui.contents-title");
					} else {
						// The selectors do not apply to the contents screen
						hideScreenTitle();
						hideBookSelector();
						hideChapterSelector();
					}
					// Below the top contents page the home button becomes an up arrow.
					// onHomeButtonPressed then returns to the previous page.
					boolean isBelowTop = getScriptureApplication().hasContentsHistory();
					getDrawerToggle().setDrawerIndicatorEnabled(!isBelowTop);
					break;
				}
				case 60:
					setTitleKey("Annotation_Bookmarks");
					break;
				case 61:
					setTitleKey("Annotation_Highlights");
					break;
				case 62:
					setTitleKey("Annotation_Notes");
					break;
				case 63:
				case 64:
					titleKey = (getCurrentViewType() == 63) ? "Annotation_Note_Add" : "Annotation_Note_Edit";
					break;
				case 70:
					titleKey = "Menu_History";
					break;
				case 71:
					titleKey = "Menu_Downloads";
					break;
				case 75:
					titleKey = "Text_On_Image_Title";
					break;
				case 76:
					titleKey = "Crop_Image_Title";
					break;
				case 77:
					titleKey = "Edit_Text_On_Image_Title";
					break;
				default:
					break;
			}
			if (titleKey != null) {
				showScreenTitle(localize(titleKey), "ui.screen-title");
				refreshTitle();
			}
			supportInvalidateOptionsMenu();
		}
		populateNavigationMenu();
	}

	@Override
	public void enterFullScreen() {
		hideBars();
		updateFullScreenState();
	}

	@Override
	protected void updateToolbarPadding() {
		super.updateToolbarPadding();

		// On API level 17 and above, 10dp goes on the end side and 1dp on the start side, swapped
		// for right-to-left layouts.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			boolean isRTL = isRightToLeft();
			int leftPadding = ((isRTL) ? dpToPx(10) : dpToPx(1));
			int rightPadding = ((isRTL) ? dpToPx(1) : dpToPx(10));
			if (titleView != null) {
				titleView.setPadding(leftPadding, 0, rightPadding, 0);
			}
			if (bookSelector != null) {
				bookSelector.setPadding(leftPadding, 0, rightPadding, 0);
			}
		}
	}

	@Override
	public void showBookViewerMessage(String msg) {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.showMessage(msg, false);
		}
	}

	@Override
	public void onFragmentAttached(BaseFragment fragment) {
	}

	@Override
	public void onPopupMenuItemSelected(int menuItemId) {
		// Ids 100 to 102 go to the book viewer. Ids 200 to 203 are the share and save choices
		// offered by shareTextOnImage and saveTextOnImage.
		switch (menuItemId) {
			case 100:
			case 101:
			case 102: {
				BookViewerFragment bookFragment = getBookViewerFragment();
				if (bookFragment != null) {
					bookFragment.onMenuItemSelected(menuItemId);
				}
				break;
			}
			case 200:
			case 201:
			case 202:
			case 203: {
				TextOnImageFragment textFrag = getTextOnImageFragment();
				if (textFrag != null) {
					textFrag.onMenuItemSelected(menuItemId);
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Refreshes the title bar with the library's current chapter, which may be null. A null book
	 * leaves the bar unchanged.
	 */
	@Override
	public void onBookChanged(Book book) {
		if (book != null) {
			Chapter chapter = (getLibrary() != null ? getLibrary()
					.getCurrentChapter() : null);
			updateTitleBar(book, chapter);
		}
	}

	/**
	 * The builder fills the fresh ItemList while building the HTML, and the popup receives both.
	 */
	@Override
	public void showLinkedItem(BookCollection coll, int index, ItemList itemList) {
		HtmlBuilder builder = getScriptureManager().getHtmlBuilder();
		LinkedItem item = itemList.getLinkedItem(index);
		ItemList itemCollection = new ItemList();
		String html = builder.buildLinkedItemHtml(coll, item,
				itemCollection);
		getPopupManager().showHtml(html, itemCollection, coll);
	}

	@Override
	public void showSearchResults() {
		setCurrentViewType(2);
		updateActionBar();
	}

	@Override
	protected int getContainerId() {
		return ResourceIds.containerId;
	}

	/**
	 * The current verse is cleared on every link. The link opens inside the viewer only in
	 * two-pane layout when that layout's "link" feature is on; otherwise nothing more happens
	 * here.
	 */
	@Override
	public void onLinkClicked(TextLink link, String reference) {
		getLibrary().setCurrentVerse("");
		if (link != null && getConfig().getLayout() == LayoutMode.TWO_PANE
				&& getConfig().getLayouts().getLayoutConfig(LayoutMode.TWO_PANE).getFeatures().getBoolean("link")) {
			BookViewerFragment bookFragment = getBookViewerFragment();
			if (bookFragment != null) {
				bookFragment.openLink(link, reference);
			}
		}
	}

	@Override
	public void onPlaybackProgress(int position) {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.onPlaybackProgress(position);
		}
	}

	@Override
	protected int getCollectionDirection() {
		// 1 for right-to-left collections, 0 otherwise.
		return getLibrary().getCurrentCollection().isRightToLeft() ? 1 : 0;
	}

	@Override
	public void showBookViewerNotice(String notice) {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.showNotice(notice);
		}
	}

	@Override
	public void onChapterItemSelected(ChapterItem item) {
		openReference(getCurrentBook(), item.getChapterNumber(), "", false);
	}

	@Override
	public void onContentsShown() {
		setCurrentViewType(51);
		updateActionBar();
		updateBackground();
	}

	/**
	 * With the drawer indicator showing, the drawer opens if enabled. A song collection in the
	 * viewer returns to its song list. Contents or the viewer with contents available go to the
	 * previous contents page. Everything else acts like back.
	 */
	@Override
	public void onHomeButtonPressed() {
		int viewType = getCurrentViewType();
		if (getDrawerToggle().isDrawerIndicatorEnabled()) {
			if (hasDrawer() && isDrawerEnabled()) {
				openDrawer();
			}
		} else if (Book.isSongCollection(getLibrary().getCurrentBook()) && viewType == 50) {
			openBook(getLibrary().getCurrentBook());
		} else if (getLibrary().hasContents() && (viewType == 51 || viewType == 50)) {
			openContentsForBook();
		} else {
			onBackPressed();
		}
	}

	@Override
	public void onSearchClosed() {
		hideKeyboard();
		updateActionBar();
	}

	@Override
	public boolean selectCollection(BookCollection coll, boolean updateView) {
		BookViewerFragment bookFragment = getBookViewerFragment();
		return bookFragment != null ? bookFragment.selectCollection(coll, updateView) : false;
	}

	/**
	 * Carries out the action selected
	 */
	@Override
	public void onActionSelected(int actionCode) {
		// The superclass handles its own codes first. The codes below go to the book viewer (201,
		// 202, 207, 208) or to the text-on-image fragment (205, 206, 209) when that fragment
		// exists.
		super.onActionSelected(actionCode);
		switch (actionCode) {
			case 201: {
				BookViewerFragment bookFragment = getBookViewerFragment();
				if (bookFragment != null) {
					bookFragment.showNotes();
				}
				break;
			}
			case 202: {
				BookViewerFragment bookFragment = getBookViewerFragment();
				if (bookFragment != null) {
					bookFragment.showHighlights();
				}
				break;
			}
			case 205: {
				TextOnImageFragment textFrag = getTextOnImageFragment();
				if (textFrag != null) {
					textFrag.shareImage();
				}
				break;
			}
			case 206: {
				TextOnImageFragment textFrag = getTextOnImageFragment();
				if (textFrag != null) {
					textFrag.shareVideo();
				}
				break;
			}
			case 207: {
				BookViewerFragment bookFragment = getBookViewerFragment();
				if (bookFragment != null) {
					bookFragment.playFromSelection();
				}
				break;
			}
			case 208: {
				BookViewerFragment bookFragment = getBookViewerFragment();
				if (bookFragment != null) {
					bookFragment.shareSelection();
				}
				break;
			}
			case 209: {
				TextOnImageFragment textFrag = getTextOnImageFragment();
				if (textFrag != null) {
					textFrag.saveVideo();
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Finds a collection for the reference: its explicit collection id, else the given collection
	 * if it has the book, else the first library collection that has it. Nothing happens without a
	 * book or a matching chapter. Source 0 reads "scripture-refs-display" and any other source the
	 * popup key. When the feature says "viewer" the verse opens there, switching to a single pane
	 * if needed; otherwise it is shown as titled HTML in a popup.
	 */
	@Override
	public void onScriptureReferenceClicked(BookCollection coll, Reference aRef, int source) {
		Library library = getLibrary();
		String bookId = aRef.getBookId();
		Book book = null;
		BookCollection foundColl = (aRef.hasCollection() ? library
				.getCollectionById(aRef.getCollectionId()) : null);
		if ((foundColl == null) && aRef.hasBook()) {
			// The reference may point to a collection other than the given one
			if ((coll != null) && coll.hasBook(bookId)) {
				foundColl = coll;
			} else {
				for (BookCollection collCandidate : library.getBookCollections()) {
					if (collCandidate.hasBook(bookId)) {
						foundColl = collCandidate;
						break;
					}
				}
			}
		}
		coll = foundColl;
		if (coll != null) {
			book = coll.getBook(bookId);
		}
		if (book != null) {
			selectBookInCollections(book);
			if (book.hasChapter(aRef.getChapterNumber())) {
				getScriptureManager().navigateToChapter(coll, book,
						aRef.getChapterNumber());
				String navigateKey = (source == 0) ? "scripture-refs-display"
						: "scripture-refs-display-from-popup";
				if (getConfig().getFeatures().getString(navigateKey).equals("viewer")) {
					if (coll != library.getCurrentCollection()) {
						getConfig().setLayoutMode(LayoutMode.SINGLE_PANE);
						library.getCollectionsInView().clear();
						library.getCollectionsInView().add(coll);
					}
					getPopupManager().dismiss();
					openVerseReference(book, aRef, false);
				} else {
					HtmlBuilder builder = getScriptureManager().getHtmlBuilder();
					builder.setShowTitle(true);
					ItemList itemCollection = new ItemList();
					String html = builder.buildReferenceHtml(coll,
							aRef, itemCollection);
					getPopupManager().showHtml(html, itemCollection, coll);
				}
			}
		}
	}

	@Override
	public void onFontSizeChanged() {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.updateFontSize();
		}
	}

	@Override
	public void onDoubleTap() {
		// Bars are toggled by whether the action bar is showing, and then the viewer updates its
		// layout and full-screen state.
		if (hasFeature("full-screen-double-tap")) {
			ActionBar actionBar = this.getSupportActionBar();
			if (actionBar != null && actionBar.isShowing()) {
				hideBars();
			} else {
				restoreBars();
			}
			notifyDoubleTap();
			updateBookViewerLayout();
			updateFullScreenState();
		}
	}

	@Override
	public void onLinkReferenceSelected(Reference aRef) {
		navigateToAnotherUsfmChapter(aRef);
	}

	@Override
	public View getContentRootView() {
		return rootView;
	}

	@Override
	public void onFontSizeSelected(int size) {
		applyFontSize(size);
	}

	/**
	 * The theme is saved before onSettingsChanged redraws fragments and bars.
	 */
	@Override
	public void onColorThemeSelected(String theme) {
		getConfig().setColorTheme(theme);
		savePreferences();
		onSettingsChanged();
	}

	/**
	 * Called after the background initialization. Saved state is dropped, so finishStartup treats
	 * this as a fresh start and opens a first screen.
	 */
	@Override
	protected void onInitialized() {
		initializing = false;
		savedState = null;
		loadInitialState();
	}

	@Override
	public void showMarkerItem(BookCollection collection, int index, ItemList itemList) {
		HtmlBuilder builder = getScriptureManager().getHtmlBuilder();
		MarkerItem item = itemList.getMarkerItem(index);
		ItemList itemCollection = new ItemList();
		String html = builder.buildMarkerItemHtml(collection, item,
				itemCollection);
		getPopupManager().showHtml(html, itemCollection, collection);
	}

	@Override
	public void editTextOnImage(BookCollection coll, Book book, String title, String text) {
		Fragment fragment = EditTextOnImageFragment.newInstance(title, text);
		showFragment(fragment, "Edit_Text_On_Image");
		updateActionBar();
	}

	/**
	 * Unknown index entries show nothing.
	 */
	@Override
	public void showIndexEntry(BookCollection coll, int index) {
		IndexEntry entry = coll.getIndex().getEntry(index);
		if (entry != null) {
			HtmlBuilder builder = getScriptureManager().getHtmlBuilder();
			ItemList itemCollection = new ItemList();
			String html = builder.buildIndexEntryHtml(coll, entry,
					itemCollection);
			getPopupManager().showHtml(html, itemCollection, coll);
		}
	}

	@Override
	public void onSearchResultFound(SearchResult result) {
		SearchFragment searchFragment = getSearchFragment();
		if (searchFragment != null) {
			searchFragment.addResult(result);
		}
	}

	/**
	 * Only the first selection range becomes the note, and an empty selection does nothing.
	 */
	@Override
	public void addNote(BookCollection collection, Book book, Chapter chapter, TextSelectionList selection) {
		if (!selection.isEmpty()) {
			Fragment fragment = NoteFragment.newNote(collection, book,
					chapter, selection.get(0));
			showFragment(fragment, "Annotation_Note");
			setCurrentViewType(63);
			updateActionBar();
		}
	}

	@Override
	public void onEnterFullScreen() {
		updateBookViewerLayout();
	}

	@Override
	public void restartApp() {
		restartMainActivity();
	}

	@Override
	public void onExitFullScreen() {
		restoreBars();
		updateFullScreenState();
	}

	/**
	 * The time is recorded only when a popup is closed. For example, a popup closed at time t
	 * makes presses before t + 1000 ms return true without going further, including the key-up of
	 * the same press; at t + 1200 back works normally.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Close popups on back, and ignore further back presses shortly after
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			long time = System.currentTimeMillis();
			if (isPopupShowing()) {
				closePopups();
				lastBackPressTime = time;
				return true;
			} else if (time - lastBackPressTime < 1000L) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onSearchUpdated() {
		if (!getLibrary().hasSearchResults()) {
			SearchFragment searchFragment = getSearchFragment();
			if (searchFragment != null) {
				searchFragment.updateResults();
			}
		}
	}

	@Override
	public void goToChapter(int chapterNo) {
		// Verse 0 means no verse, so the chapter opens at its start.
		selectChapterAndVerse(chapterNo, 0);
	}

	@Override
	public void onChapterChanged(Book book, Chapter chapter) {
		updateTitleBar(book, chapter);
		supportInvalidateOptionsMenu();
	}

	@Override
	public void showAnnotation(Annotation annotation) {
		String html = new AnnotationHtmlBuilder(getLibrary()).buildHtml(annotation);
		ItemList itemCollection = new ItemList();
		// The annotation itself is the only linked item, and no collection is passed.
		itemCollection.add(annotation);
		getPopupManager().showHtml(html, itemCollection, null);
	}

	/**
	 * The index is a position in the current collection's book list. With "hide-empty-chapters"
	 * the first non-empty chapter is used. A song book opens its song list, a found chapter opens,
	 * a book with only an introduction opens at chapter 0, and a book with neither shows an error
	 * message titled with the app name.
	 */
	@Override
	public void onBookSelected(int index) {
		Book book = getLibrary().getCurrentCollection().getBooks().get(index);
		selectBookInCollections(book);
		Chapter chapter = getConfig().getFeatures().getBoolean("hide-empty-chapters") ? book
				.getFirstNonEmptyChapter() : book.getFirstChapter();
		if (book.isSongBook()) {
			openBook(book);
		} else if (chapter != null) {
			openReference(book, chapter.getNumber(), "", false);
		} else if (book.hasIntroduction()) {
			openReference(book, 0, "", false);
		} else {
			String errorMsg = "No content found in book '" + book.getId()
					+ "'";
			String title = getScriptureApplication().getString(StringResources.app_name);
			showMessage(title, errorMsg);
		}
	}

	@Override
	public void showTextOnImage(Reference aRef, String title, String htmlText) {
		Fragment fragment = TextOnImageFragment.newInstance(aRef, title, htmlText);
		showFragment(fragment, "Text_On_Image");
		updateActionBar();
	}

	/**
	 * Moves within the current book. The open viewer is reused only in view type 50 and only when
	 * it shows the same book. It reloads only if the chapter object changed, and scrolls when a
	 * verse above 0 is given. Otherwise a new viewer replaces the container and reloads. Audio
	 * controls are shown again unless audio is off. The history entry is added but saved later, in
	 * onPause.
	 */
	@Override
	public void selectChapterAndVerse(int chapterNo, int verseNo) {
		updatingReference = true;
		String bookId = getCurrentBook().getId();
		String reference = bookId + " " + chapterNo;
		if (verseNo > 0) {
			reference += ":" + verseNo;
		}
		Log.i("Reference Selected", reference);
		Chapter verseChapter = getCurrentBook().getChapter(chapterNo);
		boolean chapterChanged = (verseChapter != getLibrary().getCurrentChapter());
		pauseAudioIfShowing();
		getLibrary().setCurrentChapter(verseChapter);
		String verseStr = (verseNo > 0) ? Integer.toString(verseNo)
				: "";
		getLibrary().setCurrentVerse(verseStr);
		int viewType = getCurrentViewType();
		BookViewerFragment bookViewerFragment = null;
		if (viewType == 50) {
			bookViewerFragment = getBookViewerFragment();
		}
		if (bookViewerFragment != null) {
			if (bookViewerFragment.getBookId().equals(bookId)) {
				if (chapterChanged) {
					bookViewerFragment.reload();
				}
				if (verseNo > 0) {
					bookViewerFragment.scrollToVerse(verseNo);
				}
			} else {
				bookViewerFragment = null;
			}
		}
		if (bookViewerFragment == null) {
			bookViewerFragment = BookViewerFragment.newInstance(bookId);
			showFragment(bookViewerFragment, "BookViewer");
			bookViewerFragment.reload();
		}
		setCurrentViewType(50);
		updateActionBar();
		savePreferences();
		if (getAudioController().getStatus() != AudioStatus.OFF) {
			showAudio();
		}
		addCurrentReferenceToHistory();
		updatingReference = false;
	}

	@Override
	public void onNoteSelected(Annotation annotation) {
		editNote(annotation);
	}

	/**
	 * Only full-screen mode needs the media controller refreshed once the viewer is ready.
	 */
	@Override
	public void onBookViewerReady() {
		if (isFullScreenMode()) {
			updateMediaControllerView();
		}
	}

	@Override
	public void onImageSelected(int index, ItemList itemList) {
		openImageViewer(itemList.getImageFilename(index));
	}

	@Override
	public void onSaveOptionSelected(int saveOption) {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.onSaveOption(saveOption);
		}
	}

	/**
	 * A layout carried by the item is applied before the current collection is read. The book is
	 * then looked up there by the reference's book id, and nothing opens when it is missing.
	 */
	@Override
	public void onContentsItemSelected(ContentsItem item) {
		Reference aRef = item.getReference();
		if (item.hasLayout()) {
			PaneLayout pane = item.getLayout();
			getLibrary().getConfig().setLayoutMode(pane.getMode());
			getLibrary().setPaneLayout(pane);
		}
		BookCollection coll = getLibrary().getCurrentCollection();
		if (coll != null) {
			Book book = coll.getBook(aRef.getBookId());
			if (book != null) {
				selectBookInCollections(book);
				openVerseReference(book, aRef, false);
			}
		}
	}

	@Override
	public void onActionModeStarted(ActionMode mode) {
		super.onActionModeStarted(mode);
		// Custom selection items are added only in the book viewer, view type 50; other screens
		// keep the system items.
		if (getCurrentViewType() == 50) {
			addActionModeItems(mode);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request 900 returns by going back. Request 2000 brings a picked image: on Android 10 (Q)
		// and above its content is copied to a temporary file, on older versions the URI is turned
		// into a file path. onResume then opens the crop screen for imagePath.
		if (requestCode == 900) {
			onBackPressed();
		} else if ((requestCode == 2000)
				&& (resultCode == RESULT_OK) && (intent != null)) {
			Uri uri = intent.getData();
			if (uri != null) {
				Log.i("TextOnImage", "Uri: " + uri.toString());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					imagePath = getFileHelper().copyToTemp(uri);
				} else {
					imagePath = FileUtils.getPathFromUri(this, uri);
					Log.i("TextOnImage", "Image Selected: " + StringUtils.getFileName(imagePath));
				}
			}
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	/**
	 * Handles back in priority order: popups, drawer, menu fragment, edit mode, settings, contents
	 * history, view type 5, and a text-on-image screen opened without a viewer. Only the settings,
	 * contents and final cases fall through to the default back behaviour.
	 */
	@Override
	public void onBackPressed() {
		boolean processed = true;
		int viewType = getCurrentViewType();
		if (isPopupShowing()) {
			closePopups();
		} else if (isDrawerOpen()) {
			closeDrawer();
		} else if (isMenuFragmentShowing()) {
			// Pop the menu fragment off the back stack first
			getSupportFragmentManager().popBackStackImmediate(getMenuBackStackName(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			onMenuFragmentClosed();
			setCurrentViewType(0);
			updateActionBar();
		} else if (getLibrary().isEditMode()) {
			exitEditMode();
		} else if (viewType == 3) {
			applySettings();
			processed = false;
		} else if (viewType == 51) {
			updateAudioView();
			ContentsFragment contentsFragment = getContentsFragment();
			if ((contentsFragment != null)
					&& getScriptureApplication().hasContentsHistory()) {
				contentsFragment.goBack();
			} else {
				processed = false;
			}
		} else if (viewType == 5) {
			// In view type 5 back sends the whole task to the background instead of leaving the
			// screen.
			moveTaskToBack(true);
		} else if (viewType == 75 && getBookViewerFragment() == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(getCurrentFragment());
			transaction.commit();
			getSupportFragmentManager().popBackStackImmediate();
			reloadCurrentReference(true);
		} else {
			processed = false;
		}
		// After the default back, the view type is reset to 0 so updateActionBar detects it from
		// the fragment now on top. Returning to contents restores the bars and pops the contents
		// history to keep the two in step.
		if (!processed) {
			updateAudioView();
			try {
				super.onBackPressed();
			} catch (IllegalStateException ex) {
				// Ignored
			}
			setCurrentViewType(0);
			updateActionBar();
			if (getCurrentViewType() == 51) {
				restoreBars();
				getScriptureApplication().popContentsHistory();
			}
		}
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
		// Only logs the new orientation; no layout work is done here.
		switch (newConfiguration.orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				Log.i("Configuration", "Orientation: portrait");
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				Log.i("Configuration", "Orientation: landscape");
				break;
			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The superclass gets the saved state only after initialization, so no saved fragments are
		// restored before the library is ready. Before then a splash shows while InitializeTask
		// runs, and onInitialized takes over afterwards.
		super.onCreate((isInitialized() ? savedInstanceState : null));
		if (!isInitialized()) {
			initializing = true;
			showSplash();
			new ReaderActivity.InitializeTask()
					.execute();
		}
		rootView = getLayoutInflater().inflate(LayoutResources.activity_main, null);
		setupDrawer(ResourceIds.drawer_layout, ResourceIds.navigation_drawer);
		LinearLayout layout = rootView
				.findViewById(ResourceIds.fragment_container);
		// The inflated container gets the id getContainerId returns, which every fragment
		// transaction here targets.
		layout.setId(getContainerId());
		applyContentView();
		if (!initializing) {
			savedState = savedInstanceState;
		}
		needsRefresh = !initializing;
	}

	/**
	 * Every item is inflated; onPrepareOptionsMenu decides which are visible.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(MenuIds.actionbar_menu, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		unregisterDownloadReceiver();
		super.onDestroy();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int viewType = getCurrentViewType();
		if (viewType == 50) {
			BookViewerFragment bookFragment = getBookViewerFragment();
			if (bookFragment != null) {
				switch (item.getItemId()) {
					case 5001: // Copy
						bookFragment.copyText();
						break;
					case 5002: // Share
						bookFragment.shareText();
						break;
					case 5003: // Text on Image
						bookFragment.openTextOnImage();
						break;
					default:
						break;
				}
			}
		}
		return false;
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {
		boolean result = true;
		// The drawer is closed before any action runs.
		closeDrawer();
		int itemId = item.getItemId();
		switch (itemId) {
			case 100: // Home
				goHome();
				break;
			case 101: // Search
				openSearch();
				break;
			case 102: // Layout
				showLayoutDialog();
				break;
			case 103: // History
				openHistory();
				break;
			case 200: // Bookmarks
				openBookmarks();
				break;
			case 201: // Notes
				openNotes();
				break;
			case 202: // Highlights
				openHighlights();
				break;
			case 300: // Share the app
				shareApp();
				break;
			case 310: // Downloads
				openDownloads();
				break;
			case 350: // Add user
				addUser();
				break;
			case 360: // List users
				listUsers();
				break;
			case 400: // Settings
				openSettings();
				break;
			case 401: // Text Appearance
				showTextAppearance();
				break;
			case 402: // About
				openAbout();
				break;
			default:
				// Ids from 1000 up map to configured custom items by offset, so 1002 selects the
				// custom item at index 2.
				int index = item.getItemId() - 1000;
				if (index >= 0) {
					onCustomMenuItemSelected(getConfig().getCustomMenuItems().get(index));
				}
				result = false;
				break;
		}
		return result;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i("MainActivity", "Intent: " + intent.toUri(0));
		if (getNotificationReference(intent) == null) {
			setIntent(intent);
			if (isPopupShowing()) {
				closePopups();
			} else if (isDrawerOpen()) {
				closeDrawer();
			}
			updateAudioView();
			checkPermissions(new PermissionCallback() {
				@Override
				public void onResult(boolean canContinue) {
					if (canContinue) {
						Callback callback = new Callback() {
							@Override
							public void onComplete() {
								Reference aRef = getStartReference();
								if (aRef != null) {
									navigateTo(aRef);
									reloadCurrentReference(true);
								}
							}
						};
						processDeepLink(callback);
					}
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int viewType = getCurrentViewType();
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onHomeButtonPressed();
		} else if (itemId == ResourceIds.menu_edit) {
			enterEditMode();
		} else if (itemId == ResourceIds.menu_add_paragraph) {
			// Paragraph, poetry and subheading markers are inserted at the start of a line;
			// footnote and plain backslash markup go inline.
			applyEditorMarkup("\\p ", true);
		} else if (itemId == ResourceIds.menu_add_poetry) {
			applyEditorMarkup("\\q1 ", true);
		} else if (itemId == ResourceIds.menu_add_subheading) {
			applyEditorMarkup("\\s ", true);
		} else if (itemId == ResourceIds.menu_add_footnote) {
			applyEditorMarkup("\\f +  \\f*", false);
		} else if (itemId == ResourceIds.menu_add_other) {
			applyEditorMarkup("\\", false);
		} else if (itemId == ResourceIds.menu_undo) {
			getUndoManager().undo();
		} else if (itemId == ResourceIds.menu_redo) {
			getUndoManager().redo();
		} else if (itemId == ResourceIds.menu_search) {
			openSearch();
		} else if (itemId == ResourceIds.menu_show_audio) {
			showAudio();
		} else if (itemId == ResourceIds.menu_hide_audio) {
			hideAudio();
		} else if (itemId == ResourceIds.menu_font) {
			showTextAppearance();
		} else if (itemId == ResourceIds.menu_done) {
			// Done saves a note in the note views 63 and 64, finishes cropping in 76 and finishes
			// text editing in 77.
			if (viewType == 63 || viewType == 64) {
				saveNote();
			} else if (viewType == 76) {
				onCropImageDone();
			} else if (viewType == 77) {
				onEditTextOnImageDone();
			}
		} else if (itemId == ResourceIds.menu_delete) {
			if (viewType == 63 || viewType == 64) {
				deleteAnnotation();
			}
		} else if (itemId == ResourceIds.menu_share) {
			// Share means the user list in view type 20, text on image in 75, and otherwise the
			// shown annotation list.
			if (viewType == 20) {
				shareUserList();
			} else if (viewType == 75) {
				shareTextOnImage();
			} else {
				shareAnnotations();
			}
		} else if (itemId == ResourceIds.menu_save) {
			if (viewType == 75) {
				saveTextOnImage();
			}
		} else if (itemId == ResourceIds.menu_sort) {
			showSortPopup(findViewById(ResourceIds.menu_sort));
		} else if (itemId == ResourceIds.menu_clear_history) {
			clearHistory();
		} else if (itemId == ResourceIds.menu_full_screen) {
			enterFullScreen();
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
							   int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Pages changed by the user, not by openReference or selectChapterAndVerse. Audio is
		// paused and marked paused, and the position is stored for the current book's collection.
		// The title, preferences and history are then updated to match.
		if (!updatingReference) {
			pauseAudioIfShowing();
			updateBookViewerLayout();
			Library library = getLibrary();
			BookCollection coll = library.getCollectionForBook(library.getCurrentBook());
			getScriptureManager().setCurrentPosition(coll, position);
			updateActionBar();
			setAudioStatus(AudioStatus.PAUSED);
			savePreferences();
			addCurrentReferenceToHistory();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is unregistered while paused, and preferences and history are persisted so
		// a killed process resumes in place.
		unregisterDownloadReceiver();
		handlePause();
		hideKeyboard();
		savePreferences();
		saveHistory();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu setup is skipped until initialization is done, since it reads the library.
		// Visibility follows the view type. fitMenuItems runs last so it only counts items that
		// survived these rules.
		if (!initializing && isInitialized()) {
			Typeface menuFont = getFontManager().getTypeface(this,
					getLibrary(), "ui.menu");
			boolean editMode = getLibrary().isEditMode();
			MenuItem editItem = menu.findItem(ResourceIds.menu_edit);
			setMenuItemTitle(editItem, "Menu_Edit", menuFont);
			boolean isEditorAllowed = hasFeature("editor") && !getLibrary().isReadOnly();
			editItem.setVisible(isEditorAllowed && !editMode);
			MenuItem undoItem = menu.findItem(ResourceIds.menu_undo);
			MenuItem redoItem = menu.findItem(ResourceIds.menu_redo);
			UndoManager undoRedo = getUndoManager();
			// Undo and redo appear only in edit mode with an undo manager. Redo also shows
			// whenever undo is possible.
			if (isEditorAllowed && editMode && (undoRedo != null)) {
				undoItem.setVisible(undoRedo.canUndo());
				redoItem.setVisible(undoRedo.canRedo() || undoRedo.canUndo());
			} else {
				undoItem.setVisible(false);
				redoItem.setVisible(false);
			}
			MenuItem addItem = menu.findItem(ResourceIds.menu_add);
			setMenuItemTitle(addItem, "Editor_Insert", menuFont);
			addItem.setVisible(editMode);
			setMenuItemTitle(menu.findItem(ResourceIds.menu_add_paragraph),
					"Editor_Insert_Paragraph", menuFont);
			setMenuItemTitle(menu.findItem(ResourceIds.menu_add_poetry),
					"Editor_Insert_Poetry", menuFont);
			setMenuItemTitle(
					menu.findItem(ResourceIds.menu_add_subheading),
					"Editor_Insert_SubHeading", menuFont);
			setMenuItemTitle(
					menu.findItem(ResourceIds.menu_add_footnote),
					"Editor_Insert_Footnote", menuFont);
			setMenuItemTitle(menu.findItem(ResourceIds.menu_add_other),
					"Editor_Insert_Other", menuFont);
			int viewType = getCurrentViewType();
			boolean isContents = (viewType == 51);
			boolean isCropImage = (viewType == 76);
			boolean isAnnotationItemOptions = ((viewType == 63) || (viewType == 64));
			boolean isTextOnImageTextEdit = (viewType == 77);
			boolean isBookViewer = (viewType == 50);
			boolean isSongList = (viewType == 52);
			boolean isAnnotationList = ((viewType == 60) || (viewType == 62) || (viewType == 61));
			boolean canToggleAudio = canToggleAudio();
			boolean showingAudio = getAudioController().isVisible();
			MenuItem showAudioItem = menu
					.findItem(ResourceIds.menu_show_audio);
			MenuItem hideAudioItem = menu
					.findItem(ResourceIds.menu_hide_audio);
			showAudioItem.setVisible(canToggleAudio && !showingAudio);
			hideAudioItem.setVisible(canToggleAudio
					&& showingAudio);
			MenuItem searchItem = menu
					.findItem(ResourceIds.menu_search);
			setMenuItemTitle(searchItem, "Menu_Search", menuFont);
			boolean isSearchable = (hasFeature("search") && (isBookViewer
					|| isContents || isSongList));
			searchItem.setVisible(isSearchable);
			MenuItem fontItem = menu.findItem(ResourceIds.menu_font);
			fontItem.setIcon(getTintedDrawable(DrawableResources.ic_action_font_bigger_black,
					Color.WHITE));
			setMenuItemTitle(fontItem, "Menu_Text_Appearance", menuFont);
			boolean isFontEnabled;
			// The font button is offered in the viewer for books that are not full-screen. In
			// contents it is offered when the contents feature allows it, and in no other view.
			if (isBookViewer) {
				isFontEnabled = getCurrentBook() != null && !getCurrentBook().isFullScreen();
			} else if (isContents) {
				isFontEnabled = getLibrary().getContents().getFeatures().getBoolean("show-text-size-button");
			} else {
				isFontEnabled = false;
			}
			fontItem.setVisible(isFontEnabled);
			MenuItem deleteItem = menu
					.findItem(ResourceIds.menu_delete);
			deleteItem.setIcon(getTintedDrawable(DrawableResources.ic_delete_black_24dp,
					Color.WHITE));
			deleteItem.setVisible(isAnnotationItemOptions);
			MenuItem doneItem = menu.findItem(ResourceIds.menu_done);
			doneItem.setIcon(getTintedDrawable(DrawableResources.ic_done_black_24dp,
					Color.WHITE));
			doneItem.setVisible(isAnnotationItemOptions || isCropImage
					|| isTextOnImageTextEdit);
			MenuItem shareItem = menu
					.findItem(ResourceIds.menu_share);
			shareItem.setIcon(getTintedDrawable(DrawableResources.ic_share_black_24dp,
					Color.WHITE));
			shareItem.setVisible(isAnnotationList || viewType == 20
					|| viewType == 75);
			MenuItem saveImageItem = menu
					.findItem(ResourceIds.menu_save);
			saveImageItem.setIcon(getTintedDrawable(DrawableResources.ic_action_save_black_24,
					Color.WHITE));
			saveImageItem.setVisible(viewType == 75);
			MenuItem sortItem = menu.findItem(ResourceIds.menu_sort);
			sortItem.setIcon(getTintedDrawable(DrawableResources.ic_sort_black_24dp,
					Color.WHITE));
			sortItem.setVisible(isAnnotationList);
			MenuItem clearItem = menu
					.findItem(ResourceIds.menu_clear_history);
			clearItem.setIcon(getTintedDrawable(DrawableResources.ic_delete_sweep_black_24dp,
					Color.WHITE));
			clearItem.setVisible(viewType == 70);
			// Full screen is offered in the viewer for full-screen books and in view type 7.
			boolean isFullScreenable = (isBookViewer ? (getCurrentBook() != null) && (getCurrentBook()
					.isFullScreen()) : (viewType == 7));
			MenuItem fullScreenItem = menu
					.findItem(ResourceIds.menu_full_screen);
			fullScreenItem
					.setIcon(getTintedDrawable(DrawableResources.ic_fullscreen_black_24,
							Color.WHITE));
			fullScreenItem.setVisible(isFullScreenable);
			fitMenuItems(menu);
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		handleResume();
		// Runs the deferred startup when onCreate found initialization already done.
		if (needsRefresh) {
			needsRefresh = false;
			loadInitialState();
		}
		// Registers again after onPause unregistered the receiver. The null check prevents a
		// double registration after onStart.
		if (downloadReceiver == null) {
			registerDownloadReceiver();
		}
		// A picked image opens the crop screen once, and the path is cleared so later resumes do
		// not reopen it.
		if (StringUtils.isNotEmpty(imagePath)) {
			openCropImage();
			imagePath = null;
		}
	}

	@Override
	public void onShowAudioSettingsMenu(View button) {
		showAudioSpeedPopup(button);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with onStop. Together with onResume, this keeps one registration while the
		// activity is visible.
		if (downloadReceiver == null) {
			registerDownloadReceiver();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterDownloadReceiver();
	}

	@Override
	public void onSearchResultSelected(int index) {
		// The result's book is looked up in the current collection and opened with a forced
		// reload. The result's verse text is carried over.
		Reference aRef = getLibrary().getSearchResults().get(index).getReference();
		Book book = getLibrary().getCurrentCollection().getBook(aRef.getBookId());
		setCurrentViewType(50);
		openReference(book, aRef.getChapterNumber(), aRef.getVerses(), true);
	}

	@Override
	public void goToReference(Reference aRef) {
		navigateToAnotherUsfmChapter(aRef);
	}

	@Override
	public void onLayoutButtonClicked() {
		showLayoutDialog();
	}

	/**
	 * Like showLinkedItem, but the item comes from the list's reference entries.
	 */
	@Override
	public void showReferenceItem(BookCollection coll, int index, ItemList itemList) {
		HtmlBuilder builder = getScriptureManager().getHtmlBuilder();
		LinkedItem item = itemList.getReferenceItem(index);
		ItemList itemCollection = new ItemList();
		String html = builder.buildLinkedItemHtml(coll, item,
				itemCollection);
		getPopupManager().showHtml(html, itemCollection, coll);
	}

	@Override
	public void onNextRequested() {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.goToNext();
		}
	}

	@Override
	public void onSettingsChanged() {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.onSettingsChanged();
		}
		SearchFragment searchFragment = getSearchFragment();
		if (searchFragment != null) {
			searchFragment.onSettingsChanged();
		}
		ContentsFragment contentsFragment = getContentsFragment();
		if (contentsFragment != null) {
			contentsFragment.onSettingsChanged();
		}
		setupActionBar();
		updateActionBar();
		updateColors();
	}

	@Override
	public void onHomeSelected() {
		restoreBars();
		goHome();
	}

	@Override
	public void onDownloadProgress(DownloadProgress progress) {
		BookViewerFragment bookFragment = getBookViewerFragment();
		if (bookFragment != null) {
			bookFragment.onDownloadProgress(progress);
		}
	}

	@Override
	public void onLayoutChanged() {
		getLibrary().updateCollectionsInView();
		for (BookCollection coll : getLibrary().getCollectionsInView()) {
			getScriptureManager().refreshBook(coll);
		}
		Book book = getLibrary().getCurrentBook();
		if (book != null) {
			BookCollection coll = getLibrary().getCollectionsInView().get(0);
			String bookId = book.getId();
			Book newBook = coll.getBook(bookId);
			if (newBook == null) {
				if (BookIds.isExtraBook(bookId)) {
					newBook = coll.getFirstExtraBook();
				}
				if (newBook == null) {
					newBook = coll.getFirstBook();
				}
			}
			getLibrary().setCurrentBook(newBook);
			selectBookInCollections(newBook);
			Chapter chapter = getLibrary().getCurrentChapter();
			int chapNo;
			if (chapter != null) {
				chapNo = chapter.getNumber();
			} else {
				chapNo = newBook.getFirstChapterNumber();
			}
			openReference(newBook, !newBook.hasChapter(chapNo) ? newBook.getFirstChapterNumber() : chapNo, "", false);
		}
	}

	@Override
	protected void startApp() {
		handleStartup(null);
	}

	@Override
	protected void refreshUi() {
		setupActionBar();
		updateActionBar();
		updateColors();
	}

	/**
	 * A different, non-null book opens through openReference, with a verse of 0 or less becoming
	 * an empty verse. Otherwise the move happens within the current book.
	 */
	@Override
	public void onReferenceChosen(Book book, int chapterNo, int verseNo) {
		if ((book != null) && (book != getLibrary().getCurrentBook())) {
			String verseRef = (verseNo > 0) ? Integer.toString(verseNo)
					: "";
			openReference(book, chapterNo, verseRef, false);
		} else {
			selectChapterAndVerse(chapterNo, verseNo);
		}
	}

	@Override
	public void onMenuInvalidated() {
		refreshOptionsMenu();
	}

}
