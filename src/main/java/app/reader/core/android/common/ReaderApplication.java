package app.reader.core.android.common;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import org.renvaren.app.android.common.components.OnScreenTapListener;
import org.renvaren.app.android.common.components.ScreenTapZoomImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The image viewer: shows a picture from the app's illustrations, named by the "image-filename"
 * extra, zoomable; a double tap sets the zoom back and a single tap closes the viewer.
 */
public class ReaderApplication extends AppCompatActivity
{
	private ScreenTapZoomImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		imageView = new ScreenTapZoomImageView(this);
		// A missing extra gives null, so the asset path ends in "null", the open fails and the
		// catch below runs.
		String fileName = getIntent().getStringExtra("image-filename");
		// Closing the stream afterwards is fine, because the drawable has already decoded the
		// image.
		try (InputStream stream = getAssets().open("illustrations/" + fileName)) {
			imageView.setImageDrawable(Drawable.createFromStream(stream, fileName));
		} catch (IOException e) {
			// On failure the view stays empty but the viewer still opens, so a single tap can
			// still close it.
			Log.e("ImageViewer", "Image not found: " + fileName);
		}
		imageView.setOnScreenTapListener(new OnScreenTapListener()
		{
			@Override
			public void onDoubleTap()
			{
				imageView.resetZoom();
			}

			@Override
			public void onSingleTap()
			{
				finish();
			}
		});
		setContentView(imageView);
	}
}
