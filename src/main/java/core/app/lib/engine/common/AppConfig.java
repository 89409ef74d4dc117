package core.app.lib.engine.common;

import core.app.lib.engine.common.config.FeatureSet;
import core.app.lib.engine.common.config.ToggleSetting;
import core.app.lib.engine.scripture.display.LayoutMode;
import core.app.lib.engine.scripture.layout.LayoutList;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app configuration: features, layouts, styles and the reader's display settings.
 */
public class AppConfig
{
	private final FeatureSet features = new FeatureSet();
	private final FeatureSet viewSettings = new FeatureSet();
	private final LayoutList layouts = new LayoutList();
	private final ToggleSetting serviceConfig = new ToggleSetting();
	private final ToggleSetting analyticsSettings = new ToggleSetting();
	private final DisplaySettings display = new DisplaySettings();
	private final Map<String, String> styles = new LinkedHashMap<>();
	private int defaultChapter = 1;
	private int fontSize = 20;
	private int contentsFontSize = 20;
	private String colorTheme = "Normal";
	private float displayScale = 1.0f;
	private boolean reloadRequired = false;
	private boolean loaded = false;

	public FeatureSet getFeatures()
	{
		return features;
	}

	public boolean hasFeature(String name)
	{
		return features.getBoolean(name);
	}

	public FeatureSet getViewSettings()
	{
		return viewSettings;
	}

	public LayoutList getLayouts()
	{
		return layouts;
	}

	public LayoutMode getLayout()
	{
		return layouts.getLayout();
	}

	public void setLayoutMode(LayoutMode mode)
	{
		layouts.setLayout(mode);
	}

	public ToggleSetting getServiceConfig()
	{
		return serviceConfig;
	}

	public ToggleSetting getAnalyticsSettings()
	{
		return analyticsSettings;
	}

	public DisplaySettings getDisplay()
	{
		return display;
	}

	public int getDefaultChapter()
	{
		return defaultChapter;
	}

	public void setDefaultChapter(int chapter)
	{
		defaultChapter = chapter;
	}

	/**
	 * Marks the configuration as complete once the content it names has loaded.
	 */
	public void finishLoading()
	{
		loaded = true;
	}

	public boolean isLoaded()
	{
		return loaded;
	}

	/**
	 * A style property from the configuration, as "selector/property"; "" when not set.
	 */
	public String getStyleProperty(String selector, String property)
	{
		String value = styles.get(selector + "/" + property);
		return value != null ? value : "";
	}

	public void setStyleProperty(String selector, String property, String value)
	{
		styles.put(selector + "/" + property, value);
	}

	public String getBackgroundColor()
	{
		return getStyleProperty("body", "background-color");
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(int size)
	{
		fontSize = size;
	}

	public int getContentsFontSize()
	{
		return contentsFontSize;
	}

	public void setContentsFontSize(int size)
	{
		contentsFontSize = size;
	}

	public String getColorTheme()
	{
		return colorTheme;
	}

	public void setColorTheme(String theme)
	{
		colorTheme = theme;
	}

	public float getDisplayScale()
	{
		return displayScale;
	}

	public void setDisplayScale(float scale)
	{
		displayScale = scale;
	}

	public boolean isReloadRequired()
	{
		return reloadRequired;
	}

	public void setReloadRequired(boolean required)
	{
		reloadRequired = required;
	}

	public boolean isAnnotationsEnabled()
	{
		return features.getBoolean("annotations");
	}

	public static class DisplaySettings
	{
		private final ToggleSetting options = new ToggleSetting();

		public ToggleSetting getOptions()
		{
			return options;
		}
	}
}
