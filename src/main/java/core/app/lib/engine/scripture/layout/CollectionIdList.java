package core.app.lib.engine.scripture.layout;

import java.util.ArrayList;

/**
 * The collections a layout shows, in pane order.
 */
public class CollectionIdList extends ArrayList<CollectionId>
{
	/**
	 * Appends at the end, so panes follow the order of the calls. Duplicate ids are kept.
	 */
	public void addId(String id)
	{
		add(new CollectionId(id));
	}
}
