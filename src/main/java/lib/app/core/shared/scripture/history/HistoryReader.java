/*
 * Reads a history document into the supplied History, calling history.add once per entry element
 * in document order with its parsed reference and time. Both setters must be called before parse;
 * parse reads the stream once.
 */
package lib.app.core.shared.scripture.history;

import core.app.lib.engine.scripture.model.Reference;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads history.xml written by HistoryWriter into a History.
 */
public class HistoryReader
{
	private History history;
	private InputStream inputStream;

	public void setHistory(History history)
	{
		this.history = history;
	}

	public void setInputStream(InputStream inputStream)
	{
		this.inputStream = inputStream;
	}

	public void parse() throws IOException
	{
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream)
					.getElementsByTagName("entry");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element entry = (Element) nodes.item(i);
				// A missing or non-numeric time attribute makes Long.parseLong throw, and that
				// exception is wrapped into an IOException below.
				history.add(new Reference(entry.getAttribute("ref")), Long.parseLong(entry.getAttribute("time")));
			}
		} catch (IOException e) {
			// An IOException from the stream is rethrown unchanged, so it is not wrapped a second
			// time by the general catch.
			throw e;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
	}
}
