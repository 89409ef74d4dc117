package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;

import core.app.lib.engine.scripture.contents.ContentsItem;
import core.app.lib.engine.scripture.contents.ContentsPage;

/**
 * A contents (home) page of a collection (J3; the page itself comes with that job).
 */
public class ContentsFragment extends BaseFragment
{
	public interface Listener
	{
		void onContentsShown();

		void onContentsItemSelected(ContentsItem item);
	}

	public static ContentsFragment newInstance(String collectionId)
	{
		ContentsFragment fragment = new ContentsFragment();
		Bundle args = new Bundle();
		args.putString("collection-id", collectionId);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The page shown; null until the contents pages are shown.
	 */
	public ContentsPage getPage()
	{
		return null;
	}

	public void goBack()
	{
	}

	public void onSettingsChanged()
	{
	}

	public void updateFontSize()
	{
	}
}
