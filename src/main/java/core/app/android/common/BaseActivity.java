/*
 * Gives the app's activities their shared behaviour, and leaves storage, preferences, library,
 * configuration, root view and container id to subclasses. Screens are fragments put into one
 * container by showFragment. A numeric view type is kept in currentViewType and set from the shown
 * fragment's tag by detectViewType. setupDrawer must run before the drawer methods that use
 * drawerLayout or drawerToggle without a null check. Texts for the user go through localize, which
 * reads the configuration's strings. Many hooks do nothing here, so a subclass adds any behaviour
 * by overriding them.
 */
package core.app.android.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TypefaceSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import core.app.lib.engine.common.AppConfig;
import core.app.lib.engine.common.config.CustomMenuItem;
import core.app.lib.engine.common.config.intervals.IntervalSetting;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Library;
import core.app.lib.engine.scripture.model.Reference;
import org.renvaren.app.android.common.components.IntervalListener;
import org.renvaren.app.android.common.components.PermissionCallback;
import org.renvaren.app.android.common.components.PopupListener;
import org.renvaren.app.android.scripture.StringResources;
import org.renvaren.app.android.scripture.fragment.AddUserFragment;
import org.renvaren.app.android.scripture.fragment.LinkPopupFragment;
import org.renvaren.app.android.scripture.fragment.UserListFragment;

import java.util.List;

/**
 * Base of the app's activities: the drawer, the bars, the screens shown in the content container,
 * messages and the helpers the reader screen uses.
 */
public abstract class BaseActivity extends AppCompatActivity
{
	/**
	 * Saves state when asked; getStateStore gives one whose save does nothing.
	 */
	public interface StateStore
	{
		void save();
	}

	/**
	 * Gives a title text; getTitleSource gives one that returns the app name.
	 */
	public interface TitleSource
	{
		String getText();
	}

	private final LaunchManager launchManager = new LaunchManager();
	private final FontManager fontManager = new FontManager();
	/**
	 * Made on first use by getAppServices and kept for the activity's life.
	 */
	private AppServices appServices;
	/**
	 * These three are set only by setupDrawer and stay null until then; hasDrawer, isDrawerOpen
	 * and closeDrawer check for that.
	 */
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	private ActionBarDrawerToggle drawerToggle;
	/**
	 * The latest dialog from showMessage or showIntervalDialog. A newer dialog replaces the
	 * reference, so closeDialog dismisses only the newest.
	 */
	private AlertDialog dialog;
	private Library library;
	/**
	 * 0 stands for no known screen; any other value is one of the codes in detectViewType, such as
	 * 52 for "Songs".
	 */
	private int currentViewType = 0;

	protected abstract AppStorage getAppStorage();

	protected abstract SharedPreferences getAppPreferences();

	protected abstract Library getLibrary();

	protected abstract AppConfig getConfig();

	public abstract View getContentRootView();

	protected abstract int getContainerId();

	/**
	 * 0 here; a subclass that returns 1 makes isRightToLeft true.
	 */
	protected int getCollectionDirection()
	{
		return 0;
	}

	protected void attachLibrary(Library library)
	{
		this.library = library;
	}

	/**
	 * The content is loaded once for the application; later activities find it ready.
	 */
	protected boolean isInitialized()
	{
		return getLibrary().isReady();
	}

	/**
	 * The app name, centred at 24 sp, shown until applyContentView swaps in the real root view.
	 */
	protected void showSplash()
	{
		TextView splash = new TextView(this);
		splash.setText(getString(StringResources.app_name));
		splash.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		splash.setGravity(android.view.Gravity.CENTER);
		setContentView(splash);
	}

	/**
	 * Shows the reader's own view once the content is ready; until then the splash stays.
	 */
	protected void applyContentView()
	{
		View root = getContentRootView();
		// The parent check keeps a root view that is already placed from being set again, since
		// Android throws when a view that has a parent is added elsewhere.
		if (isInitialized() && root != null && root.getParent() == null) {
			setContentView(root);
		}
	}

	protected void prepareStartup()
	{
	}

	/**
	 * The app reads only its own files, so no permission is asked for.
	 */
	protected void checkPermissions(PermissionCallback callback)
	{
		// Answers at once, on the caller's thread, before this method returns.
		callback.onResult(true);
	}

	protected void onStartupComplete()
	{
	}

	protected void startApp()
	{
	}

	protected void refreshUi()
	{
	}

	protected void updateActionBar()
	{
	}

	protected void refreshTitle()
	{
	}

