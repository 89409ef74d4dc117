package app.common.lib.android.resources.adapter;

import android.content.Context;

import app.common.lib.core.model.text.TextDocument;

/**
 * Joins the application to the document it shows.
 */
public abstract class AppAdapter
{
	private final Context context;
	private final TextDocument document;

	/**
	 * Both values are fixed for the adapter's life, so a new document needs a new adapter.
	 */
	public AppAdapter(Context context, TextDocument document)
	{
		this.context = context;
		this.document = document;
	}
}
