/*
 * WebViewClient subclass that adds no behaviour and only calls the default constructor.
 */
package org.renvaren.app.android.common.components;

import android.webkit.WebViewClient;

public class BaseWebViewClient extends WebViewClient
{
	public BaseWebViewClient()
	{
		super();
	}
}
