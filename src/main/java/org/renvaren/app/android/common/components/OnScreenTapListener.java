/*
 * Callback with separate methods for a single tap and a double tap.
 */
package org.renvaren.app.android.common.components;

public interface OnScreenTapListener
{
	void onDoubleTap();

	void onSingleTap();
}
