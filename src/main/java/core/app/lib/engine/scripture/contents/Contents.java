package core.app.lib.engine.scripture.contents;

import core.app.lib.engine.common.config.FeatureSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The contents pages from the configuration (the first is the home page), what the app shows at
 * start and how the reader goes back to them.
 */
public class Contents
{
	private final List<ContentsPage> pages = new ArrayList<>();
	private final FeatureSet features = new FeatureSet();
	/**
	 * With nothing set, the app shows the contents at start and uses the up button.
	 */
	private StartupMode startupMode = StartupMode.SHOW_CONTENTS;
	private BackNavigation backNavigation = BackNavigation.UP_NAVIGATION;

	public void addPage(ContentsPage page)
	{
		pages.add(page);
	}

	public ContentsPage getHomePage()
	{
		// null when the configuration has no pages.
		return pages.isEmpty() ? null : pages.get(0);
	}

	public ContentsPage getPage(String id)
	{
		for (ContentsPage page : pages) {
			// With duplicate ids the first page wins; a null id finds none.
			if (page.getId().equals(id)) {
				return page;
			}
		}
		return null;
	}

	public StartupMode getStartupMode()
	{
		return startupMode;
	}

	public void setStartupMode(StartupMode mode)
	{
		startupMode = mode;
	}

	public BackNavigation getBackNavigation()
	{
		return backNavigation;
	}

	public void setBackNavigation(BackNavigation navigation)
	{
		backNavigation = navigation;
	}

	public FeatureSet getFeatures()
	{
		return features;
	}

	/**
	 * The title shown for a page: its own title, else the text given.
	 */
	public String formatTitle(ContentsPage page, String text, String language)
	{
		// A null page, or a page with an empty title, falls back to the given text.
		return page != null && !page.getTitle().isEmpty() ? page.getTitle() : text;
	}
}
