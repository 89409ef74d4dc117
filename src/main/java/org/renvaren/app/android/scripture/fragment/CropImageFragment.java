/*
 * Decodes the picture at the path given to newInstance, cuts out its largest centred square when
 * the view is built, and shows that square. getCroppedImagePath then writes the square it holds to
 * a new PNG in the cache folder and returns the file's path, so it must only be called after
 * onCreateView has run.
 */
package org.renvaren.app.android.scripture.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Crops a picked picture for text on image to its middle square, and shows the square.
 */
public class CropImageFragment extends BaseFragment
{
	private Bitmap cropped;

	public static CropImageFragment newInstance(String imagePath)
	{
		CropImageFragment fragment = new CropImageFragment();
		Bundle args = new Bundle();
		args.putString("image-path", imagePath);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bitmap picture = BitmapFactory.decodeFile(requireArguments().getString("image-path"));
		int size = Math.min(picture.getWidth(), picture.getHeight());
		// The offsets split the surplus of the longer side evenly: a 400 by 300 picture gives size
		// 300 and starts at x 50, y 0, so the square comes from the middle.
		cropped = Bitmap.createBitmap(picture, (picture.getWidth() - size) / 2, (picture.getHeight() - size) / 2, size, size);
		ImageView view = new ImageView(requireContext());
		view.setAdjustViewBounds(true);
		view.setImageBitmap(cropped);
		return view;
	}

	/**
	 * The cropped picture, written as a PNG in the cache folder.
	 */
	public String getCroppedImagePath()
	{
		// The millisecond time in the name gives each call its own file, so an earlier file is not
		// overwritten.
		File file = new File(requireContext().getCacheDir(), "cropped-" + System.currentTimeMillis() + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return file.getPath();
	}
}
