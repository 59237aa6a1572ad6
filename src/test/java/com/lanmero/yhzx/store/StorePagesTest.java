/*
 * Drives the screens reached from a store detail page under Robolectric, and every test starts
 * from store 1's StoreDetailActivity built in store(). The follow helper clicks a view and takes
 * the intent that AppHost.next reports. It checks that the intent targets the expected activity,
 * then builds that activity from the same intent so its extras arrive as in the app. The field
 * helper reads the map's private camera state by reflection. The @After hook passes the detail
 * screen to AppHost.stopCountdown after every test.
 */
package com.lanmero.yhzx.store;

import static com.lanmero.yhzx.store.StoreKit.column;
import static com.lanmero.yhzx.store.StoreKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ZoomControls;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.widget.XListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The pages a store detail leads to: address on the map, store info, album, comments and their pictures. */
@RunWith(RobolectricTestRunner.class)
public class StorePagesTest {

	/**
	 * Store 1's detail screen, rebuilt before each test; every page here is followed from it
	 * except the empty comment list.
	 */
	private StoreDetailActivity detail;

	@Before
	public void store() throws Exception {
		// Reset before anything is built so each test sees the server's starting data, whatever an
		// earlier test changed.
		StubServer.reset();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class);
		intent.putExtra("key_store_id", 1);
		detail = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
		// AppHost.next is given 3000 after a step that loads, before that step's results are read;
		// the other tests follow the same pattern.
		AppHost.next(3000);
	}

	@After
	public void stopCountdown() throws Exception {
		// @After runs whether the test passed or failed, so the detail screen always goes to
		// AppHost.stopCountdown.
		AppHost.stopCountdown(detail);
	}

	/** Opens the screen the view's click starts, as Android would. */
	private static <T extends Activity> T follow(Activity from, int id, Class<T> screen) throws Exception {
		from.findViewById(id).performClick();
		// AppHost.next(0) returns the intent the click started; a click that starts a different
		// screen fails the assert below.
		Intent started = AppHost.next(0);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		// Built from the started intent itself, so whatever extras the click put there reach the
		// new screen.
		T opened = Robolectric.buildActivity(screen, started).setup().get();
		AppHost.next(1000);
		return opened;
	}

	private static Object field(Object of, String name) throws Exception {
		// getDeclaredField looks only at the runtime class's own fields, not its superclasses;
		// setAccessible lifts the private access.
		Field f = of.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	@Test
	public void theAddressShowsTheStoreOnTheMapAndTheInfoItsDescriptionAndPictures() throws Exception {
		StoreAddressActivity address = follow(detail, R.id.address, StoreAddressActivity.class);
		assertEquals("东城汽车综合维修", text(address.getWindow().getDecorView(), R.id.address));
		MapView map = (MapView) address.findViewById(R.id.bmapView);
		BaiduMap baiduMap = map.getMap();
		// Target, zoom and overlays are private fields of the map object, so they can only be read
		// by reflection under these names.
		LatLng centre = (LatLng) field(baiduMap, "target");
		assertEquals(39.92, centre.latitude, 1e-4);
		assertEquals(116.41, centre.longitude, 1e-4);
		assertEquals(14f, (Float) field(baiduMap, "zoom"), 0);
		assertEquals(1, ((List<?>) field(baiduMap, "overlays")).size());
		// No child of the MapView may be a ZoomControls, so the page must hide the map's zoom
		// buttons.
		for (int i = 0; i < map.getChildCount(); i++) {
			assertTrue(!(map.getChildAt(i) instanceof ZoomControls));
		}
		address.findViewById(R.id.back).performClick();
		// Back only finishes the address page; the same detail screen is then reused to follow the
		// info page.
		assertTrue(address.isFinishing());

		StoreInfoActivity info = follow(detail, R.id.tv_info, StoreInfoActivity.class);
		assertEquals("商家介绍", text(info.getWindow().getDecorView(), R.id.tv_title));
		ListView list = (ListView) info.findViewById(R.id.imagelist);
		assertEquals("二十年老店，专业维修保养。", column(list, R.id.summary).get(0).trim());
		// the header, then the store's two pictures
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void theAlbumPagesThroughTheStorePictures() throws Exception {
		PictureDetailActivity album = follow(detail, R.id.imgView, PictureDetailActivity.class);
		assertEquals("相册", text(album.getWindow().getDecorView(), R.id.tv_title));
		// Two pages, the same count as the two pictures listed on the info page.
		assertEquals(2, ((ViewPager) album.findViewById(R.id.contentPager)).getAdapter().getCount());
	}

	@Test
	public void theCommentsListNewestFirstWithRepliesAndAPictureOpensFullSize() throws Exception {
		CommentsListActivity comments = follow(detail, R.id.all_layout, CommentsListActivity.class);
		// A further 2000 on top of follow's own wait, before the comment rows are read.
		AppHost.next(2000);
		assertEquals("用户评价", text(comments.getWindow().getDecorView(), R.id.tv_title));
		XListView list = (XListView) comments.findViewById(R.id.comments_list);
		// The later comment's author comes first in the list.
		assertEquals(Arrays.asList("李四", "张三"), column(list, R.id.user_name));
		assertEquals(Arrays.asList("价格实惠。", "服务很好，速度快。"), column(list, R.id.content));

		// The adapter counts the list's header row at position 0, so position 2 is the second
		// comment.
		View zhang = list.getAdapter().getView(2, null, list);
		assertEquals("【商家回复】感谢支持！", text(zhang, R.id.reply_content));
		GridView pictures = (GridView) zhang.findViewById(R.id.images_grid);
		// A tap on the grid's first picture should start the full-size viewer, which is then built
		// by hand from that intent.
		pictures.getAdapter().getView(0, null, pictures).findViewById(R.id.image).performClick();
		Intent full = AppHost.next(0);
		assertEquals(CommentsPictureDetailActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(Arrays.asList("http://127.0.0.1:8421/img/comment-1.png"), full.getStringArrayListExtra("key_images"));
		CommentsPictureDetailActivity picture = Robolectric.buildActivity(CommentsPictureDetailActivity.class, full).setup().get();
		assertEquals("图片", text(picture.getWindow().getDecorView(), R.id.tv_title));
		// One page for each URL passed in key_images.
		assertEquals(1, ((ViewPager) picture.findViewById(R.id.horizontalview)).getAdapter().getCount());
	}

	@Test
	public void aStoreWithoutCommentsSaysSo() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsListActivity.class);
		intent.putExtra("key_store_id", 4);
		// Opened directly with store 4, which has no comments in the server's data, instead of
		// being followed from the detail screen.
		CommentsListActivity comments = Robolectric.buildActivity(CommentsListActivity.class, intent).setup().get();
		AppHost.next(2000);
		View empty = comments.findViewById(R.id.tv_empty);
		// isShown is true only if the view and all its ancestors are visible, so the empty message
		// is really on screen.
		assertTrue(empty.isShown());
		assertEquals("暂无评价", text(empty, R.id.tv_empty));
	}
}