	protected void updateToolbarPadding()
	{
	}

	public void onActionSelected(int actionCode)
	{
	}

	/**
	 * Every reference change is passed to trackScreenView, which does nothing in this class.
	 */
	protected void onReferenceChanged(Book book, Chapter chapter)
	{
		trackScreenView(book, chapter);
	}

	protected void trackScreenView(Book book, Chapter chapter)
	{
	}

	protected void handleResume()
	{
	}

	protected void handlePause()
	{
	}

	// Screens

	protected int getCurrentViewType()
	{
		return currentViewType;
	}

	protected void setCurrentViewType(int viewType)
	{
		currentViewType = viewType;
	}

	/**
	 * The view type of the screen in the content container, found from its tag.
	 */
	protected int detectViewType()
	{
		Fragment fragment = getSupportFragmentManager().findFragmentById(getContainerId());
		String tag = fragment != null && fragment.getTag() != null ? fragment.getTag() : "";
		// tags and types are parallel arrays: the tag at index i gives the type at the same index,
		// so both need the same length and order.
		String[] tags = {"Fragment-About", "Search", "Fragment-Settings", "Users_List", "Users_Add", "BookViewer", "Contents", "Songs",
				"Annotation_Bookmarks", "Annotation_Highlights", "Annotation_Notes", "Annotation_Note", "History",
				"Downloads", "Text_On_Image", "Crop_Image", "Edit_Text_On_Image"};
		int[] types = {1, 2, 3, 20, 22, 50, 51, 52, 60, 61, 62, 64, 70, 71, 75, 76, 77};
		// Reset first, so an unknown or empty tag, or no fragment in the container, gives 0. For
		// example, "Songs" is at index 7 and gives 52.
		currentViewType = 0;
		for (int i = 0; i < tags.length; i++) {
			if (tags[i].equals(tag)) {
				currentViewType = types[i];
			}
		}
		return currentViewType;
	}

	/**
	 * Puts the screen in the content container; back returns to the one before. A screen shown in
	 * place of one with its tag also takes its place for back. The new screen is in place at once
	 * and its view type is found again from its tag.
	 */
	protected void showFragment(Fragment fragment, String tag)
	{
		FragmentManager manager = getSupportFragmentManager();
		Fragment current = manager.findFragmentById(getContainerId());
		int count = manager.getBackStackEntryCount();
		// True only when the container already shows a screen with the same tag.
		boolean replacesSame = current != null && tag.equals(current.getTag());
		// When that screen's back-stack entry is on top, it is popped and the new screen is
		// pushed, so the depth stays the same: a stack [Search] that shows Search again ends as
		// [Search]. Without such an entry, the new screen replaces the old one and adds no
		// back-stack entry.
		if (replacesSame && count > 0 && tag.equals(manager.getBackStackEntryAt(count - 1).getName())) {
			manager.popBackStack();
			replacesSame = false;
		}
		FragmentTransaction transaction = manager.beginTransaction().replace(getContainerId(), fragment, tag);
		(replacesSame ? transaction : transaction.addToBackStack(tag)).commitAllowingStateLoss();
		// Runs the commit now rather than later on the main thread, so findFragmentById sees the
		// new screen as soon as this returns.
		manager.executePendingTransactions();
		// Cleared so the stored type no longer names the old screen; detectViewType sets it again
		// from the new tag.
		currentViewType = 0;
	}

	protected boolean isMenuFragmentShowing()
	{
		return false;
	}

	protected String getMenuBackStackName()
	{
		return "menu";
	}

	protected void onMenuFragmentClosed()
	{
	}

	// Drawer

	protected void setupDrawer(int drawerLayoutId, int navigationViewId)
	{
		// Needs a non-null root view that holds both ids. The toggle is added as a drawer listener
		// so it follows opening and closing.
		View root = getContentRootView();
		drawerLayout = root.findViewById(drawerLayoutId);
		navigationView = root.findViewById(navigationViewId);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, StringResources.drawer_open,
				StringResources.drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
	}

	protected ActionBarDrawerToggle getDrawerToggle()
	{
		return drawerToggle;
	}

	protected NavigationView getNavigationView()
	{
		return navigationView;
	}

	protected boolean hasDrawer()
	{
		return drawerLayout != null;
	}

	protected boolean isDrawerEnabled()
	{
		// Uses drawerLayout with no null check, so setupDrawer must run first; openDrawer and
		// updateDrawer have the same need.
		return drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED;
	}

