/*
 * Creates the object that a WebView exposes to the reader page's JavaScript. Each
 * @JavascriptInterface method passes its arguments unchanged to the ReaderCallbacks given at
 * creation, and showToast also supplies the stored Context.
 */
package org.renvaren.app.android.scripture;

import android.content.Context;
import android.webkit.JavascriptInterface;

import core.app.android.common.JsInterfaceBuilder;
import org.renvaren.app.android.scripture.view.ReaderCallbacks;

public class ReaderJsInterfaceBuilder extends JsInterfaceBuilder
{
	public Object createJsInterface(Context context, ReaderCallbacks container)
	{
		// A new bridge is made on each call, bound to the given context and callbacks.
		return new JsInterfaceForWebView(context, container);
	}

	public class JsInterfaceForWebView
	{
		Context context;
		ReaderCallbacks callbacks;

		JsInterfaceForWebView(Context context, ReaderCallbacks viewer)
		{
			this.context = context;
			this.callbacks = viewer;
		}

		@JavascriptInterface
		public void addSectionHeadingPosition(String id, String snum, String place)
		{
			callbacks.addSectionHeadingPosition(id, snum, place);
		}

		@JavascriptInterface
		public void addVersePosition(String id, String snum, String place)
		{
			callbacks.addVersePosition(id, snum, place);
		}

		@JavascriptInterface
		public void finishedUpdatingVersePositions()
		{
			callbacks.finishedUpdatingVersePositions();
		}

		@JavascriptInterface
		public void log(String msg)
		{
			callbacks.log(msg);
		}

		@JavascriptInterface
		public void receiveMessage(String message)
		{
			callbacks.receiveMessage(message);
		}

		@JavascriptInterface
		public void retrievedSelectedText(String text, int menuOption)
		{
			callbacks.retrievedSelectedText(text, menuOption);
		}

		@JavascriptInterface
		public void scrollToYPos(String snum, String place)
		{
			callbacks.scrollToYPos(snum, place);
		}

		@JavascriptInterface
		public void showToast(String message)
		{
			callbacks.showToast(context, message);
		}

	}
}
