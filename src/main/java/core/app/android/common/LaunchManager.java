package core.app.android.common;

import android.app.Activity;
import android.net.Uri;

import org.renvaren.app.android.common.components.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * What the app was started with: the parameters of a deep link ("ref" and its query).
 */
public class LaunchManager
{
	private final Parameters parameters = new Parameters();

	public Parameters getParameters()
	{
		return parameters;
	}

	/**
	 * Links need no lookup on a server here, so they are always resolved.
	 */
	public boolean isResolved()
	{
		return true;
	}

	public void resolve(Activity activity, Callback callback)
	{
		callback.onComplete();
	}

	public static class Parameters
	{
		private final Map<String, String> values = new HashMap<>();

		public void clear()
		{
			values.clear();
		}

		public void put(String key, String value)
		{
			values.put(key, value);
		}

		/**
		 * Adds each name=value pair of a query such as "audio=true&amp;x=1".
		 */
		public void putQuery(String query)
		{
			if (query != null && !query.isEmpty()) {
				// The leading "?" makes the whole text the query part of a relative URI, so Uri
				// can split it into names and values.
				Uri uri = Uri.parse("?" + query);
				for (String name : uri.getQueryParameterNames()) {
					// getQueryParameter gives the first value for a name, decoded. A name already
					// in the map is overwritten.
					values.put(name, uri.getQueryParameter(name));
				}
			}
		}

		public String getString(String key)
		{
			return values.get(key);
		}

		public boolean getBoolean(String key)
		{
			// Only "true", in any case, counts as true; a missing key gives false.
			return "true".equalsIgnoreCase(values.get(key));
		}
	}
}
