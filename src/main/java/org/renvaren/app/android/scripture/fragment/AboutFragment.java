/*
 * Shows the about text in a WebView built in code, with the assets folder as base URL so relative
 * links and images in the HTML resolve against the app's assets.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The about page: the project's about text as HTML.
 */
public class AboutFragment extends BaseFragment
{
	public static AboutFragment newInstance()
	{
		return new AboutFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		WebView webView = new WebView(requireContext());
		webView.loadDataWithBaseURL("file:///android_asset/", getScriptureManager().getAboutText(), "text/html",
				"utf-8", null);
		return webView;
	}
}
