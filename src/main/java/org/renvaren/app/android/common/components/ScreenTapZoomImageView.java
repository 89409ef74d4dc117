/*
 * Makes a zoomable image view with tap callbacks and sizing based on width. Each touch goes first
 * to the ZoomImageView superclass and then to a gesture detector, whose result is returned. The
 * detector reports double taps and confirmed single taps to one optional listener.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import imagezoom.widget.view.ZoomImageView;

public class ScreenTapZoomImageView extends ZoomImageView
{
	private GestureDetector gestureDetector;
	private OnScreenTapListener tapListener = null;
	private Drawable drawable;
	
	public ScreenTapZoomImageView(Context context) 
	{
		super(context);
	    gestureDetector = new GestureDetector(context, new TapGestureListener());
	}
	
	
	
	@Override
	public void resetZoom() 
	{
		super.resetZoom();
	}



	public OnScreenTapListener getOnScreenTapListener()
	{
		return tapListener;
	}
	
	
	
	@Override
	public void updateZoom() 
	{
		super.updateZoom();
	}



	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		if ( drawable != null )
		{
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
	    	// Height keeps the drawable's aspect ratio: width 720 with an 800x600 drawable gives
	    	// 540.
	    	int height = width *
	    			drawable.getIntrinsicHeight() / 
	    			drawable.getIntrinsicWidth();
	    	setMeasuredDimension(width, height);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  }

	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// Pinches go on to the zoom
		super.onTouchEvent(event);
		// The superclass result is dropped; only the detector's answer decides whether the event
		// is consumed.
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void setImageDrawable(Drawable drawable) 
	{
		this.drawable = drawable;
		super.setImageDrawable(drawable);
	}
	
	public void setOnScreenTapListener(OnScreenTapListener listener) 
	{
		this.tapListener = listener;
	}
	
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener 
	{
	    @Override
	    public boolean onDoubleTap(MotionEvent e) 
	    {
	    	if ( tapListener != null )
	    		tapListener.onDoubleTap();
	        return true;
	    }

	    /**
	     * True on down keeps the detector receiving the gesture.
	     */
	    @Override
	    public boolean onDown(MotionEvent e) 
	    {
	        return true;
	    }

	    /**
	     * Called only after the double-tap timeout passes with no second tap, so it never fires
	     * inside a double tap.
	     */
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) 
	    {
	    	if ( tapListener != null )
	    		tapListener.onSingleTap();
	        return false; 
	    }
	}	
}
