/*
 * Contents finds pages by id, takes the first added as home page, and shows given text instead
 * when the title is empty.
 */
package core.app.lib.engine.scripture.contents;

import java.util.ArrayList;
import java.util.List;

/**
 * A contents page: its id, title and items.
 */
public class ContentsPage
{
	private final String id;
	private final String title;
	private final List<ContentsItem> items = new ArrayList<>();

	public ContentsPage(String id, String title)
	{
		this.id = id;
		this.title = title;
	}

	public String getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public List<ContentsItem> getItems()
	{
		return items;
	}
}
