/*
 * Book kinds that ConfigParser's type attribute selects between.
 */
package lib.app.core.shared.scripture.model;

public enum BookType
{
	SCRIPTURE,
	SONG_BOOK,
	MEDIA
}
