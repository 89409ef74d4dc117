/*
 * Applies styles from the library's configuration to text views. getTypeface reads the
 * "font-family" property of a style key and falls back to the default typeface when it is empty.
 * applyFont uses it and skips a null view. applyTextFont takes a ready typeface and also reads the
 * style's "color". applySelector uses a SelectorStyle's own color and size. Every color goes
 * through UiUtils.parseColor with white as the fallback.
 */
package core.app.android.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

import core.app.lib.android.base.util.UiUtils;
import core.app.lib.engine.common.config.selectors.SelectorStyle;
import core.app.lib.engine.scripture.model.Library;

/**
 * Applies the configured fonts and selector styles to the app's own views.
 */
public class FontManager
{
	/**
	 * The configured font family of a style key ("font-family" of that style), else the default.
	 */
	public Typeface getTypeface(Context context, Library library, String fontKey)
	{
		String family = library.getConfig().getStyleProperty(fontKey, "font-family");
		// The family is created at normal weight, so a bold or italic style of the same family is
		// not picked here.
		return family.isEmpty() ? Typeface.DEFAULT : Typeface.create(family, Typeface.NORMAL);
	}

	public void applyFont(Library library, TextView view, String fontKey, Context context)
	{
		if (view != null) {
			view.setTypeface(getTypeface(context, library, fontKey));
		}
	}

	public void applyTextFont(Library library, TextView view, String fontKey, Typeface typeface)
	{
		// Unlike applyFont, a null view is not checked here.
		view.setTypeface(typeface);
		String color = library.getConfig().getStyleProperty(fontKey, "color");
		view.setTextColor(UiUtils.parseColor(color, Color.WHITE));
	}

	public void applySelector(Library library, TextView view, SelectorStyle style, Context context)
	{
		view.setTextColor(UiUtils.parseColor(style.getColor(), Color.WHITE));
		// The size is read as scaled pixels, so it follows the user's font-size setting.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, style.getTextSize());
	}
}
