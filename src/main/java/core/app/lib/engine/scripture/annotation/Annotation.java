package core.app.lib.engine.scripture.annotation;

import core.app.lib.engine.scripture.model.Reference;

/**
 * A bookmark, highlight or note on a verse: its place, the text it was made on, the note's text
 * or the highlight's colour, and when it was made.
 */
public class Annotation
{
	private final AnnotationType type;
	private final Reference reference;
	/**
	 * These start as "" so that builders can test isEmpty without null checks.
	 */
	private String text = "";
	private String color = "";
	private String verseText = "";
	private final long time;

	public Annotation(AnnotationType type, Reference reference, long time)
	{
		this.type = type;
		this.reference = reference;
		this.time = time;
	}

	public AnnotationType getType()
	{
		return type;
	}

	public Reference getReference()
	{
		return reference;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public String getColor()
	{
		return color;
	}

	public void setColor(String color)
	{
		this.color = color;
	}

	public String getVerseText()
	{
		return verseText;
	}

	public void setVerseText(String verseText)
	{
		this.verseText = verseText;
	}

	public long getTime()
	{
		return time;
	}

	/**
	 * Two annotations are the same one when they have the type and place.
	 */
	public boolean isSameAs(Annotation other)
	{
		// References are compared as text, so two Reference objects for the same place match.
		// Text, colour and time are ignored.
		return type == other.type && reference.toString().equals(other.reference.toString());
	}
}
