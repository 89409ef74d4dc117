package org.renvaren.app.android.scripture.fragment;

import core.app.lib.engine.scripture.model.Reference;

/**
 * Puts selected text on a picture, to save or share (J13; the screen comes with that job).
 */
public class TextOnImageFragment extends BaseFragment
{
	public static TextOnImageFragment newInstance(Reference aRef, String imagePath, String htmlText)
	{
		return new TextOnImageFragment();
	}

	public boolean hasImage()
	{
		return false;
	}

	public void onMenuItemSelected(int menuItemId)
	{
	}

	public void saveImage()
	{
	}

	public void saveVideo()
	{
	}

	public void setImage(String imagePath)
	{
	}

	public void setText(String title, String text)
	{
	}

	public void shareImage()
	{
	}

	public void shareVideo()
	{
	}
}
