package core.app.lib.engine.scripture.contents;

import core.app.lib.engine.scripture.layout.PaneLayout;
import core.app.lib.engine.scripture.model.Reference;

/**
 * An entry of a contents page: it opens a reference (optionally in a layout of its own) or
 * another contents page.
 */
public class ContentsItem
{
	private final String title;
	private final Reference reference;
	/**
	 * "" rather than null when the item opens a reference.
	 */
	private final String linkPageId;
	private final PaneLayout layout;

	/**
	 * @param reference  the place it opens, or null
	 * @param linkPageId the page it opens, or ""
	 * @param layout     the layout to show the reference in, or null
	 */
	public ContentsItem(String title, Reference reference, String linkPageId, PaneLayout layout)
	{
		this.title = title;
		this.reference = reference;
		this.linkPageId = linkPageId;
		this.layout = layout;
	}

	public String getTitle()
	{
		return title;
	}

	public Reference getReference()
	{
		return reference;
	}

	/**
	 * Only the layout is tested. A page link has a null reference and no layout.
	 */
	public boolean hasLayout()
	{
		return layout != null;
	}

	public PaneLayout getLayout()
	{
		return layout;
	}

	public String getLinkPageId()
	{
		return linkPageId;
	}
}
