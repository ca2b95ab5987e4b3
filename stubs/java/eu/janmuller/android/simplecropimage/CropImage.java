// Stand-in for simplecropimage's CropImage (not served): an activity that crops the image at
// "image-path" to the largest centred area of aspectX:aspectY, writes it back to the same path
// and returns RESULT_OK with that path.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.FileOutputStream;

public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";
	public static final String SCALE = "scale";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String path = intent.getStringExtra(IMAGE_PATH);
		int aspectX = intent.getIntExtra(ASPECT_X, 0);
		int aspectY = intent.getIntExtra(ASPECT_Y, 0);
		try {
			Bitmap source = BitmapFactory.decodeFile(path);
			int width = source.getWidth();
			int height = source.getHeight();
			if (aspectX > 0 && aspectY > 0) {
				if (width * aspectY > height * aspectX) {
					width = height * aspectX / aspectY;
				} else {
					height = width * aspectY / aspectX;
				}
			}
			Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
					(source.getHeight() - height) / 2, width, height);
			try (FileOutputStream out = new FileOutputStream(path)) {
				cropped.compress(path.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG
						: Bitmap.CompressFormat.JPEG, 90, out);
			}
			setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, path));
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
