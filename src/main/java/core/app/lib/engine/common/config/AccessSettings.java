package core.app.lib.engine.common.config;

/**
 * User access: the texts its screens show, by name.
 */
public class AccessSettings
{
	/**
	 * A missing name reads as "".
	 */
	private final FeatureSet strings = new FeatureSet();

	public FeatureSet getStrings()
	{
		return strings;
	}
}
