package org.renvaren.app.android.scripture.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import core.app.lib.engine.scripture.annotation.AnnotationSortOrder;
import core.app.lib.engine.scripture.model.Library;

/**
 * The ways an annotation list can be sorted, in the order of AnnotationSortOrder.
 */
public class AnnotationSortAdapter extends ArrayAdapter<String>
{
	/**
	 * The view type (60 bookmarks, 61 highlights, 62 notes) is the list being sorted; each sorts
	 * the same ways.
	 */
	public AnnotationSortAdapter(Context context, Library library, int viewType)
	{
		// The labels are in AnnotationSortOrder's declaration order, because getSortOrder maps
		// position to ordinal.
		super(context, android.R.layout.simple_list_item_1, new String[] { "Sort by reference", "Sort by date" });
	}

	public AnnotationSortOrder getSortOrder(int position)
	{
		// Position 0 gives the first constant, 1 the second. Adding a label means adding a
		// constant at the same place.
		return AnnotationSortOrder.values()[position];
	}
}
