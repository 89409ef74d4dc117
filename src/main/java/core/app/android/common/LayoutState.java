package core.app.android.common;

/**
 * The layout the reader screen was last shown in.
 */
public class LayoutState
{
}
