package core.app.lib.android.base.popup;

import java.util.ArrayList;
import java.util.List;

/**
 * The choices of a popup menu, in order: each an id reported back, an icon and a title.
 */
public class PopupMenuItems
{
	/**
	 * One choice. Its id is what the menu reports back, and drawableId is the icon's resource.
	 */
	public static class Item
	{
		private final int id;
		private final int drawableId;
		private final String title;

		public Item(int id, int drawableId, String title)
		{
			this.id = id;
			this.drawableId = drawableId;
			this.title = title;
		}

		public int getId()
		{
			return id;
		}

		public int getDrawableId()
		{
			return drawableId;
		}

		public String getTitle()
		{
			return title;
		}
	}

	/**
	 * Kept in the order added, duplicates included. getItems returns this list itself, not a copy.
	 */
	private final List<Item> items = new ArrayList<>();

	public void add(int id, int drawableId, String title)
	{
		items.add(new Item(id, drawableId, title));
	}

	public List<Item> getItems()
	{
		return items;
	}
}
