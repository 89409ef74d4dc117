package core.app.lib.engine.scripture.model;

/**
 * How a book's source files are written.
 */
public enum BookFormat
{
	/**
	 * A new Book starts with this format.
	 */
	SFM,
	HTML
}
