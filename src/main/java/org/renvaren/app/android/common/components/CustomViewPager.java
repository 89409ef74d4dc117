/*
 * Makes a ViewPager whose touch paging can be switched off and which reports size changes to one
 * optional listener. While swipeable is false, the touch, intercept and horizontal-scroll checks
 * all return false. The pager then neither pages nor takes touches away from its children.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager 
{

	public interface SizeChangedListener 
	{
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	
	}
	/**
	 * Checked before super in each touch method, so super never runs while paging is off.
	 */
	private boolean swipeable = true;
	
	private SizeChangedListener sizeChangedListener = null;
	
	public CustomViewPager(Context context)
	{
		super(context);
	}

	
	public CustomViewPager(Context context, AttributeSet attributeset)
	{
		super(context, attributeset);
	}

	@Override
	public boolean canScrollHorizontally(int direction)
	{
		return swipeable && super.canScrollHorizontally(direction);		
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent motionevent)
	{
		return swipeable && super.onInterceptTouchEvent(motionevent);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);		
	}
	
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) 
	{
		super.onSizeChanged(w, h, oldw, oldh);		
		// Runs after super has handled the new size; setting a null listener stops the calls.
		if ( sizeChangedListener != null )
			sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent motionevent)
	{
		return swipeable && super.onTouchEvent(motionevent);
	}

	public void setSizeChangedListener(SizeChangedListener listener)
	{
		sizeChangedListener = listener;
	}
	
	public void setSwipeable(boolean flag)
	{
		swipeable = flag;
	}


}
