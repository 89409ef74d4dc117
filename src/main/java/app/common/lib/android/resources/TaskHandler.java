package app.common.lib.android.resources;

import core.app.lib.engine.common.AppConfig;

/**
 * Runs the application's background tasks with the configuration present when it was made.
 */
public class TaskHandler
{
	/**
	 * Fixed when the handler is made; a different config needs a new handler.
	 */
	private final AppConfig config;

	public TaskHandler(AppConfig config)
	{
		this.config = config;
	}
}
