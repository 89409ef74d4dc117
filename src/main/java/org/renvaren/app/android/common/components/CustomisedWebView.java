/*
 * Wraps a WebView to carry out the app's WebViewControls calls and forward page events to a single
 * WebListener. Both constructors turn on pinch zoom without on-screen buttons and set media and
 * file access options. initialize must be called to enable JavaScript, attach the script bridge
 * and install the page client and the chrome client. setWebListener only swaps the listener and
 * the page client. Once a page client is installed, link clicks go to the listener instead of
 * navigating.
 */
package org.renvaren.app.android.common.components;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ZoomButtonsController;

public class CustomisedWebView extends WebView implements WebViewControls
{
	private ChromeClient chromeClient;
	private ZoomButtonsController zoomControls = null;
	private WebListener listener = null;
	/**
	 * Kept so that a full-screen choice made before initialize still reaches the chrome client
	 * created there.
	 */
	private boolean allowFullScreen = true;
	
	
	public CustomisedWebView(Context context) 
	{
		super(context);
		initZoomControls();
		applySettings();		
	}

	public CustomisedWebView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initZoomControls();
		applySettings();		
	}

	private void initZoomControls() 
	{
		this.getSettings().setBuiltInZoomControls(true);
		this.getSettings().setDisplayZoomControls(false);
	}
	

	private void applySettings() 
	{
		// On API 17 and newer, media may start without a tap; older versions keep the default.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
			getSettings().setMediaPlaybackRequiresUserGesture(false);
		// a page's script may not read other local files or other origins
		getSettings().setAllowFileAccessFromFileURLs(false);
		getSettings().setAllowUniversalAccessFromFileURLs(false);
	}
	
	@Override
	public void clear() 
	{
		// Before API 18, clearView blanks the page; later versions load an empty page instead.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 )
			this.clearView(); 
		else
			this.loadUrl("about:blank");
	}

	
	@Override
	public int computeVerticalScrollRange() 
	{
		return super.computeVerticalScrollRange();
	}

	
	@Override
	public void disableLongClick() 
	{
		this.setOnLongClickListener(new OnLongClickListener() 
		{
			@Override
			public boolean onLongClick(View v) 
			{
				return true;
			}
		});		
	}
		
	
	@Override
	public void disableOverScroll() 
	{
		this.setOverScrollMode(View.OVER_SCROLL_NEVER);		
	}
	
	
	@Override
	public void disableZoom() 
	{
		this.getSettings().setBuiltInZoomControls(false);
		this.getSettings().setSupportZoom(false);		
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void enableJavascript() 
	{
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setDomStorageEnabled(true);
	}


	@Override
	public int getScrollYPosition() 
	{
		return super.getScrollY();
	}

	
	@Override
	public boolean hasContent()
	{
		return super.getContentHeight() > 0;
	}


	@SuppressLint("NewApi")
	@Override
	public void scrollToY(int y, boolean smoothScroll) 
	{
		// Without smoothScroll, or below API 16, the view jumps straight to y and sets x to 0.
		if ( smoothScroll && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		{
			Log.i("WebView", "Animated scroll to Y position: "+y);
			// Animate the scrollY property to the target position over 800 ms
			ObjectAnimator slide = ObjectAnimator.ofInt(this, "scrollY", new int[] {y});
			slide.setDuration(800);
			slide.start();
		}
		else
		{
			Log.i("WebView", "Non-animated scroll to Y position: "+y);
			this.scrollTo(0, y);
		}
		
	}

	
	@Override
	public void setAllowFullScreen(boolean allow) 
	{
		allowFullScreen = allow;
		if ( chromeClient != null )
			chromeClient.setAllowFullScreen(allow);
	}


	@Override
	public void loadHtml(String html) 
	{
		// With the asset folder as the base URL, relative links in the HTML load files packaged
		// with the app.
		this.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
	}

	public void setDebugging(boolean debugging)
	{
	}

	@Override
	public void setFullyZoomedOut(boolean fullyZoomedOut) 
	{
		getSettings().setLoadWithOverviewMode(fullyZoomedOut);
		getSettings().setUseWideViewPort(fullyZoomedOut);
	}

	@Override
	public void setLayerType(int layerType, Paint paint) 
	{
		super.setLayerType(layerType, paint);
	}

	@Override
	public void setWebListener(WebListener newListener) 
	{
		this.listener = newListener;
		// A new page client replaces any earlier one, but the chrome client from initialize stays.
		this.setWebViewClient(new WebClient());
	}

	@Override
	@SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
	public void initialize(WebListener newListener, Activity parentActivity,
			Object javascriptInterface, String interfaceName) 
	{
		// The listener is set first so the new client can report from the first page event.
		this.listener = newListener;
		WebClient client = new WebClient();
		enableJavascript();
		addJavascriptInterface(javascriptInterface, interfaceName);
		this.setWebViewClient(client);
		chromeClient = new ChromeClient(parentActivity);
		setWebChromeClient(chromeClient);
		// Applies any earlier setAllowFullScreen call.
		chromeClient.setAllowFullScreen(allowFullScreen);
	}

	@Override
	public void invalidate() 
	{
		// Runs on every redraw, so onContentReady can fire many times for one page.
		super.invalidate();
		// Only report the content as ready once the page has a height
		if ( this.getContentHeight() > 0 && listener != null )
			listener.onContentReady();
	}
	
	@Override
	public void pause() 
	{
	}
	
	
	@Override 
	protected void onScrollChanged(int newX, int newY, int oldX, int oldY)
	{
		super.onScrollChanged(newX, newY, oldX, oldY);
		// Fires on every scroll change, without passing the positions on.
		if ( listener != null )
			listener.onScrolled();
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		super.onTouchEvent(event);
		if ( zoomControls != null )
			zoomControls.setVisible(false);
		// Always claims the touch, whatever the WebView did with it.
		return true;
	}


	@Override
	public void runJavascript(String javascript) 
	{
		// This calls the JavaScript immediately
		this.loadUrl("javascript:"+javascript);
	}


	
	
	private class WebClient extends BaseWebViewClient
	{
		
		public WebClient()
		{
			super();
		}
		
	    @Override
	    public void onPageFinished(WebView w, String url)
	    {
	    	super.onPageFinished(w, url);
	    	if ( listener != null )
	    		listener.onPageLoaded();
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView webview, String url) 
	    { 
	    	// Returning true stops the WebView from loading the URL itself; with no listener the
	    	// click is dropped.
	    	if ( listener != null )
	    		listener.onUrlClicked(url);
	        return true;
	    }
	    
	}
}
