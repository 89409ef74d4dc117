/*
 * Reader-side adapter that adds nothing to AppAdapter and only passes the application and text
 * document to its constructor.
 */
package org.renvaren.app.android.scripture.reader;

import app.common.lib.android.resources.adapter.AppAdapter;
import app.common.lib.core.model.text.TextDocument;
import org.renvaren.app.android.scripture.ScriptureApplication;

public class ReaderAdapter extends AppAdapter
{
	public ReaderAdapter(ScriptureApplication application, TextDocument document)
	{
		super(application, document);
	}
}
