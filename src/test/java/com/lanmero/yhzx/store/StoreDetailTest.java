/*
 * Exercises the store detail screen under Robolectric against a stub server that is reset before
 * each test. It checks the store's info and coupons, the packages filtered for the car, the newest
 * comment, and the follow prompt with following and unfollowing. It also checks each entry that
 * starts another screen, the signed-out redirects, an unknown store and reload after a failure.
 * open builds the screen with a store id and an optional car and keeps it in the screen field,
 * which click and the @After step also use. click taps a view and returns the intent that tap
 * started.
 */
package com.lanmero.yhzx.store;

import static com.lanmero.yhzx.store.StoreKit.names;
import static com.lanmero.yhzx.store.StoreKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.me.BNavigatorActivity;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.reserve.CommentReserveActivity;
import com.lanmero.yhzx.reserve.PayWaysActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubserver.StubServer;

/** The store detail (StoreDetailActivity) as the store lists open it. */
@RunWith(RobolectricTestRunner.class)
public class StoreDetailTest {

	/**
	 * The last screen open built; click and stopCountdown act on it, so each test calls open
	 * before either.
	 */
	private StoreDetailActivity screen;

	@Before
	public void server() {
		StubServer.reset();
	}

	@After
	public void stopCountdown() throws Exception {
		// Runs after every test, so no store detail's countdown is left running into the next one.
		AppHost.stopCountdown(screen);
	}


