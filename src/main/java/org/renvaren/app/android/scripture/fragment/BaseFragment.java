package org.renvaren.app.android.scripture.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import core.app.lib.engine.scripture.model.Library;
import core.app.lib.engine.scripture.model.Reference;
import core.app.lib.engine.scripture.model.SearchResult;
import org.renvaren.app.android.scripture.DataManager;
import org.renvaren.app.android.scripture.ScriptureApplication;

/**
 * Base of the reader's screens: gives them the library, the data manager and the activity's
 * listeners.
 */
public abstract class BaseFragment extends Fragment
{
	/**
	 * What the screens report to the activity.
	 */
	public interface Listener
	{
		void onFragmentAttached(BaseFragment fragment);

		void onBookViewerReady();

		void showSearchResults();

		void onSearchResultFound(SearchResult result);

		void onSearchUpdated();

		void stopSearch();

		void onSearchClosed();
	}

	/**
	 * What the content of a screen needs from the activity around it.
	 */
	public interface ContentListener
	{
		View getContentRootView();

		void onDoubleTap();
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Only a host activity that implements Listener hears of the attach; any other host gets
		// no call.
		if (context instanceof Listener) {
			((Listener) context).onFragmentAttached(this);
		}
	}

	protected ScriptureApplication getScriptureApplication()
	{
		// The application object must be a ScriptureApplication, or this cast throws
		// ClassCastException.
		return (ScriptureApplication) requireContext().getApplicationContext();
	}

	protected Library getLibrary()
	{
		return getScriptureApplication().getLibrary();
	}

	protected DataManager getScriptureManager()
	{
		return getScriptureApplication().getPageLoader();
	}

	/**
	 * The reference as the reader sees it, such as "John 3:16".
	 */
	protected String getReferenceTitle(Reference ref)
	{
		// The title is built in the collection the reference names, which need not be the
		// collection in view.
		return getScriptureManager().getHtmlBuilder().buildTitle(getLibrary().getCollectionById(ref.getCollectionId()), ref);
	}

	/**
	 * Sends the text to the app the reader picks.
	 */
	protected void sendText(String text)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// Going through the chooser asks the reader each time, even when a default app for plain
		// text is set.
		startActivity(Intent.createChooser(intent, null));
	}
}
