package core.app.lib.engine.scripture.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection's glossary: its entries in the configuration's order.
 */
public class CollectionIndex
{
	private final List<IndexEntry> entries = new ArrayList<>();

	public void addEntry(IndexEntry entry)
	{
		entries.add(entry);
	}

	/**
	 * The entry at the index, or null.
	 */
	public IndexEntry getEntry(int index)
	{
		// Any out-of-range index, including the -1 that findEntry returns, gives null instead of
		// throwing.
		return index >= 0 && index < entries.size() ? entries.get(index) : null;
	}

	/**
	 * The index of the entry for the word (in any case), or -1.
	 */
	public int findEntry(String word)
	{
		// The first match wins, so of two entries for one word only the earlier is ever found.
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).getWord().equalsIgnoreCase(word)) {
				return i;
			}
		}
		return -1;
	}
}
