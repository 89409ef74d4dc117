/*
 * Places a page's full-screen video view over the activity's decor view and removes it again when
 * the page leaves full screen. Only one custom view is held at a time, and the callback saved with
 * it is called when that view is removed.
 */
package org.renvaren.app.android.common.components;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/**
 * Shows a page's video full screen over the activity, but only while full screen is allowed.
 */
public class ChromeClient extends WebChromeClient
{
	private final Activity activity;
	private boolean allowFullScreen = true;
	private View customView = null;
	private CustomViewCallback customViewCallback = null;

	public ChromeClient(Activity parentActivity)
	{
		activity = parentActivity;
	}

	public void setAllowFullScreen(boolean allow)
	{
		allowFullScreen = allow;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback)
	{
		// A refused request is answered at once with onCustomViewHidden, so the WebView is told
		// the view was not shown. This happens when full screen is disallowed or another view is
		// already showing.
		if ( !allowFullScreen || customView != null )
		{
			callback.onCustomViewHidden();
			return;
		}
		customView = view;
		customViewCallback = callback;
		getDecorView().addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void onHideCustomView()
	{
		if ( customView != null )
		{
			getDecorView().removeView(customView);
			customView = null;
			// The callback is notified after the view has been removed. Clearing both fields
			// afterwards allows a later request to show a new view.
			customViewCallback.onCustomViewHidden();
			customViewCallback = null;
		}
	}

	private ViewGroup getDecorView()
	{
		return (ViewGroup) activity.getWindow().getDecorView();
	}
}
