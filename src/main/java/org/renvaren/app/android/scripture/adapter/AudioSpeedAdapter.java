/*
 * One-row adapter whose only entry is the configured "audio-speed" setting with "x" appended; a
 * setting of 1.5 shows "1.5x".
 */
package org.renvaren.app.android.scripture.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import core.app.lib.engine.scripture.model.Library;

/**
 * The audio settings offered: the current speed, as "1.0x".
 */
public class AudioSpeedAdapter extends ArrayAdapter<String>
{
	public AudioSpeedAdapter(Context context, Library library)
	{
		super(context, android.R.layout.simple_list_item_1,
				new String[] { library.getConfig().getFeatures().getSetting("audio-speed") + "x" });
	}
}
