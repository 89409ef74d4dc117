package core.app.lib.engine.common.config;

/**
 * A part of the configuration that is either on or off (analytics, services, display options).
 */
public class ToggleSetting
{
	/**
	 * Off until set.
	 */
	private boolean enabled = false;

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
