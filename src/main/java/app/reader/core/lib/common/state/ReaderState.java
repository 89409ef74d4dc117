package app.reader.core.lib.common.state;

/**
 * Whether the reader is in use (its screen in the foreground).
 */
public class ReaderState
{
	/**
	 * Starts false and changes only through setActive; nothing here checks the screen itself.
	 */
	private boolean active = false;

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
}
