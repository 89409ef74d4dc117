package app.common.lib.android.resources;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.common.lib.android.resources.adapter.AppAdapter;
import app.common.lib.core.model.text.TextDocument;
import core.app.lib.engine.common.AppConfig;
import core.app.lib.engine.scripture.model.Library;

/**
 * Base of the app's Application: it holds the loaded library, the app preferences and the
 * adapter to the document the app shows.
 */
public abstract class ResourceApplication extends Application
{
	/**
	 * Made once with the application, so every activity reading getLibrary shares one library and
	 * its config.
	 */
	private final Library library = new Library();
	private final ServiceManager serviceManager = new ServiceManager();
	/**
	 * Null until the first setDocument call; each call after that replaces it with a fresh
	 * adapter.
	 */
	private AppAdapter adapter = null;

	protected abstract AppAdapter createAdapter();

	public abstract int getLauncherIconId();

	public abstract MessageBus getMessageBus();

	public abstract LoaderFactory getLoaderFactory();

	public abstract TaskHandler getTaskHandler();

	public Library getLibrary()
	{
		return library;
	}

	public AppConfig getAppConfig()
	{
		// Read through the library each time, so it reflects whatever config the library now
		// holds.
		return library.getConfig();
	}

	/**
	 * The same store the data manager reads the saved place and settings from.
	 */
	public SharedPreferences getAppPreferences()
	{
		// Looked up on each call rather than kept; every caller gets the same default store.
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public ServiceManager getServiceManager()
	{
		return serviceManager;
	}

	/**
	 * A new document gets a new adapter.
	 */
	public void setDocument(TextDocument document)
	{
		adapter = createAdapter();
	}
}
