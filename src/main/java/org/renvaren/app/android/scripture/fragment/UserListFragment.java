/*
 * Keeps user names as one newline-joined preference string and shows them as a list. addUser reads
 * the list with getUsers, appends the name, even one already there, and writes the whole string
 * back.
 */
package org.renvaren.app.android.scripture.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The users added, in the order they were added. They are kept in the app's preferences, one
 * name a line.
 */
public class UserListFragment extends ItemListFragment
{
	private static final String USERS_KEY = "users";

	public static List<String> getUsers(SharedPreferences preferences)
	{
		String text = preferences.getString(USERS_KEY, "");
		// An empty string means no users, because splitting it would give one empty name. The
		// result is an ArrayList so addUser can append to it.
		return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split("\n")));
	}

	public static void addUser(SharedPreferences preferences, String name)
	{
		List<String> users = getUsers(preferences);
		users.add(name);
		preferences.edit().putString(USERS_KEY, TextUtils.join("\n", users)).apply();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ListView listView = createListView();
		setItems(getUsers(getScriptureApplication().getAppPreferences()));
		return listView;
	}

	@Override
	protected void onItemSelected(int position)
	{
	}
}
