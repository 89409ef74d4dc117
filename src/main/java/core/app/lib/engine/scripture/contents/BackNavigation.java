package core.app.lib.engine.scripture.contents;

/**
 * How the reader returns from the viewer to the contents: the app bar's up button or the back key.
 */
public enum BackNavigation
{
	UP_NAVIGATION,
	BACK_NAVIGATION
}
