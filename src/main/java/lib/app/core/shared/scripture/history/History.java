package lib.app.core.shared.scripture.history;

import core.app.lib.engine.scripture.model.Reference;

import java.util.ArrayList;
import java.util.List;

/**
 * The references the reader visited, newest first, each with the time of the visit.
 */
public class History
{
	/**
	 * When an add goes past this many entries, the oldest are dropped from the end.
	 */
	public static final int MAX_ENTRIES = 100;

	private final List<HistoryEntry> entries = new ArrayList<>();
	private boolean loaded = false;

	/**
	 * A visit to the same place as the newest entry only updates its time.
	 */
	public void add(Reference reference)
	{
		add(reference, System.currentTimeMillis());
	}

	public void add(Reference reference, long time)
	{
		// References match by their toString form. Only the newest entry is checked, so an earlier
		// visit to the same place stays in the list.
		if (!entries.isEmpty() && entries.get(0).getReference().toString().equals(reference.toString())) {
			entries.remove(0);
		}
		entries.add(0, new HistoryEntry(reference, time));
		while (entries.size() > MAX_ENTRIES) {
			entries.remove(entries.size() - 1);
		}
	}

	/**
	 * This is the live list, newest first; changes made through it skip the trimming in add.
	 */
	public List<HistoryEntry> getEntries()
	{
		return entries;
	}

	public void clear()
	{
		entries.clear();
	}

	public boolean isEmpty()
	{
		return entries.isEmpty();
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	public void setLoaded(boolean loaded)
	{
		this.loaded = loaded;
	}
}
