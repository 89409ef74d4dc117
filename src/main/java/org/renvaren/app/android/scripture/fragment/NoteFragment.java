/*
 * Shows a verse's reference title and text above an editable note, and saves or deletes that note
 * through an AnnotationManager. Both factories put the reference as text, the verse text, the note
 * text and a time into the arguments, and a time of 0 marks a note not yet saved. getNote rebuilds
 * the annotation from those arguments plus the field's current text, so save and delete must run
 * after onCreateView has made the field.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import core.app.lib.engine.scripture.annotation.Annotation;
import core.app.lib.engine.scripture.annotation.AnnotationType;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Reference;
import core.app.lib.engine.scripture.text.TextSelection;
import core.app.lib.scripture.annotation.AnnotationChange;
import core.app.lib.scripture.annotation.AnnotationSet;
import org.renvaren.app.android.scripture.AnnotationManager;

/**
 * Writes a new note on a verse or edits a saved one: the verse with its reference, and the note's
 * text to edit.
 */
public class NoteFragment extends BaseFragment
{
	private EditText noteText;

	public static NoteFragment newInstance(Annotation annotation)
	{
		return create(annotation.getReference(), annotation.getVerseText(), annotation.getText(), annotation.getTime());
	}

	public static NoteFragment newNote(BookCollection collection, Book book, Chapter chapter, TextSelection selection)
	{
		// The reference is built from the given collection, book and chapter, and only the verses
		// are taken from the selection.
		Reference ref = new Reference(collection.getId(), book.getId(), chapter.getNumber(),
				selection.getReference().getVerses());
		// An empty note with time 0 marks it as new.
		return create(ref, selection.getText(), "", 0);
	}

	/**
	 * A time of 0 makes a new note, timed when it is saved.
	 */
	private static NoteFragment create(Reference ref, String verseText, String text, long time)
	{
		NoteFragment fragment = new NoteFragment();
		Bundle args = new Bundle();
		// Stored as text and parsed back with the Reference string constructor, both in
		// onCreateView and in getNote.
		args.putString("reference", ref.toString());
		args.putString("verse", verseText);
		args.putString("text", text);
		args.putLong("time", time);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle args = requireArguments();
		LinearLayout layout = new LinearLayout(requireContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView verse = new TextView(requireContext());
		verse.setText(getReferenceTitle(new Reference(args.getString("reference"))) + "\n" + args.getString("verse"));
		layout.addView(verse);
		noteText = new EditText(requireContext());
		noteText.setText(args.getString("text"));
		layout.addView(noteText);
		return layout;
	}

	/**
	 * The note as shown now.
	 */
	private Annotation getNote()
	{
		Bundle args = requireArguments();
		long time = args.getLong("time");
		Annotation note = new Annotation(AnnotationType.NOTE, new Reference(args.getString("reference")),
				time != 0 ? time : System.currentTimeMillis());
		note.setVerseText(args.getString("verse"));
		note.setText(noteText.getText().toString());
		return note;
	}

	public void save()
	{
		// A time of 0 means this note was never saved, so it is added; otherwise the saved note is
		// updated.
		boolean isNew = requireArguments().getLong("time") == 0;
		apply(isNew ? AnnotationSet.Action.ADD : AnnotationSet.Action.UPDATE);
	}

	public void delete()
	{
		// The annotation for a delete is built the same way as for a save, including the field's
		// current text.
		apply(AnnotationSet.Action.DELETE);
	}

	private void apply(AnnotationSet.Action action)
	{
		new AnnotationManager(requireContext(), getLibrary()).applyAnnotationChange(new AnnotationChange(action, getNote()));
	}
}
