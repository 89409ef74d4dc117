/*
 * Builds a single-choice dialog from the layout modes the configuration contains, in LayoutMode's
 * declared order, with the current layout checked. A pick sets the configuration's layout mode,
 * dismisses the dialog and then calls the activity's onLayoutChanged.
 */
package org.renvaren.app.android.scripture.dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import core.app.lib.engine.scripture.display.LayoutMode;
import core.app.lib.engine.scripture.layout.LayoutList;
import core.app.lib.engine.scripture.model.Library;
import org.renvaren.app.android.scripture.ScriptureApplication;
import org.renvaren.app.android.scripture.fragment.LayoutFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the layouts the configuration has (single pane, two panes, verse by verse); a choice
 * becomes the layout in use and is reported to the activity.
 */
public class LayoutDialog extends DialogFragment
{
	private Library library;

	public static LayoutDialog newInstance(Library library)
	{
		LayoutDialog dialog = new LayoutDialog();
		dialog.library = library;
		return dialog;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The field set by newInstance is lost when the fragment is recreated, so the library is
		// fetched from the application instead.
		if (library == null) {
			library = ((ScriptureApplication) requireContext().getApplicationContext()).getLibrary();
		}
		LayoutList layouts = library.getConfig().getLayouts();
		List<LayoutMode> modes = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (LayoutMode mode : LayoutMode.values()) {
			if (layouts.contains(mode)) {
				// modes and names grow together, so a clicked row's index is also its mode's index
				// in modes.
				modes.add(mode);
				names.add(title(mode));
			}
		}
		return new AlertDialog.Builder(requireActivity())
				.setSingleChoiceItems(names.toArray(new String[0]), modes.indexOf(layouts.getLayout()),
						(d, which) -> {
							// The listener is taken before dismiss, while the fragment is still
							// attached, since requireActivity throws once it is not.
							LayoutFragment.Listener listener = (LayoutFragment.Listener) requireActivity();
							library.getConfig().setLayoutMode(modes.get(which));
							dismiss();
							listener.onLayoutChanged();
						})
				.create();
	}

	private static String title(LayoutMode mode)
	{
		switch (mode) {
			case TWO_PANE:
				return "Two panes";
			case VERSE_BY_VERSE:
				return "Verse by verse";
			default:
				return "Single pane";
		}
	}
}
