/*
 * Converts density-independent pixels to whole screen pixels using the display's metrics, rounding
 * to the nearest pixel.
 */
package appcore.lib.common.android.ui.util;

import android.content.Context;
import android.util.TypedValue;

public class DimenUtils
{
	public static int toPx(Context context, int dps)
	{
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, context.getResources().getDisplayMetrics()));
	}
}
