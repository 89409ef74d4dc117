/*
 * Lists the chapters of the book named by the "book-id" argument, one line per chapter with its
 * number and a title, and hands the chosen chapter's item to the activity. The songs list and the
 * shown lines are filled together, so a list position indexes both.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.ChapterItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The songs of a song book: one line a chapter, its number and title.
 */
public class SongListFragment extends ItemListFragment
{
	/**
	 * A backslash, "s", an optional digit, spaces, then the text up to a line end or backslash:
	 * "\s1 Amazing Grace" gives "Amazing Grace".
	 */
	private static final Pattern HEADING = Pattern.compile("\\\\s\\d?\\s+([^\\n\\\\]*)");

	private final List<ChapterItem> songs = new ArrayList<>();

	public static SongListFragment newInstance(String bookId)
	{
		SongListFragment fragment = new SongListFragment();
		Bundle args = new Bundle();
		args.putString("book-id", bookId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView listView = createListView();
		BookCollection collection = getLibrary().getCurrentCollection();
		Book book = collection.getBook(requireArguments().getString("book-id"));
		// The book is loaded first, so its chapters and their text can be read.
		getScriptureManager().ensureBookLoaded(collection, book);
		// Cleared because the view can be created again for the same fragment.
		songs.clear();
		List<String> lines = new ArrayList<>();
		for (Chapter chapter : book.getChapters()) {
			ChapterItem song = new ChapterItem(chapter.getNumber(), songTitle(chapter));
			songs.add(song);
			// Two spaces between number and title, as in "3  Amazing Grace"; with no title the
			// line is "3  ".
			lines.add(song.getChapterNumber() + "  " + song.getTitle());
		}
		setItems(lines);
		return listView;
	}

	@Override
	protected void onItemSelected(int position)
	{
		((ItemListFragment.Listener) getActivity()).onChapterItemSelected(songs.get(position));
	}

	/**
	 * The configured title, else the song's first heading, else "".
	 */
	private static String songTitle(Chapter chapter)
	{
		if (chapter.hasCustomTitle()) {
			return chapter.getCustomTitle();
		}
		Matcher matcher = HEADING.matcher(chapter.getText());
		return matcher.find() ? matcher.group(1).trim() : "";
	}
}
