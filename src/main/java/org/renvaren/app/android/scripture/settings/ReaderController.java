package org.renvaren.app.android.scripture.settings;

import org.renvaren.app.android.scripture.ScriptureApplication;

/**
 * Reader actions that outlive one activity, kept by the application.
 */
public class ReaderController
{
	/**
	 * Set once in the constructor and never replaced.
	 */
	private final ScriptureApplication application;

	public ReaderController(ScriptureApplication application)
	{
		this.application = application;
	}
}
