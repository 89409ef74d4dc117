/*
 * The hint and button label are kept in the arguments, so a recreated screen keeps them; the form
 * is built in code. Saving trims the name, ignores an empty one, adds it through
 * UserListFragment.addUser, logs an analytics event and goes back.
 */
package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.renvaren.app.lib.common.analytics.AnalyticsEventAddUser;

/**
 * A user's name is entered and saved to the list of users; the screen then closes.
 */
public class AddUserFragment extends BaseFragment
{
	public static AddUserFragment newInstance(String nameHint, String saveText)
	{
		AddUserFragment fragment = new AddUserFragment();
		Bundle args = new Bundle();
		args.putString("hint", nameHint);
		args.putString("save", saveText);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout form = new LinearLayout(requireContext());
		form.setOrientation(LinearLayout.VERTICAL);
		EditText name = new EditText(requireContext());
		name.setSingleLine(true);
		name.setHint(requireArguments().getString("hint"));
		Button save = new Button(requireContext());
		save.setText(requireArguments().getString("save"));
		// The field is read when the button is clicked, not when the view is built.
		save.setOnClickListener(v -> save(name.getText().toString().trim()));
		form.addView(name);
		form.addView(save);
		return form;
	}

	private void save(String name)
	{
		// A name of only spaces trims to empty, so nothing is saved and the screen stays open.
		if (!name.isEmpty()) {
			UserListFragment.addUser(getScriptureApplication().getAppPreferences(), name);
			getScriptureApplication().getAnalytics().notifyAddUser(new AnalyticsEventAddUser());
			requireActivity().onBackPressed();
		}
	}
}
