/*
 * Loads every saved annotation through AnnotationManager, keeps those of the type in its
 * arguments, sorts them and shows two lines for each. The annotations list and the shown lines
 * share indexes, so selection and sharing work on the order of the last refresh. A selection is
 * reported to the activity, which is cast to Listener for notes and to HistoryFragment.Listener
 * otherwise.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import core.app.lib.engine.scripture.annotation.Annotation;
import core.app.lib.engine.scripture.annotation.AnnotationSortOrder;
import core.app.lib.engine.scripture.annotation.AnnotationType;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Reference;
import org.renvaren.app.android.scripture.AnnotationManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The bookmarks, notes or highlights, each with its reference and text (a note's own text); a
 * note opens in the note editor, a bookmark or highlight opens its verse.
 */
public class AnnotationListFragment extends ItemListFragment
{
	public interface Listener
	{
		void editNote(Annotation annotation);

		void onNoteSelected(Annotation annotation);
	}

	private final List<Annotation> annotations = new ArrayList<>();
	/**
	 * Reference order until sort is called; the choice is kept only in this instance.
	 */
	private AnnotationSortOrder sortOrder = AnnotationSortOrder.REFERENCE;

	public static AnnotationListFragment newInstance(AnnotationType type)
	{
		AnnotationListFragment fragment = new AnnotationListFragment();
		Bundle args = new Bundle();
		args.putString("type", type.name());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView listView = createListView();
		refresh();
		return listView;
	}

	/**
	 * Lists the saved annotations of this list's type again, in the chosen order.
	 */
	public void refresh()
	{
		// The type is stored by name in the arguments, so valueOf restores it after the fragment
		// is recreated.
		AnnotationType type = AnnotationType.valueOf(requireArguments().getString("type"));
		annotations.clear();
		for (Annotation annotation : new AnnotationManager(requireContext(), getLibrary()).loadAllAnnotations()
				.getAnnotations()) {
			if (annotation.getType() == type) {
				annotations.add(annotation);
			}
		}
		// Date order is newest first. Reference order compares collection IDs as text, then the
		// book's place in its collection, then chapter and verse as numbers, so John 3:16 comes
		// before John 10:1.
		annotations.sort(sortOrder == AnnotationSortOrder.DATE
				? Comparator.comparingLong(Annotation::getTime).reversed()
				: Comparator.comparing((Annotation a) -> a.getReference().getCollectionId())
						.thenComparingInt(this::getBookIndex)
						.thenComparingInt(a -> a.getReference().getChapterNumber())
						.thenComparingInt(a -> a.getReference().getVerseNumber()));
		List<String> lines = new ArrayList<>();
		for (Annotation annotation : annotations) {
			lines.add(getReferenceTitle(annotation.getReference()) + "\n"
					+ (type == AnnotationType.NOTE ? annotation.getText() : annotation.getVerseText()));
		}
		setItems(lines);
	}

	private int getBookIndex(Annotation annotation)
	{
		BookCollection collection = getLibrary().getCollectionById(annotation.getReference().getCollectionId());
		// Books are ordered by their position in the collection's list, not by their IDs.
		return collection.getBooks().indexOf(collection.getBook(annotation.getReference().getBookId()));
	}

	@Override
	protected void onItemSelected(int position)
	{
		Annotation annotation = annotations.get(position);
		if (annotation.getType() == AnnotationType.NOTE) {
			((Listener) getActivity()).onNoteSelected(annotation);
		} else {
			// The reference's collection is looked up by its ID for the history listener.
			Reference ref = annotation.getReference();
			((HistoryFragment.Listener) getActivity()).onReferenceSelected(
					getLibrary().getCollectionById(ref.getCollectionId()), ref);
		}
	}

	/**
	 * Sends the listed references, each with its verse text and note.
	 */
	public void share()
	{
		StringBuilder text = new StringBuilder();
		for (Annotation annotation : annotations) {
			text.append(getReferenceTitle(annotation.getReference())).append('\n').append(annotation.getVerseText())
					.append('\n');
			// An annotation with empty text gets no note line; each entry ends in a blank line,
			// and the final trim drops the last one.
			if (!annotation.getText().isEmpty()) {
				text.append(annotation.getText()).append('\n');
			}
			text.append('\n');
		}
		sendText(text.toString().trim());
	}

	public void sort(AnnotationSortOrder order)
	{
		// The order is set before refresh, so the list is rebuilt in the new order.
		sortOrder = order;
		refresh();
	}
}
