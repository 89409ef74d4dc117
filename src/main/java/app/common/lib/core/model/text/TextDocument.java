package app.common.lib.core.model.text;

/**
 * A text the app works on, such as the editor's page.
 */
public class TextDocument
{
	private String text;

	public TextDocument(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	/**
	 * Replaces the text in place; holders of this document see the change.
	 */
	public void setText(String text)
	{
		this.text = text;
	}
}
