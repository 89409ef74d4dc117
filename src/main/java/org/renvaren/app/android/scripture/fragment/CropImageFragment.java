package org.renvaren.app.android.scripture.fragment;

import android.os.Bundle;

/**
 * Crops a picked picture for text on image (J13; the cropping comes with that job).
 */
public class CropImageFragment extends BaseFragment
{
	public static CropImageFragment newInstance(String imagePath)
	{
		CropImageFragment fragment = new CropImageFragment();
		Bundle args = new Bundle();
		args.putString("image-path", imagePath);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The picture as cropped; until cropping exists, the picture as picked.
	 */
	public String getCroppedImagePath()
	{
		return requireArguments().getString("image-path");
	}
}
