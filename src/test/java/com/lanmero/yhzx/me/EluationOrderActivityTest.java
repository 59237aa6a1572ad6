/*
 * Tests rating a finished order: EluationOrderActivity with its photo grid, the CameraActivity
 * picker it opens, and the send that uploads photos and then posts the comment. Setup writes three
 * small PNGs under the app's files dir, two in DCIM/Camera and one in Pictures/Screenshots. It
 * lists them through the Pictures provider registered for the media authority, so the picker finds
 * them through MediaStore. rate builds the screen the way the order list does, from order 1 as the
 * server reports it. pick opens the picker and taps its first n images. The tests check the
 * comment the server stored, including after sends made to fail with StubServer.failing.
 */
package com.lanmero.yhzx.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.MyOrderInfo;
import com.lanmero.yhzx.widget.CustomProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class EluationOrderActivityTest {

	/** The device's pictures, as MediaStore lists them: the DATA column of each. */
	public static class Pictures extends ContentProvider {
		/**
		 * Static, so it outlives a single test; setup clears and refills it each time. Every query
		 * reads it.
		 */
		static final List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			for (String path : paths) cursor.addRow(new Object[] { path });
			return cursor;
		}

		/**
		 * The provider is read-only: insert and getType give null, and delete and update change
		 * nothing and report 0.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void signInWithPictures() throws Exception {
		StubServer.reset();
		AppHost.signIn(1);
		Pictures.paths.clear();
		String[] photos = { "DCIM/Camera/IMG_1.png", "DCIM/Camera/IMG_2.png", "Pictures/Screenshots/S_1.png" };
		for (String name : photos) {
			File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
			photo.getParentFile().mkdirs();
			// Each listed path is backed by a real 32x24 PNG, so the files the provider names
			// exist.
			ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "png", photo);
			Pictures.paths.add(photo.getAbsolutePath());
		}
		// Registering under "media" sends MediaStore's image queries to Pictures.query.
		Robolectric.setupContentProvider(Pictures.class, "media");
	}

	/** The rating screen as the order list opens it, for the seed's finished order 1. */
	private static EluationOrderActivity rate() throws Exception {
		// The order comes from the server and is turned into MyOrderInfo by Gson, so the screen
		// gets the same key_order object the list would pass it.
		JsonObject order = Me.get("getOrder/1/1").getAsJsonObject("data");
		Intent intent = new Intent().putExtra("key_order", new Gson().fromJson(order, MyOrderInfo.class));
		return Robolectric.buildActivity(EluationOrderActivity.class, intent).setup().get();
	}

	/** Picks the first n pictures in the picker the intent opens, and gives back its result. */
	private static CameraActivity pick(Intent intent, int n) {
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		GridView grid = (GridView) camera.findViewById(R.id.id_gridView);
		// Taps the image view in each of the first n cells, each cell freshly built by the
		// adapter.
		for (int i = 0; i < n; i++) grid.getAdapter().getView(i, null, grid).findViewById(R.id.id_item_image).performClick();
		return camera;
	}

	@Test
	public void pickedPhotosAreUploadedWithTheStarsAndTextAndTheOrderCountsAsRated() throws Exception {
		EluationOrderActivity screen = rate();
		assertEquals("完成时间：2024-05-01 11:00:00", ((TextView) screen.findViewById(R.id.tv_time)).getText().toString());
		assertEquals("小保养套餐", ((TextView) screen.findViewById(R.id.tv_productName)).getText().toString());
		GridView photos = (GridView) screen.findViewById(R.id.grid_camera);
		// Before any pick, the grid has one cell. After picking two photos it has three, so the
		// extra cell is not a photo.
		assertEquals(1, photos.getAdapter().getCount());

		photos.performItemClick(null, 0, 0);
		Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), open.getComponent().getClassName());
		// key_image_size is the number of photos already held. With 0 here there is room for all
		// picks; with 8 in the next test only one more fits under the limit of 9.
		assertEquals(0, open.getIntExtra("key_image_size", -1));
		CameraActivity camera = pick(open, 2);
		TextView complete = (TextView) camera.findViewById(R.id.tv_title_right);
		assertEquals("完成(2/9)", complete.getText().toString());
		complete.performClick();
		// Complete finishes the picker with 258. Fed back to the rating screen, that result brings
		// the grid to 3 cells: the two photos plus the extra cell.
		assertEquals(258, shadowOf(camera).getResultCode());
		shadowOf(screen).receiveResult(open, 258, shadowOf(camera).getResultIntent());
		assertEquals(3, photos.getAdapter().getCount());

		((RatingBar) screen.findViewById(R.id.e_eluation_ratingbar)).setRating(4.5f);
		// A rating alone leaves submit disabled; it turns on only once there is text as well.
		assertFalse(screen.findViewById(R.id.submit).isEnabled());
		((EditText) screen.findViewById(R.id.content)).setText("师傅很专业");
		assertTrue(screen.findViewById(R.id.submit).isEnabled());
		screen.findViewById(R.id.submit).performClick();
		AppHost.await(screen::isFinishing);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

		assertEquals(1, Me.get("getOrder/1/1").getAsJsonObject("data").get("is_comments").getAsInt());
		JsonObject comment = Me.get("getComments/1/0/1/1").getAsJsonObject("data").getAsJsonArray("list").get(0).getAsJsonObject();
		assertEquals("师傅很专业", comment.get("content").getAsString());
		// 4.5 stars are stored as grade 9, that is, at twice the star count.
		assertEquals(9, comment.get("grade").getAsInt());
		// both photos, whichever upload answered last
		assertEquals(2, comment.getAsJsonArray("images").size());
		// Each stored image path points into the server's upload area.
		for (int i = 0; i < 2; i++) assertTrue(comment.getAsJsonArray("images").get(i).getAsString().contains("/upload/"));
	}

	@Test
	public void anotherFolderNineHeldPhotosAtMostAndARatedOrderIsRefusedWithTheScreenLeftOpen() throws Exception {
		// With 8 already held, the first tap reaches 9 and the second is refused with the
		// at-most-9 toast, leaving the label at 9/9.
		CameraActivity camera = pick(new Intent().putExtra("key_image_size", 8), 2);
		assertEquals("你最多只能选择9张照片", ShadowToast.getTextOfLatestToast());
		assertEquals("完成(9/9)", ((TextView) camera.findViewById(R.id.tv_title_right)).getText().toString());
		// The picker starts in the Camera folder. Its popup lists 2 folders, and choosing the
		// second switches to Screenshots with its single photo.
		assertEquals("Camera", ((TextView) camera.findViewById(R.id.id_choose_dir)).getText().toString());

		camera.findViewById(R.id.id_choose_dir).performClick();
		PopupWindow folders = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView dirs = (ListView) folders.getContentView().findViewById(R.id.id_list_dir);
		assertEquals(2, dirs.getAdapter().getCount());
		dirs.performItemClick(null, 1, 1);
		// Choosing a folder closes the popup.
		assertFalse(folders.isShowing());
		assertEquals("Screenshots", ((TextView) camera.findViewById(R.id.id_choose_dir)).getText().toString());
		assertEquals("1张", ((TextView) camera.findViewById(R.id.id_total_count)).getText().toString());

		EluationOrderActivity first = rate();
		((RatingBar) first.findViewById(R.id.e_eluation_ratingbar)).setRating(5);
		((EditText) first.findViewById(R.id.content)).setText("好");
		first.findViewById(R.id.submit).performClick();
		// The first rating must finish before the second is tried, so the server already counts
		// the order as rated.
		AppHost.await(first::isFinishing);

		EluationOrderActivity again = rate();
		((RatingBar) again.findViewById(R.id.e_eluation_ratingbar)).setRating(3);
		((EditText) again.findViewById(R.id.content)).setText("再评一次");
		again.findViewById(R.id.submit).performClick();
		AppHost.await(() -> "该订单不能评价".equals(ShadowToast.getTextOfLatestToast()));
		// On refusal the screen stays open and submit is enabled again, so the user can try once
		// more.
		assertFalse(again.isFinishing());
		assertTrue(again.findViewById(R.id.submit).isEnabled());
	}

	@Test
	public void aFailedSendLeavesNoDialogUpAndTheNextSendCarriesEachPhotoOnce() throws Exception {
		EluationOrderActivity screen = rate();
		((RatingBar) screen.findViewById(R.id.e_eluation_ratingbar)).setRating(4);
		((EditText) screen.findViewById(R.id.content)).setText("第二次才发出");
		// the server is down: the send fails before the delayed progress dialog is due
		StubServer.failing(true);
		screen.findViewById(R.id.submit).performClick();
		// Real time passes so that the failing call can end. Submit becoming enabled again marks
		// that the failure was handled.
		Thread.sleep(500);
		AppHost.await(() -> screen.findViewById(R.id.submit).isEnabled());
		// Moving the main looper 100 ms ahead runs any dialog task that had come due. After that,
		// no CustomProgressDialog may be showing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog instanceof CustomProgressDialog && dialog.isShowing());

		// both photos uploaded, then the comment lost: the next send uploads them again
		GridView photos = (GridView) screen.findViewById(R.id.grid_camera);
		photos.performItemClick(null, 0, 0);
		Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
		CameraActivity camera = pick(open, 2);
		camera.findViewById(R.id.tv_title_right).performClick();
		shadowOf(screen).receiveResult(open, 258, shadowOf(camera).getResultIntent());
		StubServer.failing(false);
		// The server is back for this send, so the photo uploads succeed.
		screen.findViewById(R.id.submit).performClick();
		while (screen.handler.hasMessages(EluationOrderActivity.COMPRSSION)) shadowOf(Looper.getMainLooper()).runOneTask();
		// First, main-looper tasks are run one at a time until no COMPRSSION message is queued.
		// The 1.5 s real sleep then lets both uploads reach the server before it is made to fail
		// again, so that only the comment is lost.
		Thread.sleep(1500);
		StubServer.failing(true);
		AppHost.await(() -> screen.findViewById(R.id.submit).isEnabled());
		StubServer.failing(false);
		// The retry must carry each photo once: the saved comment holds exactly 2 images, not 4.
		screen.findViewById(R.id.submit).performClick();
		AppHost.await(screen::isFinishing);
		JsonObject comment = Me.get("getComments/1/0/1/1").getAsJsonObject("data").getAsJsonArray("list").get(0).getAsJsonObject();
		assertEquals("第二次才发出", comment.get("content").getAsString());
		assertEquals(2, comment.getAsJsonArray("images").size());
	}
}
