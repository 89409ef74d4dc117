package core.app.lib.engine.common;

import core.app.lib.engine.common.config.AccessSettings;
import core.app.lib.engine.common.config.CustomMenuItem;
import core.app.lib.engine.common.config.FeatureSet;
import core.app.lib.engine.common.config.ToggleSetting;
import core.app.lib.engine.common.config.links.DeepLinkSettings;
import core.app.lib.engine.common.config.selectors.SelectorStyle;
import core.app.lib.engine.common.config.themes.ColorTheme;
import core.app.lib.engine.common.config.themes.ColorThemeList;
import core.app.lib.engine.scripture.display.LayoutMode;
import core.app.lib.engine.scripture.layout.LayoutList;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app configuration: features, layouts, styles and the reader's display settings.
 */
public class AppConfig
{
	private final FeatureSet features = new FeatureSet();
	private final FeatureSet viewSettings = new FeatureSet();
	private final FeatureSet strings = new FeatureSet();
	private final LayoutList layouts = new LayoutList();
	private final ToggleSetting serviceConfig = new ToggleSetting();
	private final ToggleSetting analyticsSettings = new ToggleSetting();
	private final DisplaySettings display = new DisplaySettings();
	/**
	 * Keys are "selector/property", such as "body/color"; see getStyleProperty.
	 */
	private final Map<String, String> styles = new LinkedHashMap<>();
	private final ColorThemeList colorThemes = new ColorThemeList();
	private final DeepLinkSettings deepLinkSettings = new DeepLinkSettings();
	private final List<CustomMenuItem> customMenuItems = new ArrayList<>();
	private final List<String> verseOfTheDayReferences = new ArrayList<>();
	private final AccessSettings accessSettings = new AccessSettings();
	private String aboutText = "";
	/**
	 * -1 means no download is in progress.
	 */
	private long downloadId = -1;
	private int defaultChapter = 1;
	private int fontSize = 20;
	private int contentsFontSize = 20;
	/**
	 * Looked up by exact name in colorThemes. When no theme has the name, the body style's colours
	 * are used.
	 */
	private String colorTheme = "Normal";
	private float displayScale = 1.0f;
	private boolean reloadRequired = false;
	/**
	 * false until finishLoading is called.
	 */
	private boolean loaded = false;

	public FeatureSet getFeatures()
	{
		return features;
	}

	public boolean hasFeature(String name)
	{
		// Only a value of "true", in any case, counts; a missing feature is false.
		return features.getBoolean(name);
	}

	/**
	 * The interface's texts by key, such as "Menu_Search".
	 */
	public FeatureSet getStrings()
	{
		return strings;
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
		// Looks up the key "selector/property", such as "body/color"; an empty selector gives
		// "/color".
		String value = styles.get(selector + "/" + property);
		return value != null ? value : "";
	}

	public void setStyleProperty(String selector, String property, String value)
	{
		styles.put(selector + "/" + property, value);
	}

	/**
	 * The background of the current colour theme; without one, the body style's.
	 */
	public String getBackgroundColor()
	{
		ColorTheme theme = colorThemes.findTheme(colorTheme);
		// The body style is read only when no theme has the current name. The result may be "",
		// and HtmlBuilder then adds no background rule.
		return theme != null ? theme.getBackgroundColor() : getStyleProperty("body", "background-color");
	}

	/**
	 * The text colour of the current colour theme; without one, the body style's.
	 */
	public String getTextColor()
	{
		ColorTheme theme = colorThemes.findTheme(colorTheme);
		return theme != null ? theme.getTextColor() : getStyleProperty("body", "color");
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
		// On only when the "annotations" feature reads "true".
		return features.getBoolean("annotations");
	}

	public ColorThemeList getColorThemes()
	{
		return colorThemes;
	}

	public DeepLinkSettings getDeepLinkSettings()
	{
		return deepLinkSettings;
	}

	/**
	 * The configuration's drawer items, shown from id 1000 on.
	 */
	public List<CustomMenuItem> getCustomMenuItems()
	{
		return customMenuItems;
	}

	/**
	 * The references the verse of the day is picked from, such as "JHN.3.16".
	 */
	public List<String> getVerseOfTheDayReferences()
	{
		return verseOfTheDayReferences;
	}

	public AccessSettings getAccessSettings()
	{
		return accessSettings;
	}

	/**
	 * The id of the download in progress, -1 when there is none.
	 */
	public long getDownloadId()
	{
		return downloadId;
	}

	public void setDownloadId(long id)
	{
		downloadId = id;
	}

	/**
	 * How a title bar selector looks, from the style properties "color" (white by default) and
	 * "font-size" (18 by default) of the style key, such as "ui.selector.book".
	 */
	public SelectorStyle getSelectorStyle(String styleKey, BookCollection collection, Book book)
	{
		String color = getStyleProperty(styleKey, "color");
		// Only the leading digits are kept: " 16px" gives 16, "1.2em" gives 1, and "large" gives
		// "" and so 18.
		String size = getStyleProperty(styleKey, "font-size").replaceAll("^\\s*(\\d*).*$", "$1");
		// An unset colour means white.
		return new SelectorStyle(color.isEmpty() ? "#FFFFFF" : color, size.isEmpty() ? 18 : Integer.parseInt(size));
	}

	/**
	 * The HTML of the about page.
	 */
	public String getAboutText()
	{
		return aboutText;
	}

	public void setAboutText(String text)
	{
		aboutText = text;
	}

	public static class DisplaySettings
	{
		/**
		 * Off until set.
		 */
		private final ToggleSetting options = new ToggleSetting();

		public ToggleSetting getOptions()
		{
			return options;
		}
	}
}
