/*
 * Lists the downloaded files by file name only, read from the app services' downloads each time
 * the view is built; taps do nothing, as onItemSelected is empty.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import core.app.android.common.AppServices;
import core.app.lib.engine.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The files downloaded, by name.
 */
public class DownloadsFragment extends ItemListFragment
{
	public static DownloadsFragment newInstance()
	{
		return new DownloadsFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView listView = createListView();
		List<String> names = new ArrayList<>();
		// Each value is turned to text and cut to its file name, so the rows follow the order in
		// which values() iterates.
		for (Object file : new AppServices(requireContext()).getDownloads().values()) {
			names.add(StringUtils.getFileName(file.toString()));
		}
		setItems(names);
		return listView;
	}

	@Override
	protected void onItemSelected(int position)
	{
	}
}
