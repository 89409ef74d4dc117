package org.renvaren.app.android.common.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The bottom navigation bar: the book name ("B") and the chapter number ("C"), each opening its
 * selector when clicked.
 */
public class NavigationBar extends LinearLayout
{
	private NavigationBarListener listener = null;
	private TextView bookView;
	private TextView chapterView;

	public NavigationBar(Context context)
	{
		super(context);
	}

	public void initialize()
	{
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	public void setupButtons()
	{
		// The tags are what the listener receives. Must run before setText, which needs both
		// views.
		bookView = addButton("B");
		chapterView = addButton("C");
	}

	private TextView addButton(final String tag)
	{
		TextView button = new TextView(getContext());
		button.setTag(tag);
		button.setGravity(Gravity.CENTER);
		button.setPadding(16, 0, 16, 0);
		button.setClickable(true);
		button.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clicks before setListener are ignored.
				if (listener != null) {
					listener.onItemClicked(tag);
				}
			}
		});
		addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		return button;
	}

	public void setListener(NavigationBarListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Shows a title such as "John 3": the text before the last space on the book button, the rest
	 * on the chapter button.
	 */
	public void setText(String text)
	{
		// "John 3" gives "John" and "3", and "1 John 3" gives "1 John" and "3". Text with no space
		// goes whole on the book button, with an empty chapter.
		int space = text.lastIndexOf(' ');
		bookView.setText(space >= 0 ? text.substring(0, space) : text);
		chapterView.setText(space >= 0 ? text.substring(space + 1) : "");
	}
}
