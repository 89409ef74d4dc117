package core.app.lib.engine.common.config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named settings read from the configuration, each kept as text: "true" or "false" for flags,
 * numbers for sizes and speeds, plain text otherwise. A missing key reads as false, "", 0.
 */
public class FeatureSet
{
	/**
	 * Keeps insertion order. Setting a name again replaces its value.
	 */
	private final Map<String, String> values = new LinkedHashMap<>();

	public boolean getBoolean(String name)
	{
		// "TRUE" counts, but "yes" and "1" do not.
		return "true".equalsIgnoreCase(values.get(name));
	}

	public String getString(String name)
	{
		String value = values.get(name);
		return value != null ? value : "";
	}

	public int getInt(String name)
	{
		try {
			// Surrounding spaces are ignored, so " 12 " gives 12. Missing or non-numeric text
			// gives 0.
			return Integer.parseInt(getString(name).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Unlike getInt, a missing or non-numeric value reads as 1.0, as for a speed.
	 */
	public float getSetting(String name)
	{
		try {
			return Float.parseFloat(getString(name).trim());
		} catch (NumberFormatException e) {
			return 1.0f;
		}
	}

	public void setBoolean(String name, boolean value)
	{
		values.put(name, Boolean.toString(value));
	}

	public void setString(String name, String value)
	{
		values.put(name, value);
	}

	public void setInt(String name, int value)
	{
		values.put(name, Integer.toString(value));
	}

	public void setFloat(String name, float value)
	{
		values.put(name, Float.toString(value));
	}
}