	protected boolean isDrawerOpen()
	{
		return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	protected void openDrawer()
	{
		drawerLayout.openDrawer(GravityCompat.START);
	}

	protected void closeDrawer()
	{
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	protected void updateDrawer()
	{
		// syncState makes the toggle icon match whether the drawer is open.
		drawerToggle.syncState();
	}

	protected void updateNavigationHeader()
	{
	}

	protected void updateNavigationMenuColors()
	{
	}

	protected void setNavigationImage(int viewId, int drawableId)
	{
		// Looks only in the first header view, which must exist; a missing image view is skipped.
		ImageView image = navigationView.getHeaderView(0).findViewById(viewId);
		if (image != null) {
			image.setImageResource(drawableId);
		}
	}

	/**
	 * Custom drawer items from the configuration take the ids 1000 up, in order.
	 */
	protected void addCustomMenuItems(Menu menu, int groupId)
	{
		List<CustomMenuItem> items = getConfig().getCustomMenuItems();
		for (int i = 0; i < items.size(); i++) {
			// Item i gets id and order 1000 + i, so the third item is 1002. Subtracting 1000 from
			// an id gives its index in getCustomMenuItems.
			menu.add(groupId, 1000 + i, 1000 + i, items.get(i).getTitle());
		}
	}

	/**
	 * A web address opens in the browser; a reference (no scheme) opens its verse.
	 */
	protected void onCustomMenuItemSelected(CustomMenuItem item)
	{
		// A link with no scheme is treated as a reference only when this activity is a
		// LinkPopupFragment.Listener. Otherwise it goes to ACTION_VIEW unchanged.
		if (Uri.parse(item.getLink()).getScheme() == null && this instanceof LinkPopupFragment.Listener) {
			((LinkPopupFragment.Listener) this).goToReference(new Reference(item.getLink()));
		} else {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
		}
	}

	// Bars

	protected void showActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.show();
		}
	}

