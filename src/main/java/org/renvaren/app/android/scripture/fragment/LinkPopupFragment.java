package org.renvaren.app.android.scripture.fragment;

import core.app.lib.engine.scripture.model.Reference;

/**
 * Links followed from a popup. The popups themselves are shown by the PopupManager.
 */
public class LinkPopupFragment extends BaseFragment
{
	public interface Listener
	{
		/**
		 * ChapterFragment calls this for a reference into another collection when panes are not
		 * linked.
		 */
		void onLinkReferenceSelected(Reference ref);

		void goToReference(Reference ref);
	}
}
