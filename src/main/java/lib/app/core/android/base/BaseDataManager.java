package lib.app.core.android.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import app.common.lib.android.resources.LoaderFactory;
import core.app.android.common.AppStorage;
import core.app.lib.engine.common.AppConfig;
import lib.app.core.shared.base.AppProject;

/**
 * Common base of a data manager: its context, preferences and storage, the last error and timing
 * logs.
 */
public abstract class BaseDataManager implements LoaderFactory
{
	protected final Context appContext;
	private final AppStorage storage;
	private String errorMessage = "";

	public BaseDataManager(Context context)
	{
		this.appContext = context;
		// One storage per manager, built from the context given.
		this.storage = new AppStorage(context);
	}

	protected abstract AppProject getProjectStore();

	public AppStorage getStorage()
	{
		return storage;
	}

	public AppConfig getConfig()
	{
		// Read through the subclass on each call, so it follows whatever project the subclass
		// returns.
		return getProjectStore().getConfig();
	}

	/**
	 * The app's shared preferences, the same store the activities save the reader's place in.
	 */
	public SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	/**
	 * Saved settings are applied by the subclass, which knows the features they change.
	 */
	public void applySettings()
	{
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	protected void reportError(String message)
	{
		// Only the latest error is kept; "" means none has been reported.
		errorMessage = message;
		Log.e("DataManager", message);
	}

	protected long currentTime()
	{
		return System.currentTimeMillis();
	}

	protected void logElapsed(String message, long startTime)
	{
		// Both times come from currentTime(), in milliseconds.
		Log.i("DataManager", message + " (" + (currentTime() - startTime) + " ms)");
	}
}
