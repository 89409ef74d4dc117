/*
 * Builds Android colour filters from brightness, contrast, saturation and hue settings. Each apply
 * or add method clamps its input and returns without touching the matrix when the clamped value is
 * zero. Otherwise it postConcats one matrix onto the caller's matrix, so every later step acts on
 * the output of the earlier ones.
 */
package org.renvaren.app.android.common.components;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorFilters 
{
	/**
	 * Indexed directly by a clamped contrast from 0 to 100, so it needs all 101 entries; entry 50
	 * is 1.00 and entry 100 is 10.00.
	 */
	private static double[] curveTable = {
			0.00, 0.01, 0.02, 0.04, 0.05, 0.06, 0.07, 0.08, 0.10, 0.11,
			0.12, 0.14, 0.15, 0.16, 0.17, 0.18, 0.20, 0.21, 0.22, 0.24,
			0.25, 0.27, 0.28, 0.30, 0.32, 0.34, 0.36, 0.38, 0.40, 0.42,
			0.44, 0.46, 0.48, 0.50, 0.53, 0.56, 0.59, 0.62, 0.65, 0.68,
			0.71, 0.74, 0.77, 0.80, 0.83, 0.86, 0.89, 0.92, 0.95, 0.98,
			1.00, 1.06, 1.12, 1.18, 1.24, 1.30, 1.36, 1.42, 1.48, 1.54,
			1.60, 1.66, 1.72, 1.78, 1.84, 1.90, 1.96, 2.00, 2.12, 2.25,
			2.37, 2.50, 2.62, 2.75, 2.87, 3.00, 3.20, 3.40, 3.60, 3.80,
			4.00, 4.30, 4.70, 4.90, 5.00, 5.50, 6.00, 6.50, 6.80, 7.00,
			7.30, 7.50, 7.80, 8.00, 8.40, 8.70, 9.00, 9.40, 9.60, 9.80,
			10.00
	};
      
	public static void addBrightness(ColorMatrix cMatrix, float value)
	{
		value = clamp(value, 100);

		if (value != 0)
		{
			// The offset is added to red, green and blue while alpha is kept; for value 40 a
			// channel of 100 becomes 140, and the filter caps results at 255.
			float[] mat =  { 1, 0, 0, 0, value,
								0, 1, 0, 0, value, 
								0, 0, 1, 0, value, 
								0, 0, 0, 1, 0, 
								0, 0, 0, 0, 1 };
			// add in the new colorMatrix
			cMatrix.postConcat(new ColorMatrix(mat));
		}      
	}
 
	
	public static ColorFilter createFilter(int brightness, int contrast, int saturation, int hue)
	{
		// Order matters because postConcat applies each new matrix after the earlier ones: hue
		// first, then contrast, then brightness, then saturation.
		ColorMatrix cMatrix = new ColorMatrix();
		applyHue(cMatrix, hue);
		applyContrast(cMatrix, contrast);
		addBrightness(cMatrix, brightness);
		applySaturation(cMatrix, saturation);
		return new ColorMatrixColorFilter(cMatrix);
	}

	
	public static void applyContrast(ColorMatrix cMatrix, int value)
	{
		value = (int) clamp(value, 100);
		if (value == 0) 
		{
			return;
		}

		float x;
		if (value < 0)
		{
			// Negative contrast lowers the slope linearly: -50 gives x = 63.5, so scale 0.5 and
			// offset 31.75, while -100 flattens every channel to 63.5.
			x = 127 + ((float) value / 100) * 127;
		}
		else
		{
			x = value % 1;
			if (x == 0) 
			{
			    x = (float) curveTable[value];
			}
			else
			{
				// interpolate between neighbouring curve values
				x = ((float) curveTable[(value<<0)]) * (1 - x) + ((float) curveTable[(value<<0) + 1]) * x;
			}
			// For value 50 the curve gives 1.00, so x = 254, the scale x/127 is 2 and the offset
			// 0.5*(127-254) is -63.5.
			x = x * 127 + 127;
		}
		float[] mat = 
		{
	    	x / 127, 0, 0, 0, 0.5f*(127 - x),
	        0, x / 127, 0, 0, 0.5f*(127 - x),
	        0, 0, x / 127, 0, 0.5f*(127 - x),
	        0, 0, 0, 1.0f, 0,
	        0, 0, 0, 0, 1.0f
	    };
		
		cMatrix.postConcat(new ColorMatrix(mat));
	}

	
	public static void applyHue (ColorMatrix cMatrix, float value)
	{
		value = clamp(value, 180);
		// Degrees from -180 to 180 become radians, so 90 gives π/2.
		float angle = (value / 180)* (float) Math.PI;
		
		if (angle == 0)
		{
			return;
		}

		float sinVal = (float) Math.sin(angle);
		float cosVal = (float) Math.cos(angle);
		float lumR = 0.213f, lumG = 0.715f, lumB = 0.072f;

		float[] mat = new float[] 
		{
	        lumR + cosVal * (1 - lumR) + sinVal * (-lumR),lumG + cosVal * (-lumG) + sinVal * (-lumG),lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 
	          	 0, 0, lumR + cosVal	* (-lumR) + sinVal * (0.143f), lumG + cosVal   * (1 - lumG)+ sinVal * (0.140f),lumB + cosVal* (-lumB)+ sinVal * (-0.283f),
	          	 0, 0, lumR + cosVal	* (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal* (-lumG)+ sinVal * (lumG), lumB + cosVal* (1 - lumB)+ sinVal * (lumB),
	          	 0, 0, 0, 0, 0, 1, 0,
	          	 0, 0, 0, 0, 1
	    };
		cMatrix.postConcat(new ColorMatrix(mat));
	}

	public static void applySaturation(ColorMatrix cMatrix, float value)
	{
		float x;
		value = clamp(value, 100);
		if (value == 0)
		{
			return;
		}
		if (value > 0)
		{
			// Positive input is tripled, so +100 gives x = 4 after the next step, while -100 gives
			// x = 0.
			x = value * 3;
		}
		else
		{
			x = value;
		}

		// With x = 0, inv is 1 and all three rows become the same weighted sum, which gives grey;
		// x = 1 gives the identity.
		x = 1 + (x / 100);
		float inv = 1 - x;
		float lumR = 0.3086f * inv;
		float lumG = 0.6094f * inv;
		float lumB = 0.082f * inv;
		float[] mat = 
		{
	        lumR + x, lumG, lumB, 0, 0, 
	        lumR, lumG + x, lumB, 0, 0, 
	        lumR, lumG, lumB + x, 0, 0, 
	        0, 0, 0, 1, 0, 
	        0, 0, 0, 0, 1 
	    };
		cMatrix.postConcat(new ColorMatrix(mat));
	}

	protected static float clamp(float value, float range) 
	{
	    return Math.min(range, Math.max(-range, value));
	}
}
