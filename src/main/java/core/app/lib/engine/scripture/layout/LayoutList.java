/*
 * Keeps the configured pane layouts in the order they were added, and, apart from them, the mode
 * now in use.
 */
package core.app.lib.engine.scripture.layout;

import core.app.lib.engine.scripture.display.LayoutMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The layouts the configuration offers, in its order, and the one in use.
 */
public class LayoutList
{
	private final List<PaneLayout> layouts = new ArrayList<>();
	/**
	 * Starts as a single pane; setLayout accepts any mode, even one with no layout in the list, so
	 * contains or getLayoutConfig tells whether one exists.
	 */
	private LayoutMode current = LayoutMode.SINGLE_PANE;

	public void add(PaneLayout layout)
	{
		layouts.add(layout);
	}

	public boolean contains(LayoutMode mode)
	{
		return getLayoutConfig(mode) != null;
	}

	public LayoutMode getFirstLayout()
	{
		return layouts.isEmpty() ? LayoutMode.SINGLE_PANE : layouts.get(0).getMode();
	}

	public LayoutMode getLayout()
	{
		return current;
	}

	public void setLayout(LayoutMode mode)
	{
		current = mode;
	}

	/**
	 * Searches in order, so the first layout with the mode wins; null means the configuration gave
	 * none for it.
	 */
	public PaneLayout getLayoutConfig(LayoutMode mode)
	{
		for (PaneLayout layout : layouts) {
			if (layout.getMode() == mode) {
				return layout;
			}
		}
		return null;
	}

	public boolean hasMultipleLayouts()
	{
		return layouts.size() > 1;
	}
}
