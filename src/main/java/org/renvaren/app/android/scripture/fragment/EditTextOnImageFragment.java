/*
 * Shows two editable fields, the first filled with the title and the second with the text given to
 * newInstance. The caller reads the edits back through getTitle and getText, which need
 * onCreateView to have run, because the fields are made there.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Edits the title and text put on an image, in a field each.
 */
public class EditTextOnImageFragment extends BaseFragment
{
	private EditText titleField;
	private EditText textField;

	public static EditTextOnImageFragment newInstance(String title, String text)
	{
		EditTextOnImageFragment fragment = new EditTextOnImageFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("text", text);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout layout = new LinearLayout(requireContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		titleField = new EditText(requireContext());
		titleField.setText(requireArguments().getString("title"));
		textField = new EditText(requireContext());
		textField.setText(requireArguments().getString("text"));
		layout.addView(titleField);
		layout.addView(textField);
		return layout;
	}

	public String getTitle()
	{
		// Returns what the field holds now, so it includes any edits rather than the argument it
		// started with.
		return titleField.getText().toString();
	}

	public String getText()
	{
		return textField.getText().toString();
	}
}