	protected void hideActionBar()
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}
	}

	protected void showStatusBar()
	{
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected void hideStatusBar()
	{
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	protected void showNavigationBar()
	{
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}

	protected void hideNavigationBar()
	{
		// In sticky immersive mode a swipe shows the bars for a while, and then they hide again.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	protected boolean isImmersiveMode()
	{
		return getConfig().hasFeature("full-screen-immersive");
	}

	protected boolean keepsBarsHidden()
	{
		return false;
	}

	protected void applyStatusBarColor()
	{
	}

	protected void applyNavigationBarColor()
	{
	}

	// Sizes and looks

	protected int dpToPx(int dp)
	{
		// Rounds to the nearest pixel: 56 dp is 84 px at density 1.5 and 112 px at density 2.0.
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}

	protected float getDisplayScale()
	{
		return getResources().getDisplayMetrics().density;
	}

	protected int getBarHeight()
	{
		return dpToPx(56);
	}

	protected int getActionButtonWidth()
	{
		return dpToPx(48);
	}

	protected int getHomeButtonWidth()
	{
		return dpToPx(56);
	}

	protected int getToolbarWidth()
	{
		// The full display width in pixels, not the measured width of any toolbar.
		return getResources().getDisplayMetrics().widthPixels;
	}

	protected boolean isLandscape()
	{
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	protected boolean isRightToLeft()
	{
		return getCollectionDirection() == 1;
	}

	protected Drawable getTintedDrawable(int drawableId, int color)
	{
		// mutate gives this drawable its own state, so the tint does not change other drawables
		// loaded from the same resource.
		Drawable drawable = ContextCompat.getDrawable(this, drawableId).mutate();
		drawable.setTint(color);
		return drawable;
	}

	protected FontManager getFontManager()
	{
		return fontManager;
	}

	protected Typeface getTitleTypeface(String fontKey)
	{
		return Typeface.DEFAULT_BOLD;
	}

	protected String getPopupStyle()
	{
		return getConfig().getColorTheme();
	}

	protected PopupListener getPopupListener()
	{
		// null when the activity is not a PopupListener.
		return this instanceof PopupListener ? (PopupListener) this : null;
	}

	/**
	 * A text of the interface by key, from the configuration's strings; without one, the key's
	 * words after its first part ("Menu_Text_Appearance" gives "Text Appearance").
	 */
	public String localize(String key)
	{
		String text = getConfig().getStrings().getString(key);
		// An empty text means none is configured, and the fallback is used. A key with no
		// underscore gives itself back, because indexOf returns -1 and substring then starts at 0.
		if (!text.isEmpty()) {
			return text;
		}
		int start = key.indexOf('_');
		return key.substring(start + 1).replace('_', ' ');
	}

	protected void setMenuItemTitle(MenuItem item, String titleKey, Typeface typeface)
	{
		SpannableString title = new SpannableString(localize(titleKey));
		if (typeface != null) {
			// The span covers the whole title; without a typeface the title keeps the menu's own
			// font.
			title.setSpan(new TypefaceSpan(typeface), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		item.setTitle(title);
	}

	protected TitleSource getTitleSource()
	{
		return () -> getString(StringResources.app_name);
	}

	// Services

	protected LaunchManager getLaunchManager()
	{
		return launchManager;
	}

	protected AppServices getAppServices()
	{
		// Created on the first call and shared by every later call.
		if (appServices == null) {
			appServices = new AppServices(this);
		}
		return appServices;
	}

	protected StateStore getStateStore()
	{
		return () -> {
		};
	}

	protected FileHelper getFileHelper()
	{
		// A new helper on each call; it keeps no state beyond the context.
		return new FileHelper(this);
	}

	protected Class<?> getMainActivityClass()
	{
		return getClass();
	}

	/**
	 * The app's image viewer, AppImageViewerActivity in the app's package.
	 */
	protected Class<?> getImageActivityClass()
	{
		try {
			// Looked up by name at run time. A missing class becomes an IllegalStateException
			// thrown to the caller.
			return Class.forName(getPackageName() + ".AppImageViewerActivity");
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	protected void hideKeyboard()
	{
		View view = getCurrentFocus();
		// Does nothing when no view has focus, because the window token comes from the focused
		// view.
		if (view != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Shares a link to the app, or with feature share-apk-file the app's own package file.
	 */
	protected void shareApp()
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The text is the app name followed by the configured share link. With share-apk-file the
		// type changes to the package type, but the text stays.
		intent.putExtra(Intent.EXTRA_TEXT, getString(StringResources.app_name) + " "
				+ getConfig().getFeatures().getString("share-app-link-url"));
		if (getConfig().hasFeature("share-apk-file")) {
			intent.setType("application/vnd.android.package-archive");
			// The installed package file is copied into the cache and shared through FileProvider.
			// The read grant lets the receiving app open that URI.
			intent.putExtra(Intent.EXTRA_STREAM, getFileHelper().shareCopy(getApplicationInfo().sourceDir,
					getString(StringResources.app_name) + ".apk"));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		startActivity(Intent.createChooser(intent, localize("Menu_Share_App")));
	}

	protected boolean hasUserAccess()
	{
		return getConfig().hasFeature("user-access");
	}

	/**
	 * Opens the screen where a user's name is entered and saved.
	 */
	protected void addUser()
	{
		// Shown with tag "Users_Add", which detectViewType maps to 22; the action bar is then
		// updated for the new screen.
		showFragment(AddUserFragment.newInstance(localize("Access_Name"), localize("Access_Save")), "Users_Add");
		updateActionBar();
	}

	protected void listUsers()
	{
		// Tag "Users_List" maps to 20 in detectViewType.
		showFragment(new UserListFragment(), "Users_List");
		updateActionBar();
	}

	/**
	 * Sends the users' names as text, one a line.
	 */
	protected void shareUserList()
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// The names come from the app preferences through UserListFragment; with no users the text
		// is empty.
		intent.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", UserListFragment.getUsers(getAppPreferences())));
		startActivity(Intent.createChooser(intent, localize("Menu_Users_List")));
	}

	// Dialogs

	protected void showMessage(String title, String message)
	{
		// The OK button has no handler, so it only closes the dialog; the reference is kept for
		// closeDialog.
		dialog = new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	protected void showErrorMessage(String title, String message)
	{
		showMessage(title, message);
	}

	protected void showIntervalDialog(IntervalSetting setting, IntervalListener listener)
	{
		// The values are copied into an array once, so the tapped index which points to the same
		// value shown in the list.
		String[] values = setting.getValues().toArray(new String[0]);
		dialog = new AlertDialog.Builder(this).setTitle(localize("Settings_Audio_Speed"))
				.setItems(values, (d, which) -> {
					// The setting changes before the listener runs, so the listener sees the new
					// value. The title is the audio speed text whatever the setting is.
					setting.setValue(values[which]);
					listener.onIntervalSelected(setting);
				}).show();
	}

	protected void closeDialog()
	{
		if (dialog != null) {
			// Clearing the reference makes a second call do nothing.
			dialog.dismiss();
			dialog = null;
		}
	}
}
