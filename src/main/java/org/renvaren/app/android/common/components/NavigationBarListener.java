package org.renvaren.app.android.common.components;

/**
 * Told which part of the navigation bar was clicked.
 */
public interface NavigationBarListener
{
	/**
	 * The tag of the part clicked: "B" for the book, "C" for the chapter.
	 */
	void onItemClicked(String tag);
}
