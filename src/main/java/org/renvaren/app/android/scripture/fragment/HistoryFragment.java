/*
 * Lists the history entries, newest first, each as a readable reference above its date and time,
 * and opens the tapped entry through the activity's Listener. refresh copies the entries into its
 * own list, sorts them and hands the matching lines to the list. onItemSelected relies on that
 * list staying in the same order as the lines, so a row's position finds its entry.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Reference;
import lib.app.core.shared.scripture.history.HistoryEntry;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The places visited, newest first, each with its time; a tap opens the place.
 */
public class HistoryFragment extends ItemListFragment
{
	public interface Listener
	{
		void onReferenceSelected(BookCollection coll, Reference ref);
	}

	/**
	 * Kept parallel to the shown lines: index i here is row i in the list.
	 */
	private final List<HistoryEntry> entries = new ArrayList<>();

	public static HistoryFragment newInstance()
	{
		return new HistoryFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView listView = createListView();
		refresh();
		return listView;
	}

	/**
	 * Lists the history again, as after it was cleared.
	 */
	public void refresh()
	{
		entries.clear();
		entries.addAll(getScriptureManager().getHistoryState().getEntries());
		// Sorted by time, largest first, so an entry at time 2000 comes before one at 1000.
		entries.sort(Comparator.comparingLong(HistoryEntry::getTime).reversed());
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		List<String> lines = new ArrayList<>();
		for (HistoryEntry entry : entries) {
			lines.add(describe(entry.getReference()) + "\n" + format.format(new Date(entry.getTime())));
		}
		setItems(lines);
	}

	@Override
	protected void onItemSelected(int position)
	{
		Reference ref = entries.get(position).getReference();
		((Listener) getActivity()).onReferenceSelected(getLibrary().getCollectionById(ref.getCollectionId()), ref);
	}

	/**
	 * The reference with the book's name when its collection has it, as "John 3:16".
	 */
	private String describe(Reference ref)
	{
		BookCollection collection = getLibrary().getCollectionById(ref.getCollectionId());
		Book book = collection != null ? collection.getBook(ref.getBookId()) : null;
		// Falls back to the raw book id when either the collection or the book is not found.
		String name = (book != null) ? book.getName() : ref.getBookId();
		// The verse part is added only when the reference has verses: chapter 3 with verses "16"
		// gives "name 3:16", and with none just "name 3".
		return name + " " + ref.getChapterNumber() + (ref.getVerses().isEmpty() ? "" : ":" + ref.getVerses());
	}
}
