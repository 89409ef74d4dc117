/*
 * Operations a web view wrapper offers: setup with a listener, an activity and a named JavaScript
 * interface, then loading HTML, running scripts, scrolling, zoom and click settings, pausing and
 * clearing.
 */
package org.renvaren.app.android.common.components;

import android.app.Activity;

public interface WebViewControls
{
	void clear();

	void disableLongClick();

	void disableOverScroll();

	void disableZoom();

	void enableJavascript();

	int getScrollYPosition();

	boolean hasContent();

	void initialize(WebListener listener, Activity parentActivity, Object javascriptInterface, String interfaceName);

	void loadHtml(String html);

	void pause();

	void runJavascript(String javascript);

	void scrollToY(int y, boolean smoothScroll);

	void setAllowFullScreen(boolean allow);

	void setFullyZoomedOut(boolean fullyZoomedOut);

	void setWebListener(WebListener listener);
}
