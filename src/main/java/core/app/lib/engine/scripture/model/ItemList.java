package core.app.lib.engine.scripture.model;

import core.app.lib.engine.scripture.annotation.Annotation;

import java.util.ArrayList;
import java.util.List;

/**
 * The items a built page links to, by index: the page's links carry the index, and a tap looks
 * the item up here.
 */
public class ItemList
{
	private final List<Object> items = new ArrayList<>();

	public int add(Object item)
	{
		items.add(item);
		// The returned index is what a page's link carries; this class never removes items, so it
		// stays valid.
		return items.size() - 1;
	}

	/**
	 * Annotations are stored without an index being returned.
	 */
	public void add(Annotation annotation)
	{
		items.add(annotation);
	}

	public Object get(int index)
	{
		return index >= 0 && index < items.size() ? items.get(index) : null;
	}

	public LinkedItem getLinkedItem(int index)
	{
		Object item = get(index);
		return item instanceof LinkedItem ? (LinkedItem) item : null;
	}

	public MarkerItem getMarkerItem(int index)
	{
		Object item = get(index);
		return item instanceof MarkerItem ? (MarkerItem) item : null;
	}

	/**
	 * References are stored as LinkedItem, so this is the same lookup.
	 */
	public LinkedItem getReferenceItem(int index)
	{
		return getLinkedItem(index);
	}

	/**
	 * An image item is stored as its filename string.
	 */
	public String getImageFilename(int index)
	{
		Object item = get(index);
		return item instanceof String ? (String) item : null;
	}
}
