/*
 * Holds the reference of the verse a reader selected text in, together with that selected text,
 * both set once at construction.
 */
package core.app.lib.engine.scripture.text;

import core.app.lib.engine.scripture.model.Reference;

/**
 * Text the reader selected in one verse.
 */
public class TextSelection
{
	private final Reference reference;
	private final String text;

	public TextSelection(Reference reference, String text)
	{
		this.reference = reference;
		this.text = text;
	}

	public Reference getReference()
	{
		return reference;
	}

	public String getText()
	{
		return text;
	}
}
