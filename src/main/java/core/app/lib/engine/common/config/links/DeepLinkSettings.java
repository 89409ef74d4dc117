package core.app.lib.engine.common.config.links;

import java.util.ArrayList;
import java.util.List;

/**
 * The deep link channels from the configuration; deep links are on when there is any.
 */
public class DeepLinkSettings
{
	private final List<DeepLinkChannel> channels = new ArrayList<>();

	public boolean isEnabled()
	{
		// The list is the one getChannels returns, so adding a channel to it turns deep links on.
		return !channels.isEmpty();
	}

	/**
	 * Links are read from the intent as they are; none needs resolving first.
	 */
	public boolean isResolveRequired()
	{
		return false;
	}

	public List<DeepLinkChannel> getChannels()
	{
		return channels;
	}
}
