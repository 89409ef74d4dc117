package org.renvaren.app.android.scripture.fragment;

import android.widget.ArrayAdapter;
import android.widget.ListView;

import core.app.lib.engine.scripture.model.ChapterItem;

import java.util.List;

/**
 * Base of the screens that show a list of lines (songs, search results, history): a list view
 * built in code whose taps go to onItemSelected.
 */
public abstract class ItemListFragment extends BaseFragment
{
	public interface Listener
	{
		void onChapterItemSelected(ChapterItem item);

		void onSearchResultSelected(int index);
	}

	private ArrayAdapter<String> adapter;

	/**
	 * Call this before setItems or addItem. Each call replaces the adapter, so only the newest
	 * list gets the items.
	 */
	protected ListView createListView()
	{
		adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
		ListView listView = new ListView(requireContext());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener((parent, view, position, id) -> onItemSelected(position));
		return listView;
	}

	protected void setItems(List<String> items)
	{
		// Replaces all the lines at once.
		adapter.clear();
		adapter.addAll(items);
	}

	protected void addItem(String item)
	{
		adapter.add(item);
	}

	protected abstract void onItemSelected(int position);
}
