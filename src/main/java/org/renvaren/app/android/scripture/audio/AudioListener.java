/*
 * Callback that AudioPlayer.play invokes each time it starts playback.
 */
package org.renvaren.app.android.scripture.audio;

public interface AudioListener
{
	void onAudioStarted();
}
