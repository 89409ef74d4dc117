package core.app.lib.engine.scripture.model;

/**
 * A note marker in the text and the note it stands for.
 */
public class MarkerItem extends LinkedItem
{
	/**
	 * ItemList.getLinkedItem also returns these, since this is a subclass.
	 */
	public MarkerItem(Chapter chapter, String type, String key)
	{
		super(chapter, type, key);
	}
}
