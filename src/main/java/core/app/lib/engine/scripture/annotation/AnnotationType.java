/*
 * Highlights colour verse text; bookmarks and notes add a linked mark.
 */
package core.app.lib.engine.scripture.annotation;

public enum AnnotationType
{
	BOOKMARK,
	HIGHLIGHT,
	NOTE
}
