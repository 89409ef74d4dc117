/*
 * Callback for web view events: content ready, page loaded, scrolling and clicked links.
 */
package org.renvaren.app.android.common.components;

public interface WebListener
{
	void onContentReady();

	void onPageLoaded();

	void onScrolled();

	void onUrlClicked(String url);
}
