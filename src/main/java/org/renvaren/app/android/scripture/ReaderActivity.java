package org.renvaren.app.android.scripture;

import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.format.Time;

import core.app.android.common.AppStorage;
import core.app.android.common.BaseActivity;
import core.app.android.common.LayoutState;
import core.app.lib.scripture.config.AppConfig;
import core.app.lib.scripture.model.Book;
import core.app.lib.scripture.model.BookCollection;
import core.app.lib.scripture.model.Chapter;
import core.app.lib.scripture.model.ScriptureLibrary;
import org.renvaren.app.lib.common.analytics.AnalyticsEventScreenView;

public abstract class ReaderActivity extends BaseActivity
{
	private ScriptureLibrary projectLibrary;
	private DownloadManager downloadManager = null;

	protected org.renvaren.app.android.scripture.settings.NavigationHistory getReaderSettings()
	{
		return getAppState().getNavigationHistory();
	}

	@Override
	protected AppStorage getAppStorage()
	{
		return getAppState().getAppStorage();
	}

	protected AppConfig getDataStore()
	{
		return getProjectLibrary().getConfig();
	}

	protected DataManager getAppState()
	{
		return getReaderApplication().getPageLoader();
	}

	protected LayoutState getLayoutState()
	{
		return getReaderApplication().getLayoutState();
	}

	/**
	 * The download service is looked up once and then reused.
	 */
	protected DownloadManager getDownloadManager()
	{
		if (downloadManager == null)
		{
			downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		}
		return downloadManager;
	}

	/**
	 * The library is attached only the first time it is fetched, so attachLibrary runs once per
	 * activity instance.
	 */
	protected ScriptureLibrary getProjectLibrary()
	{
		if (projectLibrary == null)
		{
			projectLibrary = getReaderApplication().getLibrary();
			attachLibrary(projectLibrary);
		}

		return projectLibrary;
	}

	protected ScriptureApplication getReaderApplication()
	{
		return (ScriptureApplication) getApplicationContext();
	}

	/**
	 * Subclasses return a positive value to keep the loading screen up for at least that long;
	 * zero turns the delay off.
	 */
	protected long getMinimumDelayMillis()
	{
		return 0L;
	}

	protected boolean hasFeature(String featureName)
	{
		return getDataStore().hasFeature(featureName);
	}

	protected boolean isLibraryReady()
	{
		return getProjectLibrary().isReady();
	}

	protected void onLoadComplete()
	{
		// do nothing
	}

	protected void trackScreenView(Book bookPage, Chapter verse)
	{
		if (getDataStore().getAnalyticsSettings().isEnabled()) {
			BookCollection book = getProjectLibrary().getBookCollectionForBook(bookPage);
			AnalyticsEventScreenView event = new AnalyticsEventScreenView();
			event.withScreenName(bookPage.getId());
			if (book != null) {
				String vnum = (verse != null) ? verse.getNumber() : "";
				event.withAttribute("bookCol", book.getId());
				event.withAttribute("bookId", bookPage.getId());
				event.withAttribute("bookAbbrev", bookPage.getAbbreviation());
				event.withAttribute("chapter", vnum);
			}
			getReaderApplication().getAnalytics().logScreenView(event);
		}
	}

	protected void trackSessionStart()
	{
		if (getDataStore().getAnalyticsSettings().isEnabled()) {
			getReaderApplication().getAnalytics().startSession();
		}
	}

	protected void trackSessionEnd()
	{
		if (getDataStore().getAnalyticsSettings().isEnabled()) {
			getReaderApplication().getAnalytics().endSession();
		}

	}
	@Override
	protected SharedPreferences getAppPreferences()
	{
		return getReaderApplication().getAppPreferences();
	}

	/**
	 * Runs content setup off the main thread, then on the main thread either finishes loading or
	 * shows the stored error.
	 */
	protected class LoadChapterTask extends AsyncTask<Void, Integer, Void>
	{
		private boolean loadSucceeded = true;
		private String errorMessage = "";
		private long startMillis = 0L;

		@Override
		protected Void doInBackground(Void... params)
		{
			loadSucceeded = getAppState().initializeContent();
			if (!loadSucceeded) {
				errorMessage = getAppState().getErrorMessage();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void params)
		{
			super.onPostExecute(params);
			if (loadSucceeded) {
				// Only the time still left is waited. For example, a 2000 ms minimum with a 600 ms
				// load sleeps 1400 ms; a load longer than the minimum does not sleep. The sleep
				// runs on the main thread.
				if (getMinimumDelayMillis() > 0L) {
					try {
						Time time = new Time();
						time.setToNow();
						long stopMillis = time.toMillis(false);
						long delayMillis =
								getMinimumDelayMillis() - (stopMillis - startMillis);
						if (delayMillis > 0) {
							Thread.sleep(delayMillis);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				onLoadComplete();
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
			// The start time is recorded only when a delay is set, which matches the check in
			// onPostExecute.
			if (ReaderActivity.this.getMinimumDelayMillis() > 0L) {
				Time time = new Time();
				time.setToNow();
				startMillis = time.toMillis(false);
			}
		}
	}
}
