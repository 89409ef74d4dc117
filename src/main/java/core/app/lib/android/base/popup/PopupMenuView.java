/*
 * Callback through which a popup menu reports the chosen item's id.
 */
package core.app.lib.android.base.popup;

public class PopupMenuView
{
	public interface Listener
	{
		void onPopupMenuItemSelected(int menuItemId);
	}
}
