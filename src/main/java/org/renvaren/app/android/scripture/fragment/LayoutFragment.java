package org.renvaren.app.android.scripture.fragment;

/**
 * What a layout choice reports. The choices are listed by the LayoutDialog.
 */
public class LayoutFragment extends BaseFragment
{
	/**
	 * The fragment holds no view; only this interface is used.
	 */
	public interface Listener
	{
		void onLayoutChanged();
	}
}
