package core.app.lib.engine.scripture.layout;

import core.app.lib.engine.common.config.FeatureSet;
import core.app.lib.engine.scripture.display.LayoutMode;

/**
 * One layout's settings: its mode, the collections in its panes, its features ("link") and
 * properties (pane sizes).
 */
public class PaneLayout
{
	private final LayoutMode mode;
	/**
	 * These are created once and returned live, so callers fill them in place. They are never
	 * replaced.
	 */
	private final CollectionIdList collectionIds = new CollectionIdList();
	private final FeatureSet features = new FeatureSet();
	private final FeatureSet properties = new FeatureSet();

	public PaneLayout(LayoutMode mode)
	{
		this.mode = mode;
	}

	public LayoutMode getMode()
	{
		return mode;
	}

	public CollectionIdList getCollectionIds()
	{
		return collectionIds;
	}

	public FeatureSet getFeatures()
	{
		return features;
	}

	public FeatureSet getProperties()
	{
		return properties;
	}
}
