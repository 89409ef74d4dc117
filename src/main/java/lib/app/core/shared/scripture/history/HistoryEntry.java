/*
 * One visit in the reading history: the reference and the visit time, in milliseconds when History
 * takes the current time.
 */
package lib.app.core.shared.scripture.history;

import core.app.lib.engine.scripture.model.Reference;

public class HistoryEntry
{
	private final Reference reference;
	private final long time;

	public HistoryEntry(Reference reference, long time)
	{
		this.reference = reference;
		this.time = time;
	}

	public Reference getReference()
	{
		return reference;
	}

	public long getTime()
	{
		return time;
	}
}
