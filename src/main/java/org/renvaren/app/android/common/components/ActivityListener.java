/*
 * Callbacks through which screens ask the hosting activity to change full screen, go home, apply
 * settings, refresh the menu or restart, and pass it messages, notices and download progress.
 */
package org.renvaren.app.android.common.components;

import core.app.lib.engine.common.download.DownloadProgress;

/**
 * What the screens tell the activity that hosts them.
 */
public interface ActivityListener
{
	void enterFullScreen();

	void onEnterFullScreen();

	void onExitFullScreen();

	void onHomeButtonPressed();

	void onHomeSelected();

	void onSettingsChanged();

	void onMenuInvalidated();

	void restartApp();

	void showBookViewerMessage(String msg);

	void showBookViewerNotice(String notice);

	void onDownloadProgress(DownloadProgress progress);
}
