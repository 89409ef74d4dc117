package org.renvaren.app.android.scripture.fragment;

import core.app.lib.engine.scripture.annotation.Annotation;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.text.TextSelection;

/**
 * Writes or edits a note (J7; the editor comes with that job).
 */
public class NoteFragment extends BaseFragment
{
	public static NoteFragment newInstance(Annotation annotation)
	{
		return new NoteFragment();
	}

	public static NoteFragment newNote(BookCollection collection, Book book, Chapter chapter, TextSelection selection)
	{
		return new NoteFragment();
	}

	public void save()
	{
	}

	public void delete()
	{
	}
}
