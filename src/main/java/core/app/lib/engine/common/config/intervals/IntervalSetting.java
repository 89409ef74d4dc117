package core.app.lib.engine.common.config.intervals;

import java.util.List;

/**
 * A setting chosen from a list of values, such as the audio speed; the selected value is kept as
 * text.
 */
public class IntervalSetting
{
	private final String name;
	private final List<String> values;
	private String value;

	public IntervalSetting(String name, List<String> values, String value)
	{
		this.name = name;
		// The list is kept as given. setValue does not check that a value is one of them.
		this.values = values;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public List<String> getValues()
	{
		return values;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
