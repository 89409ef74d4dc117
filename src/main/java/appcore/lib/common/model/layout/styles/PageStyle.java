package appcore.lib.common.model.layout.styles;

/**
 * How the pager moves from one page to the next; SLIDE is the pager's own plain slide.
 */
public enum PageStyle
{
	/**
	 * SLIDE has ordinal 0; reordering the constants changes every ordinal.
	 */
	SLIDE,
	FADE,
	FLOW,
	SLIDE_OVER,
	DEPTH,
	ZOOM
}
