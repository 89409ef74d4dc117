package core.app.lib.engine.common.config.links;

/**
 * A web address whose links the app opens: the reference follows the prefix.
 */
public class DeepLinkChannel
{
	private final String prefix;

	public DeepLinkChannel(String prefix)
	{
		// Kept exactly as given; no slash is added and case is not changed.
		this.prefix = prefix;
	}

	public String getPrefix()
	{
		return prefix;
	}
}
