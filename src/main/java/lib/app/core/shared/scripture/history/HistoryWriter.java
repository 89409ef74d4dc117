/*
 * Builds the history document as a string by hand, escaping each reference for XML and writing the
 * time as a plain number.
 */
package lib.app.core.shared.scripture.history;

import core.app.lib.engine.common.util.StringUtils;

import java.util.List;

/**
 * Writes history.xml: {@code <history><entry ref="C01.JHN.3.16" time="..."/></history>}, oldest
 * entry first.
 */
public class HistoryWriter
{
	public String toXml(History history)
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<history>\n");
		List<HistoryEntry> entries = history.getEntries();
		// Walks getEntries from the last index down to 0, so the file lists entries in the reverse
		// of the list's order.
		for (int i = entries.size() - 1; i >= 0; i--) {
			HistoryEntry entry = entries.get(i);
			xml.append("  <entry ref=\"").append(StringUtils.escapeXml(entry.getReference().toString()))
					.append("\" time=\"").append(entry.getTime()).append("\"/>\n");
		}
		return xml.append("</history>\n").toString();
	}
}
