/*
 * Applies a ViewPager page transition chosen by a PageStyle. The pager calls transformPage with a
 * position where 0 is the centred page and -1 or 1 is one page width to either side. The chosen
 * helper then sets alpha, translation and scale from that position. Styles without a case leave
 * pages untouched.
 */
package org.renvaren.app.android.common.components;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import appcore.lib.common.model.layout.styles.PageStyle;

@SuppressLint("NewApi")
public class StyledPageTransformer implements ViewPager.PageTransformer 
{

	private PageStyle style;

	public StyledPageTransformer(PageStyle pageStyle)
	{
	    style = pageStyle;
	}

	
	private void applyDepth(View view, float position) 
	{
	    float alpha = 1;
	    float translationX = 0;
	    float scale = 1;
	 
	    if (position > 0 && position < 1) 
	    {
	    	scale = 0.75f + (0.25f  *  (1 - Math.abs(position)));
	    	// At position 0.5 the page moves back by half its width, with scale 0.875 and alpha
	    	// 0.5, so it grows in place behind the current page.
	    	translationX = -position * view.getWidth(); // Counteract the default slide transition
	    	alpha = 1 - position;
	    }   
	    view.setAlpha(alpha);
	    view.setTranslationX(translationX);
	    view.setScaleX(scale);
	    view.setScaleY(scale);
	}
	
	private void applyFade(View view, float position) 
	{
	    // Pages fully off screen are hidden; pages in between are held in place and faded by their
	    // distance.
	    if (position <= -1 || position >= 1)
	    {
	        view.setTranslationX(view.getWidth() * position);
	        view.setAlpha(0);
	    } 
	    else 
	    {
	        if (position == 0) 
	        {
	            view.setTranslationX(view.getWidth() * position);
	            view.setAlpha(1);
	        } 
	        else 
	        {
	            view.setTranslationX(view.getWidth() * -position);
	            view.setAlpha(1 - Math.abs(position));
	        }
	    }
	}
	
	private void applySlideOver(View view, float position) 
	{
	    float alpha = 1;
	    float translationX = 0;
	    float scale = 1;
	    if (position < 0 && position > -1)
	    {
	        // Only the page leaving to the left is held in place, shrinking toward 0.85 and fading
	        // to no less than 0.35; at -0.5, scale is 0.925 and alpha is 0.5.
	        scale = 0.85f + ((1 - 0.85f)  *  Math.abs((Math.abs((position)) - 1)));
	        alpha = Math.max(0.35f, 1 - Math.abs(position));
	        float offset = position * -view.getWidth();
	        if (offset > -view.getWidth()) 
	        {
	            translationX = offset;
	        }  
	    }   
	    view.setAlpha(alpha);
	    view.setTranslationX(translationX);
	    view.setScaleX(scale);
	    view.setScaleY(scale);
	}
 
	private void applyZoom(View view, float position) 
	{
	    float alpha = 1;
	    float translationX = 0;
	    float scale = 1;
	    if (position >= -1 && position <= 1 ) 
	    {
	    	// Scale stops at 0.85 once the distance reaches 0.15; at 0.1, scale is 0.9 and alpha
	    	// is about 0.67.
	    	scale = Math.max(0.85f, 1 - Math.abs(position));
	        float vMargin = (view.getHeight() * (1 - scale)) / 2;
	        float hMargin = (view.getWidth() * (1 - scale)) / 2;
	        if (position < 0) 
	        {
	            translationX = (hMargin - vMargin / 2);    
	        }
	        else 
	        {
	            translationX = (-hMargin + vMargin / 2);    
	        }
	        alpha = 0.5f + 0.5f * (((scale - 0.85f) / (1 - 0.85f)));
	    }   
	    view.setAlpha(alpha);
	    view.setTranslationX(translationX);
	    view.setScaleX(scale);
	    view.setScaleY(scale);

	}
	
	public void setStyle(PageStyle newStyle)
	{
		style = newStyle;
	}


	@Override
	public void transformPage(View view, float position) 
	{
		switch ( style )
		{
			case FADE:
				applyFade(view, position);
				break;
			case FLOW:
				// Only rotation is set here, so alpha, translation and scale keep their earlier
				// values; position 1 tilts the page by -30 degrees.
				view.setRotationY(position * -30.0f);
				break;
			case SLIDE_OVER:
				applySlideOver(view, position);
				break;
			case DEPTH:
				applyDepth(view, position);
				break;
			case ZOOM:
				applyZoom(view, position);
				break;
			default:
				break;
		}
	}


}
