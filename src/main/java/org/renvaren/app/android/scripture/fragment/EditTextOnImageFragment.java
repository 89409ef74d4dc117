package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;

/**
 * Edits the title and text put on an image (J13; the editor comes with that job).
 */
public class EditTextOnImageFragment extends BaseFragment
{
	public static EditTextOnImageFragment newInstance(String title, String text)
	{
		EditTextOnImageFragment fragment = new EditTextOnImageFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("text", text);
		fragment.setArguments(args);
		return fragment;
	}

	public String getTitle()
	{
		return requireArguments().getString("title");
	}

	public String getText()
	{
		return requireArguments().getString("text");
	}
}
