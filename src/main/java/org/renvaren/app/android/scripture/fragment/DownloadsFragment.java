package org.renvaren.app.android.scripture.fragment;

/**
 * The downloads screen (J17; its list comes with that job).
 */
public class DownloadsFragment extends BaseFragment
{
	public static DownloadsFragment newInstance()
	{
		return new DownloadsFragment();
	}
}
