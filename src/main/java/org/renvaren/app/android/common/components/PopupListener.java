package org.renvaren.app.android.common.components;

/**
 * What the text appearance and save popups report.
 */
public interface PopupListener
{
	/**
	 * onFontSizeChanged carries no size; onFontSizeSelected carries the size chosen.
	 */
	void onFontSizeChanged();

	void onFontSizeSelected(int size);

	void onColorThemeSelected(String theme);

	void onSaveOptionSelected(int saveOption);
}
