package org.renvaren.app.lib.common.analytics;

import android.util.Log;

import java.util.TreeMap;

/**
 * Stand-in: the listener of the analytics service, which is not part of this project. It only
 * logs each event it gets (tag "Analytics"), with the screen name and attributes the event carries.
 */
public class AnalyticsServiceListener implements AnalyticsListener
{
	private static void log(String name, AnalyticsEventBase event)
	{
		Log.i("Analytics", name + " " + new TreeMap<>(event.getAttributes()));
	}

	@Override
	public void onStart()
	{
		Log.i("Analytics", "Session start");
	}

	@Override
	public void onScreenView(AnalyticsEventScreenView event)
	{
		log("Screen view " + event.getScreenName(), event);
	}

	@Override
	public void onRegisterUser(AnalyticsEventRegisterUser event)
	{
		log("Register user", event);
	}

	@Override
	public void onShareApp(AnalyticsEventShareApp event)
	{
		log("Share app", event);
	}

	@Override
	public void onAudioPlay(AnalyticsEventAudioPlay event)
	{
		log("Audio play", event);
	}

	@Override
	public void onAddUser(AnalyticsEventAddUser event)
	{
		log("Add user", event);
	}

	@Override
	public void onShareContent(AnalyticsEventShareContent event)
	{
		log("Share content", event);
	}

	@Override
	public void onStop()
	{
		Log.i("Analytics", "Session end");
	}

	@Override
	public void onAudioDuration(AnalyticsEventAudioDuration event)
	{
		log("Audio duration", event);
	}
}
