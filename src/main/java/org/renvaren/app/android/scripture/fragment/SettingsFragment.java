/*
 * Builds a scrolling column of check boxes, radio groups and text fields in code, each added only
 * when isOffered finds its "settings-" feature on. Every add method uses the list layout, the
 * feature set and the preferences set at the start of onCreateView, so those must be in place
 * before any of them runs. Each control starts from a configured value and then writes every user
 * change straight into the scripture manager's preferences under its key.
 */
package org.renvaren.app.android.scripture.fragment;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import core.app.android.common.BaseActivity;
import core.app.lib.android.base.util.UiUtils;
import core.app.lib.engine.common.config.FeatureSet;
import core.app.lib.engine.scripture.model.BookCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The settings screen: one control for each setting whose "settings-" feature is on. Each change
 * is saved at once under the preference key the data manager reads; Back applies them.
 */
public class SettingsFragment extends BaseFragment
{
	/**
	 * The column every add method appends to, in the order of the calls in onCreateView.
	 */
	private LinearLayout list;
	private FeatureSet features;
	private SharedPreferences preferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		features = getLibrary().getConfig().getFeatures();
		preferences = getScriptureManager().getPreferences();
		ScrollView scroll = new ScrollView(requireContext());
		list = new LinearLayout(requireContext());
		list.setOrientation(LinearLayout.VERTICAL);
		// 16 density-independent pixels as whole pixels: at a density of 2.0 the padding is 32.
		int padding = Math.round(16 * getResources().getDisplayMetrics().density);
		list.setPadding(padding, padding, padding, padding);
		scroll.addView(list);
		// Collection ids are the choices for the verse-of-the-day collection, so the value stored
		// for it is an id.
		List<String> collections = new ArrayList<>();
		for (BookCollection collection : getLibrary().getBookCollections()) {
			collections.add(collection.getId());
		}
		addCheckBox("red-letters", "Settings_Red_Letters", features.getBoolean("show-red-letters"));
		addCheckBox("glossary-words", "Settings_Glossary_Links", features.getBoolean("show-glossary-words"));
		addCheckBox("verse-numbers", "Settings_Verse_Numbers", features.getBoolean("show-verse-numbers"));
		addChoice("verse-layout", "Settings_Verse_Layout", Arrays.asList("paragraph", "one-per-line"));
		// The border's starting state comes from the view settings, while the other check boxes
		// start from features.
		addCheckBox("show-border", "Settings_Show_Border", getLibrary().getConfig().getViewSettings().getBoolean("border-enabled"));
		addCheckBox("audio-highlight-phrase", "Settings_Audio_Highlight_Phrase", features.getBoolean("audio-highlight-phrase"));
		// The interval settings are looked up only when the audio speed setting is offered;
		// addChoice then checks the same feature again.
		if (features.getBoolean("settings-audio-speed")) {
			addChoice("audio-speed", "Settings_Audio_Speed", getLibrary().getIntervalSettings().get("audio-speed").getValues());
		}
		addCheckBox("verse-of-the-day", "Settings_Verse_Of_The_Day", features.getBoolean("verse-of-the-day"));
		addText("verse-of-the-day-time", "Settings_Verse_Of_The_Day_Time");
		addChoice("verse-of-the-day-book-collection", "Settings_Verse_Of_The_Day_Book_Collection", collections);
		addCheckBox("daily-reminder", "Settings_Daily_Reminder", features.getBoolean("daily-reminder"));
		addText("daily-reminder-time", "Settings_Daily_Reminder_Time");
		addChoice("book-selection", "Settings_Book_Selection", Arrays.asList("list", "none"));
		addCheckBox("verse-selection", "Settings_Verse_Selection", features.getBoolean("show-verse-selector"));
		return scroll;
	}

	/**
	 * Whether the setting is offered; its feature is "settings-" and the key, except for the
	 * glossary words.
	 */
	private boolean isOffered(String key)
	{
		// For example "verse-layout" is offered under "settings-verse-layout", while
		// "glossary-words" uses "settings-glossary-links".
		return features.getBoolean("settings-" + (key.equals("glossary-words") ? "glossary-links" : key));
	}

	private void addCheckBox(String key, String titleKey, boolean value)
	{
		if (isOffered(key)) {
			CheckBox box = label(new CheckBox(requireContext()), titleKey);
			box.setTag(key);
			// Checked before the listener is attached, so the starting value is not written to the
			// preferences.
			box.setChecked(value);
			box.setOnCheckedChangeListener((view, checked) -> preferences.edit().putBoolean(key, checked).apply());
			list.addView(box);
		}
	}

	/**
	 * The values as radio buttons under the title; the value in use is checked. The audio speed
	 * is the feature's number, the rest the features of the same name.
	 */
	private void addChoice(String key, String titleKey, List<String> values)
	{
		if (!isOffered(key)) {
			return;
		}
		list.addView(label(new TextView(requireContext()), titleKey));
		// Audio speed is a number compared as text: a setting of 1.5f gives "1.5", and only a
		// value spelled exactly that way is checked. The book selection setting reads the feature
		// "book-select".
		String current = key.equals("audio-speed") ? Float.toString(features.getSetting(key))
				: features.getString(key.equals("book-selection") ? "book-select" : key);
		RadioGroup group = new RadioGroup(requireContext());
		group.setTag(key);
		for (String value : values) {
			RadioButton button = label(new RadioButton(requireContext()), null);
			button.setText(value);
			button.setId(View.generateViewId());
			group.addView(button);
			// Checked after joining the group, so the group knows which button is on; when no
			// value equals current, none is checked.
			button.setChecked(value.equals(current));
		}
		// Attached after the loop, so the starting check is not saved; the stored value is the
		// chosen button's text.
		group.setOnCheckedChangeListener((view, id) -> preferences.edit()
				.putString(key, ((RadioButton) view.findViewById(id)).getText().toString()).apply());
		list.addView(group);
	}

	private void addText(String key, String titleKey)
	{
		if (!isOffered(key)) {
			return;
		}
		list.addView(label(new TextView(requireContext()), titleKey));
		EditText text = label(new EditText(requireContext()), null);
		text.setTag(key);
		// Filled before the watcher is added, so the starting text is not saved.
		text.setText(features.getString(key));
		text.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Each keystroke saves the whole current text.
				preferences.edit().putString(key, s.toString()).apply();
			}
		});
		list.addView(text);
	}

	/**
	 * The view in the theme's text colour, with its title when one is given.
	 */
	private <T extends TextView> T label(T view, String titleKey)
	{
		// Black is the fallback given to UiUtils.parseColor for the configured text colour.
		view.setTextColor(UiUtils.parseColor(getLibrary().getConfig().getTextColor(), Color.BLACK));
		if (titleKey != null) {
			// The title key is localized through the activity, which must be a BaseActivity.
			view.setText(((BaseActivity) requireActivity()).localize(titleKey));
		}
		return view;
	}
}
