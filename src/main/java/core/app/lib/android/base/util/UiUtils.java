package core.app.lib.android.base.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

/**
 * Small helpers for colours, icons and the screen.
 */
public final class UiUtils
{
	private UiUtils()
	{
	}

	public static Drawable createColorDrawable(String color, int defaultColor)
	{
		return new ColorDrawable(parseColor(color, defaultColor));
	}

	/**
	 * A colour such as "#FF0000" or "red"; the default when blank or not a colour.
	 */
	public static int parseColor(String color, int defaultColor)
	{
		// null, empty and whitespace-only all give the default.
		if (color == null || color.trim().isEmpty()) {
			return defaultColor;
		}
		try {
			// Color.parseColor throws IllegalArgumentException on an unknown name or format, which
			// is turned into the default.
			return Color.parseColor(color.trim());
		} catch (IllegalArgumentException e) {
			return defaultColor;
		}
	}

	/**
	 * The title with the icon drawn before it, as for a menu item.
	 */
	public static CharSequence createIconText(Drawable icon, String title)
	{
		// The first space is drawn as the icon, because the span covers 0..1. The second space
		// keeps the icon apart from the title.
		SpannableStringBuilder text = new SpannableStringBuilder("  " + title);
		// An ImageSpan needs bounds to draw; here the icon is drawn at its intrinsic size.
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		text.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}

	public static int getScreenWidth(Context context)
	{
		// Physical pixels, not dp.
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
