package app.common.lib.android.resources;

import android.content.Context;
import android.util.Log;

import core.app.lib.engine.common.config.ToggleSetting;

/**
 * Stand-in: starts the app's configured background service, whose server is not part of this
 * project. Starting only logs that the service is not available here.
 */
public class ServiceManager
{
	/**
	 * Neither argument is read; each call only writes one info line to the log.
	 */
	public void start(ToggleSetting serviceConfig, Context context)
	{
		Log.i("ServiceManager", "No service available in this build");
	}
}