	private StoreDetailActivity open(int storeId, Car car) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class);
		intent.putExtra("key_store_id", storeId);
		intent.putExtra("key_car", car);
		screen = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
		AppHost.next(3000);
		return screen;
	}

	/**
	 * Returns what AppHost.next(0) gives after the tap; where no intent matters, as with the first
	 * follow tap, the result is ignored.
	 */
	private Intent click(int id) throws Exception {
		screen.findViewById(id).performClick();
		return AppHost.next(0);
	}

	@Test
	public void theStoreShowsItsInfoCouponsPackagesForTheCarNewestCommentAndIsFollowedAndUnfollowed() throws Exception {
		// The store fields are read inside detail_layout, while the title is read from the
		// window's decor view.
		View page = open(1, StoreKit.signIn()).findViewById(R.id.detail_layout);
		assertEquals("商家详情", text(screen.getWindow().getDecorView(), R.id.tv_title));
		assertEquals("东城汽车综合维修", text(page, R.id.name));
		assertEquals("营业时间：08:30-18:00", text(page, R.id.office_hours));
		assertTrue(text(page, R.id.tv_distance).endsWith("km"));
		assertEquals("买单享9折\n最高减50元", text(page, R.id.tv_bill_detail));
		assertEquals(Arrays.asList("50元保养券"), names((ListView) page.findViewById(R.id.coupons_list)));
		// Both packages fit the signed-in 朗逸, so both are listed.
		assertEquals(Arrays.asList("小保养套餐", "大众专享大保养"), names((ListView) page.findViewById(R.id.pack_list)));
		assertEquals("李四", text(page, R.id.user_name));
		assertEquals("2条评论", text(page, R.id.num));
		assertEquals("没有合适的套餐？直接进行预约", text(page, R.id.comment_reserve));

		// not followed yet: the prompt shows until closed, and stays away after
		assertTrue(screen.findViewById(R.id.focus_layout).isShown());
		// Closing the prompt hides it and sets key_is_show, which keeps it away later.
		screen.findViewById(R.id.close).performClick();
		assertFalse(screen.findViewById(R.id.focus_layout).isShown());
		assertTrue(PreferenceUtils.getBoolean("key_is_show"));

		// The first tap follows the store; AppHost.next(2000) runs before the toast is read.
		click(R.id.imgBtn_title_right);
		AppHost.next(2000);
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		assertTrue(PreferenceUtils.getBoolean("key_is_focus"));
		// a followed store's icon offers the unfollow choice; the server unfollows only what it follows
		click(R.id.imgBtn_title_right);
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_items);
		assertEquals("取消关注", choices.getAdapter().getItem(0));
		// Row 0 of the dialog's list is the unfollow choice.
		choices.performItemClick(null, 0, 0);
		AppHost.next(2000);
		assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachEntryOpensItsScreen() throws Exception {
		open(1, StoreKit.signIn());
		Intent dial = click(R.id.tv_call);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-65000001", dial.getDataString());

		Intent address = click(R.id.address);
		assertEquals(StoreAddressActivity.class.getName(), address.getComponent().getClassName());
		assertEquals("东城汽车综合维修", address.getStringExtra("key_store_name"));
		// The latitude goes as a float and is compared within 1e-4.
		assertEquals(39.92f, address.getFloatExtra("key_lat", 0), 1e-4);

		Intent info = click(R.id.tv_info);
		assertEquals(StoreInfoActivity.class.getName(), info.getComponent().getClassName());
		// The whole Stores object travels under key_descroption.
		assertEquals(1, ((Stores) info.getSerializableExtra("key_descroption")).getId());

		assertEquals(BNavigatorActivity.class.getName(), click(R.id.navigation).getComponent().getClassName());
		assertEquals(PictureDetailActivity.class.getName(), click(R.id.imgView).getComponent().getClassName());
		assertEquals(PayWaysActivity.class.getName(), click(R.id.layout_paybill).getComponent().getClassName());

		Intent book = click(R.id.reserve_layout);
		assertEquals(CommentReserveActivity.class.getName(), book.getComponent().getClassName());
		assertEquals(1, ((Stores) book.getSerializableExtra("key_store")).getId());

		Intent comments = click(R.id.all_layout);
		assertEquals(CommentsListActivity.class.getName(), comments.getComponent().getClassName());
		assertEquals(1, comments.getIntExtra("key_store_id", 0));

		ListView coupons = (ListView) screen.findViewById(R.id.coupons_list);
		// Coupon row 0 opens coupon 1, and package row 1 opens product 2 with store 1 attached.
		coupons.performItemClick(null, 0, 0);
		Intent coupon = AppHost.next(0);
		assertEquals(CouponsDetailActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals(1, coupon.getIntExtra("key_coupon_id", 0));

		ListView packs = (ListView) screen.findViewById(R.id.pack_list);
		packs.performItemClick(null, 1, 0);
		Intent pack = AppHost.next(0);
		assertEquals(PackDetailActivity.class.getName(), pack.getComponent().getClassName());
		assertEquals(2, pack.getIntExtra("key_product_id", 0));
		assertEquals(1, ((Stores) pack.getSerializableExtra("key_store")).getId());
	}

	@Test
	public void signedOutBookingAndFollowingGoToLogin() throws Exception {
		// Store 2 is opened with no car and without sign-in, and no follow prompt shows.
		open(2, null);
		assertFalse(screen.findViewById(R.id.focus_layout).isShown());
		// Booking and following both start LoginActivity; the last toast asks the user to log in.
		assertEquals(LoginActivity.class.getName(), click(R.id.reserve_layout).getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), click(R.id.imgBtn_title_right).getComponent().getClassName());
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnknownStoreClosesAndAFailedLoadCanBeReloaded() throws Exception {
		// An unknown store shows the server's message and the screen finishes.
		open(99, null);
		assertEquals("该商家不存在", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		// With the stub failing, store 2 shows the failure layout; reload after recovery loads
		// 王府井快修店.
		StubServer.failing(true);
		open(2, null);
		assertTrue(screen.findViewById(R.id.layout_load_fail).isShown());
		StubServer.failing(false);
		screen.findViewById(R.id.layout_reload).performClick();
		AppHost.next(3000);
		assertFalse(screen.findViewById(R.id.layout_load_fail).isShown());
		assertEquals("王府井快修店", text(screen.findViewById(R.id.detail_layout), R.id.name));
	}
}
