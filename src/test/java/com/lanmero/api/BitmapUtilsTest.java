/*
 * Checks that BitmapUtils.display puts a decoded bitmap into an ImageView for a readable local
 * file, and the configured failure drawable for a missing one. Each test builds a fresh
 * BitmapUtils through display and then polls until the view's drawable changes from the loading
 * image, idling the main looper so that results posted to it can run.
 */
package com.lanmero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.lanmero.yhzx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {

	/**
	 * Polls every 10 ms for at most 500 rounds while the view still holds the loading drawable. A
	 * timeout returns quietly and leaves the failure to the assertions.
	 */
	private static void awaitImage(ImageView view, Drawable loading) throws InterruptedException {
		for (int i = 0; i < 500 && view.getDrawable() == loading; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static ImageView display(String uri) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		BitmapUtils bitmapUtils = new BitmapUtils(app, app.getCacheDir() + "/img/");
		bitmapUtils.configDefaultLoadingImage(R.drawable.ic_launcher);
		bitmapUtils.configDefaultLoadFailedImage(R.drawable.launch);
		ImageView view = new ImageView(app);
		bitmapUtils.display(view, uri);
		// The drawable the view holds right after display is taken as the loading image, so the
		// wait ends on any change from it.
		awaitImage(view, view.getDrawable());
		return view;
	}

	@Test
	public void showsLocalImageFile() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(file);
		// The file holds a 20x10 PNG, so a width of 20 in the assertion can only come from
		// decoding this file.
		Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		ImageView view = display(file.getPath());

		assertTrue(view.getDrawable() instanceof BitmapDrawable);
		assertEquals(20, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void showsFailedImageForMissingFile() throws Exception {
		ImageView view = display("/no/such/photo.png");

		// getCreatedFromResId shows that the drawable came from the failed-image resource and not
		// from the loading one.
		assertEquals(R.drawable.launch, shadowOf(view.getDrawable()).getCreatedFromResId());
	}
}
