package core.app.lib.engine.scripture.display;

/**
 * How the collections in view share the screen.
 */
public enum LayoutMode
{
	/**
	 * Each constant's name is the text fromName matches, not the enum constant name.
	 */
	SINGLE_PANE("single"),
	TWO_PANE("two-pane"),
	VERSE_BY_VERSE("verse-by-verse");

	private final String name;

	LayoutMode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * An unknown name gives a single pane.
	 */
	public static LayoutMode fromName(String name)
	{
		for (LayoutMode mode : values()) {
			// Matching is case-sensitive, and a null name matches nothing, so both give a single
			// pane.
			if (mode.name.equals(name)) {
				return mode;
			}
		}
		return SINGLE_PANE;
	}
}
