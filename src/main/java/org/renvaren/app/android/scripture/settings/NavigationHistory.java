package org.renvaren.app.android.scripture.settings;

import android.content.Context;

import core.app.android.common.AppStorage;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Library;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapters prepared for the reader in this session, in the order they were prepared, as
 * "BOOK.chapter".
 */
public class NavigationHistory
{
	private final List<String> chapters = new ArrayList<>();

	/**
	 * The arguments are taken but none is kept. The list starts empty and lasts only as long as
	 * this object.
	 */
	public NavigationHistory(Context context, Library project, AppStorage storage)
	{
	}

	public void addChapter(Book book, Chapter chapter)
	{
		// Repeats are not checked. Preparing John 3 twice stores "JHN.3" twice.
		chapters.add(book.getId() + "." + chapter.getNumber());
	}
}
