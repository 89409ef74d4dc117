/*
 * Draws a horizontal seek bar by hand, with progress from 0 to 100. A touch listener turns each
 * down or move into a progress value, repaints, and tells the listener. onDraw paints the track,
 * the filled part and a round thumb, mirrored for right-to-left layouts. progressFromX and drawBar
 * use the same 11dp inset on each side, so a touched point and the thumb drawn for it line up.
 */
package org.renvaren.app.android.common.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import appcore.lib.common.android.ui.util.DimenUtils;

public class SeekBarView extends View
{

    private OnSeekListener changeListener;
    private int barColor;
    /**
     * Expected from 0 to 100; touches always give that range, but setProgress stores its argument
     * as it is.
     */
    private int progress;
    private int progressColor;
    private boolean dragging = false;

    public SeekBarView(Context context)
    {
        super(context);
        barColor = Color.LTGRAY;
        progressColor = Color.GRAY;
        this.addOnLayoutChangeListener(new OnLayoutChangeListener()
		{            
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
            }

        });
        
        this.setOnTouchListener(new OnTouchListener()
		{		
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean consumed = false;
				
				// Any other action, such as up or cancel, ends the drag and hides the halo without
				// changing progress.
				switch ( event.getAction() )
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						consumed = true;
						dragging = true;
						progress = progressFromX((int) event.getX());
						invalidate();
						// The listener is told on every move event, even when the value stays the
						// same.
						if ( changeListener != null )
							changeListener.onProgressChanged(SeekBarView.this, progress);
						break;
					default:
						dragging = false;
						invalidate();
						break;
				}				
				return consumed;
			}
		});
    }

    
    private int dpToPx(int dps)
    {
    	return DimenUtils.toPx(getContext(), dps);
    }
    
    
    private void drawBar(Canvas canvas)
    {
    	int canvasWidth = getWidth();
    	if ( canvasWidth > 0 )
    	{
	        // The track's height between the paddings; the 3dp bar is centred inside it.
	        final int barHeight = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
	        final int px3 = dpToPx(3);
	        final int px11 = dpToPx(11);
	
	        Paint p = new Paint();
	        p.setStyle(Paint.Style.FILL);
	        
	        //background bar
	        p.setColor(getBarColor());
	        int startWidth = getPaddingLeft() + px11;
	        int endWidth = getWidth() - px11 - getPaddingRight();
	        int startHeight = getPaddingTop() + ((barHeight - px3) / 2); 
	        int endHeight = startHeight + px3;
	        Rect border = new Rect(startWidth, 
	        					   startHeight, 
	        					   endWidth, 
	        					   endHeight);
	        canvas.drawRect(border, p);
	
	        
	        //progress bar
	        int maxWidth = canvasWidth - px11 * 2;
	        maxWidth -= getPaddingLeft() + getPaddingRight();
	        // For example, with width 300px, no padding and 11dp = 33px, maxWidth is 234, so
	        // progress 50 gives 117 and the thumb sits at x = 150.
	        int progressWidth = maxWidth * getProgress() / 100;
	        Rect progressRect;
	        
	        int seekBarX;
	        boolean isRtl = isRtl();
	
	        // In right-to-left layouts the fill grows from the right end of the track toward the
	        // left.
	        if (isRtl) 
	        {
	            seekBarX = endWidth - progressWidth;
	            progressRect = new Rect(seekBarX, 
	            					startHeight, 
	            					endWidth, 
	            					endHeight);
	        } 
	        else 
	        {
	            seekBarX = startWidth + progressWidth;
	            progressRect = new Rect(startWidth, startHeight, seekBarX, endHeight);
	        }
	
	        p.setColor(getProgressColor());
	        canvas.drawRect(progressRect, p);
	
	        float seekBarY = getPaddingTop() + (barHeight / 2.0f);
	        
	        // A see-through 11dp halo shows behind the 7dp thumb only while a finger is down.
	        if (dragging) 
	        {
	            p.setColor(Color.GRAY);
	            p.setAlpha(100);
	            canvas.drawCircle(seekBarX, seekBarY, dpToPx(11), p);
	        }
	
	        p.setColor(getProgressColor());
	        p.setAlpha(255);
	        canvas.drawCircle(seekBarX, seekBarY, dpToPx(7), p);
    	}
    }

    
    private int progressFromX(int x)
    {
        final int px11 = dpToPx(11);
        // Reverses the drawing maths: x = 150 in the same 300px view gives (150-33)*100/234 = 50;
        // points off the track clamp to 0 or 100 before mirroring for right-to-left.
        int progress = ((x - getPaddingLeft() - px11) * 100) / (getWidth() - getPaddingLeft() - getPaddingRight() - 2 * px11);
        boolean isRtl = isRtl();
        progress = Math.max(0, Math.min(progress, 100));
        progress = isRtl ? 100 - progress : progress;
        return progress;
    }

    
    private boolean isRtl() 
    {
        // Layout direction exists from API 17; older devices are always treated as left-to-right.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
        	return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        else 
        	return false;
    }

    public int getBarColor()
    {
        return barColor;
    }

    public int getProgress()
    {
        return progress;
    }

    public int getProgressColor()
    {
        return progressColor;
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
    	drawBar(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        // The height is fixed at 24dp plus vertical padding, whatever the height spec says; the
        // width keeps what super measured.
        int neededHeight = dpToPx(24) + 
        				   getPaddingTop() + 
        				   getPaddingBottom();
        setMeasuredDimension(getMeasuredWidth(), neededHeight);
    }

    public void setBarColor(int color)
    {
        barColor = color;
    }

    public void setOnSeekBarChangeListener(OnSeekListener listener)
    {
        this.changeListener = listener;
    }

    public void setProgress(int progress)
    {
        this.progress = progress;
        // Repaints but does not tell the listener.
        invalidate();
    }

    public void setProgressColor(int color)
    {
        progressColor = color;
    }

    
    public interface OnSeekListener
    {
        void onProgressChanged(SeekBarView seekBarView, int progress);
    }
}
