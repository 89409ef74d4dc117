package org.renvaren.app.android.common.components;

import android.view.View;

/**
 * What the audio bar's buttons ask of the activity.
 */
public interface MediaControllerListener
{
	/**
	 * The settings button is passed so a menu can be anchored to it.
	 */
	void onShowAudioSettingsMenu(View button);

	void onLayoutButtonClicked();
}
