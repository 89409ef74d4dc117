/*
 * Callbacks that report verse and heading positions as id, verse-number and place strings, mark a
 * batch complete, and pass on logs, messages, selected text, scroll targets and toasts.
 */
package org.renvaren.app.android.scripture.view;

import android.content.Context;

/**
 * What a chapter page's script reports to the reader.
 */
public interface ReaderCallbacks
{
	void addSectionHeadingPosition(String id, String snum, String place);

	void addVersePosition(String id, String snum, String place);

	void finishedUpdatingVersePositions();

	void log(String msg);

	void receiveMessage(String message);

	void retrievedSelectedText(String text, int menuOption);

	void scrollToYPos(String snum, String place);

	void showToast(Context context, String message);
}
