/*
 * Turns song index lines into trimmed number and title pairs; each load replaces the entries from
 * the previous load.
 */
package lib.app.core.shared.scripture.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A song book's index: one song a line, as "number|title".
 */
public class SongIndex
{
	private final List<String[]> entries = new ArrayList<>();

	public void load(List<String> lines)
	{
		entries.clear();
		// A null list leaves the index empty instead of failing.
		if (lines != null) {
			for (String line : lines) {
				// A limit of 2 keeps later bars in the title, so "12|A|B" gives "12" and "A|B";
				// lines without a bar are skipped.
				String[] parts = line.split("\\|", 2);
				if (parts.length == 2) {
					entries.add(new String[] {parts[0].trim(), parts[1].trim()});
				}
			}
		}
	}

	public List<String[]> getEntries()
	{
		return entries;
	}
}
