/*
 * Fits an image to the view, centred, and lets a pinch enlarge it up to four times that fit.
 * Pinches change the zoom factor, and updateZoom rebuilds the image matrix from it and the view
 * size, also on each resize.
 */
package imagezoom.widget.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that fits its image to the view and zooms it with a pinch, from 1 to 4 times.
 */
public class ZoomImageView extends ImageView
{
	private static final float MAX_ZOOM = 4.0f;
	private final Matrix zoomMatrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float zoom = 1.0f;

	public ZoomImageView(Context context)
	{
		super(context);
		// The image matrix only takes effect with the MATRIX scale type.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// The gesture factor multiplies in and is clamped to 1..4: zoom 3 with a factor of
				// 1.5 gives 4.5, kept at 4.
				zoom = Math.max(1.0f, Math.min(zoom * detector.getScaleFactor(), MAX_ZOOM));
				updateZoom();
				return true;
			}
		});
	}

	public void resetZoom()
	{
		zoom = 1.0f;
		updateZoom();
	}

	public void updateZoom()
	{
		Drawable drawable = getDrawable();
		// With no image, or one without a size, the matrix is left as it is.
		if ( drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 )
			return;
		// Example: a 200x100 image in a 400x400 view fits at min(2, 4) = 2; at zoom 1 it is drawn
		// 400x200 and shifted by (0, 100) to centre it.
		float fit = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
		float scale = fit * zoom;
		zoomMatrix.setScale(scale, scale);
		zoomMatrix.postTranslate((getWidth() - drawable.getIntrinsicWidth() * scale) / 2, (getHeight() - drawable.getIntrinsicHeight() * scale) / 2);
		setImageMatrix(zoomMatrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		updateZoom();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return scaleDetector.onTouchEvent(event);
	}
}
