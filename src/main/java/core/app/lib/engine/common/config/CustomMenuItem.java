package core.app.lib.engine.common.config;

/**
 * A drawer item from the configuration: its title and what it opens, a web address or a
 * reference such as "C01.JHN.3.16".
 */
public class CustomMenuItem
{
	private final String title;
	/**
	 * Both kinds of link are kept as given. Nothing here tells a web address from a reference.
	 */
	private final String link;

	public CustomMenuItem(String title, String link)
	{
		this.title = title;
		this.link = link;
	}

	public String getTitle()
	{
		return title;
	}

	public String getLink()
	{
		return link;
	}
}
