/*
 * Searches the current collection's chapters for the typed text, ignoring case, and lists each
 * matching verse with its reference. search clears the library's results, then loads each book in
 * turn, splits every chapter into verses at the verse markers, and adds each match to the
 * library's results while reporting it to the activity. At the end it asks the activity to show
 * the results. The rows come from those same library results, through updateResults or addResult,
 * so a tapped row's position is passed on as the result's index.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import core.app.lib.engine.common.config.SearchInfo;
import core.app.lib.engine.scripture.model.Book;
import core.app.lib.engine.scripture.model.BookCollection;
import core.app.lib.engine.scripture.model.Chapter;
import core.app.lib.engine.scripture.model.Library;
import core.app.lib.engine.scripture.model.Reference;
import core.app.lib.engine.scripture.model.SearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches the verses of the current collection for a text, ignoring case. Each match is added to
 * the library's results and reported to the activity as it is found; a tap on a result opens it.
 * The search runs on the main thread.
 */
public class SearchFragment extends ItemListFragment
{
	/**
	 * Matches a verse marker: a backslash and v, whitespace, the verse number (captured), any run
	 * of non-space characters after it, and at most one space. In "\v 16 For God" it matches "\v
	 * 16 " and captures "16"; in "\v 3-4 And" it captures 3, and the "-4" is taken by the
	 * non-space run.
	 */
	private static final Pattern VERSE = Pattern.compile("\\\\v\\s+(\\d+)\\S*\\s?");

	private EditText searchBox;
	/**
	 * Checked only between books, so a stop takes effect before the next book is loaded.
	 */
	private boolean stopped = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout layout = new LinearLayout(requireContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row = new LinearLayout(requireContext());
		searchBox = new EditText(requireContext());
		searchBox.setSingleLine();
		row.addView(searchBox, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		Button button = new Button(requireContext());
		button.setText("Search");
		button.setOnClickListener(v -> search(searchBox.getText().toString()));
		row.addView(button);
		layout.addView(row);
		layout.addView(createListView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		updateResults();
		return layout;
	}

	public void addResult(SearchResult result)
	{
		addItem(describe(result));
	}

	public void stopSearch()
	{
		stopped = true;
	}

	/**
	 * Lists the library's results again.
	 */
	public void updateResults()
	{
		List<String> lines = new ArrayList<>();
		for (SearchResult result : getLibrary().getSearchResults()) {
			lines.add(describe(result));
		}
		setItems(lines);
	}

	public void onSettingsChanged()
	{
		updateResults();
	}

	@Override
	protected void onItemSelected(int position)
	{
		((ItemListFragment.Listener) getActivity()).onSearchResultSelected(position);
	}

	private void search(String text)
	{
		// The query is trimmed and lowercased with the root locale, the same way each verse is
		// lowercased, so "LOVE " finds "love".
		String query = text.trim().toLowerCase(Locale.ROOT);
		stopped = false;
		// Old results are cleared from both the library and the list before searching. An empty
		// query leaves both empty but still shows the results screen.
		getLibrary().getSearchResults().clear();
		getLibrary().setSearchInfo(new SearchInfo(text.trim()));
		setItems(new ArrayList<>());
		if (!query.isEmpty()) {
			BookCollection collection = getLibrary().getCurrentCollection();
			for (Book book : collection.getBooks()) {
				if (stopped) {
					break;
				}
				getScriptureManager().ensureBookLoaded(collection, book);
				for (Chapter chapter : book.getChapters()) {
					searchChapter(collection, book, chapter, query);
				}
			}
		}
		((BaseFragment.Listener) getActivity()).showSearchResults();
	}

	/**
	 * Splits the chapter into verses at its \v markers and reports each verse whose plain text
	 * holds the query.
	 */
	private void searchChapter(BookCollection collection, Book book, Chapter chapter, String query)
	{
		String text = chapter.getText();
		Matcher matcher = VERSE.matcher(text);
		List<Integer> starts = new ArrayList<>();
		List<String> numbers = new ArrayList<>();
		while (matcher.find()) {
			starts.add(matcher.start());
			numbers.add(matcher.group(1));
		}
		for (int i = 0; i < starts.size(); i++) {
			// A verse runs from its marker to the next marker, or to the end of the chapter for
			// the last one, so text before the first marker is never searched.
			int end = (i + 1 < starts.size()) ? starts.get(i + 1) : text.length();
			// The marker is cut off with replaceFirst before the plain text is taken, so the verse
			// number itself cannot match the query.
			String verse = Library.getPlainText(VERSE.matcher(text.substring(starts.get(i), end)).replaceFirst(""));
			if (verse.toLowerCase(Locale.ROOT).contains(query)) {
				Reference ref = new Reference(collection.getId(), book.getId(), chapter.getNumber(), numbers.get(i));
				SearchResult result = new SearchResult(ref, verse);
				getLibrary().getSearchResults().add(result);
				((BaseFragment.Listener) getActivity()).onSearchResultFound(result);
			}
		}
	}

	private String describe(SearchResult result)
	{
		Reference ref = result.getReference();
		// The book name is looked up in the current collection, falling back to the raw book id
		// when the book is not found there.
		Book book = getLibrary().getCurrentCollection().getBook(ref.getBookId());
		String name = (book != null) ? book.getName() : ref.getBookId();
		return name + " " + ref.getChapterNumber() + ":" + ref.getVerses() + "\n" + result.getText();
	}
}
