package org.renvaren.app.android.common.components;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Undo and redo for the editor: keeps each state of the text as it changes, and runs onChange
 * after each change (undo and redo too).
 */
public class UndoManager
{
	private final EditText editText;
	private final Runnable onChange;
	private final List<String> states = new ArrayList<>();
	private int position = 0;
	private boolean restoring = false;

	public UndoManager(EditText editText, Runnable onChange)
	{
		this.editText = editText;
		this.onChange = onChange;
		// The starting text is state 0, so undo never goes past it.
		states.add(editText.getText().toString());
		editText.addTextChangedListener(new TextWatcher()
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
				// Text put back by undo or redo is not recorded as a new state, but onChange still
				// runs for it.
				if (!restoring) {
					// A new change drops the states that could have been redone
					states.subList(position + 1, states.size()).clear();
					states.add(s.toString());
					position = states.size() - 1;
				}
				onChange.run();
			}
		});
	}

	public boolean canUndo()
	{
		return position > 0;
	}

	public boolean canRedo()
	{
		return position < states.size() - 1;
	}

	public void undo()
	{
		if (canUndo()) {
			// Position moves first, so canUndo and canRedo are already right when onChange runs
			// during restore.
			restore(--position);
		}
	}

	public void redo()
	{
		if (canRedo()) {
			restore(++position);
		}
	}

	private void restore(int index)
	{
		restoring = true;
		// setText calls afterTextChanged at once, while restoring is still true.
		editText.setText(states.get(index));
		// The cursor goes to the end of the restored text.
		editText.setSelection(editText.getText().length());
		restoring = false;
	}
}
