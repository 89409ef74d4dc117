/*
 * Base class for reader activities that reaches application-wide objects (DataManager, library,
 * config, layout state, preferences, analytics) through the ScriptureApplication, caching the
 * library and the system download service on first use. Resume and pause switch the shared reader
 * state on and off around an analytics session. InitializeTask loads content in the background,
 * then either calls onInitialized, which subclasses override, or shows the loader's error. When
 * getMinimumDelayMillis is positive, the task first waits until at least that much time has passed
 * since it started.
 */
package org.renvaren.app.android.scripture;

import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.Time;

import core.app.android.common.AppStorage;
import core.app.android.common.BaseActivity;
import core.app.android.common.LayoutState;
import core.app.lib.engine.common.AppConfig;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Library;
import org.renvaren.app.lib.common.analytics.AnalyticsEventScreenView;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareApp;

public abstract class ReaderActivity extends BaseActivity
{
	private Library projectLibrary;
	private DownloadManager downloadManager = null;

	protected org.renvaren.app.android.scripture.settings.NavigationHistory getNavigationHistory()
	{
		return getScriptureManager().getNavigationHistory();
	}

	@Override
	protected AppStorage getAppStorage()
	{
		return getScriptureManager().getStorage();
	}

	protected AppConfig getConfig()
	{
		return getLibrary().getConfig();
	}

	protected DataManager getScriptureManager()
	{
		return getScriptureApplication().getPageLoader();
	}

	protected LayoutState getLayoutState()
	{
		return getScriptureApplication().getLayoutState();
	}

	protected DownloadManager getDownloadManager()
	{
		if (downloadManager == null)
		{
			downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		}
		return downloadManager;
	}

	protected Library getLibrary()
	{
		if (projectLibrary == null)
		{
			projectLibrary = getScriptureApplication().getLibrary();
			// attachLibrary runs whenever the cached library is null, so after a non-null result
			// it runs only once per activity.
			attachLibrary(projectLibrary);
		}

		return projectLibrary;
	}

	protected ScriptureApplication getScriptureApplication()
	{
		return (ScriptureApplication) getApplicationContext();
	}

	protected long getMinimumDelayMillis()
	{
		// Zero turns the minimum delay off in InitializeTask; subclasses override this to set one.
		return 0L;
	}

	protected boolean hasFeature(String featureName)
	{
		return getConfig().hasFeature(featureName);
	}

	protected boolean isLibraryReady()
	{
		return getLibrary().isReady();
	}

	protected void onInitialized()
	{
		// do nothing
	}

	protected void trackScreenView(Book book, Chapter chapter)
	{
		if (getConfig().getAnalyticsSettings().isEnabled()) {
			BookCollection collection = getLibrary().getCollectionForBook(book);
			AnalyticsEventScreenView event = new AnalyticsEventScreenView();
			// The screen name is the book id; the detailed attributes are added only when the
			// book's collection is found, with empty chapter text when no chapter is given.
			event.withScreenName(book.getId());
			if (collection != null) {
				String chapterNumber = (chapter != null) ? chapter.getNumberText() : "";
				event.withAttribute("bookCol", collection.getId());
				event.withAttribute("bookId", book.getId());
				event.withAttribute("bookAbbrev", book.getShortName());
				event.withAttribute("chapter", chapterNumber);
			}
			getScriptureApplication().getAnalytics().notifyScreenView(event);
		}
	}

	protected void trackSessionStart()
	{
		if (getConfig().getAnalyticsSettings().isEnabled()) {
			getScriptureApplication().getAnalytics().notifyStart();
		}
	}

	protected void trackSessionEnd()
	{
		if (getConfig().getAnalyticsSettings().isEnabled()) {
			getScriptureApplication().getAnalytics().notifyStop();
		}

	}

	/**
	 * The reader is active from before its session start until after its session end.
	 */
	@Override
	protected void handleResume()
	{
		getScriptureApplication().getReaderState().setActive(true);
		trackSessionStart();
	}

	@Override
	protected void handlePause()
	{
		// This is the reverse of handleResume: the session ends before the reader is marked
		// inactive.
		trackSessionEnd();
		getScriptureApplication().getReaderState().setActive(false);
	}

	@Override
	protected void shareApp()
	{
		super.shareApp();
		// This is reported on every share, without the analytics-enabled check that the track
		// methods use.
		getScriptureApplication().getAnalytics().notifyShareApp(new AnalyticsEventShareApp());
	}
	@Override
	protected SharedPreferences getAppPreferences()
	{
		return getScriptureApplication().getAppPreferences();
	}

	protected class InitializeTask extends AsyncTask<Void, Integer, Void>
	{
		/**
		 * This starts true, so only a failed initializeContent call takes the error path, and
		 * errorMessage is read only then.
		 */
		private boolean loadSucceeded = true;
		private String errorMessage = "";
		/**
		 * onPreExecute sets this only when a minimum delay applies, which is the same condition
		 * under which onPostExecute reads it.
		 */
		private long startMillis = 0L;

		@Override
		protected Void doInBackground(Void... params)
		{
			loadSucceeded = getScriptureManager().initializeContent();
			if (!loadSucceeded) {
				errorMessage = getScriptureManager().getErrorMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params)
		{
			super.onPostExecute(params);
			if (loadSucceeded) {
				if (getMinimumDelayMillis() > 0L) {
					try {
						Time time = new Time();
						time.setToNow();
						long stopMillis = time.toMillis(false);
						// The remaining wait is the minimum minus the elapsed time: with a 2000 ms
						// minimum, a 500 ms load sleeps 1500 ms, while a 2500 ms load gives -500,
						// so there is no sleep.
						long delayMillis =
								getMinimumDelayMillis() - (stopMillis - startMillis);
						if (delayMillis > 0) {
							Thread.sleep(delayMillis);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				onInitialized();
			} else {
				showErrorMessage("Reader", errorMessage);
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (ReaderActivity.this.getMinimumDelayMillis() > 0L) {
				Time time = new Time();
				time.setToNow();
				startMillis = time.toMillis(false);
			}
		}
	}
}
