package org.renvaren.app.android.scripture.audio;

public enum AudioStatus
{
	OFF,
	PLAYING,
	PAUSED
}
