package app.common.lib.android.resources;

import android.content.Context;

/**
 * Carries messages between the parts of the application.
 */
public class MessageBus
{
	/**
	 * Held for the bus's lifetime; the bus keeps no other state.
	 */
	private final Context context;

	public MessageBus(Context context)
	{
		this.context = context;
	}
}
