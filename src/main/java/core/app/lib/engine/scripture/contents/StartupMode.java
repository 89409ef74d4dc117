package core.app.lib.engine.scripture.contents;

/**
 * What the app shows at start when it has contents: the contents, or the place last read.
 */
public enum StartupMode
{
	SHOW_CONTENTS,
	GO_TO_PREVIOUS_REFERENCE
}
