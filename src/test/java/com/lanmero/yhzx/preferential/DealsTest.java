/*
 * Robolectric tests of the deals list and the deal detail screen against StubServer, which is
 * reset before each test. The list tests first get a location fix through GPS, then wait for rows
 * and page, open and filter them. The detail tests build DealsDetailActivity from an Intent
 * carrying a coupon id or a shared link, and wait in detail until the screen has drawn the deal,
 * shown its load-failure layout or started finishing. Toasts and started Intents are read back to
 * check each outcome.
 */
package com.lanmero.yhzx.preferential;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.CustomWebViewActivityTest;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.gps.GPS;
import com.lanmero.yhzx.gps.MyLocation;
import com.lanmero.yhzx.me.MyVouchersListActivity;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.store.StoreDetailActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.widget.menu.ViewLeft;
import com.umeng.socialize.controller.UMServiceFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DealsTest {

	@Before
	public void setUp() {
		// Clears the server's state, so a claimed coupon or the failure switch from one test
		// cannot change the next test's rows or answers.
		StubServer.reset();
	}


	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * The list's adapter is a HeaderViewListAdapter, and unwrapping it makes getCount and getView
	 * see only deal rows, not the header and footer views.
	 */
	private static ListAdapter rows(GrabDealsActivity screen) {
		return ((HeaderViewListAdapter) ((ListView) screen.findViewById(R.id.deals_list)).getAdapter()).getWrappedAdapter();
	}

	private static DealsDetailActivity detail(Intent intent) throws Exception {
		final DealsDetailActivity screen = Robolectric.buildActivity(DealsDetailActivity.class, intent).setup().get();
		// Any of three end states ends the wait, so callers can assert on whichever one applies:
		// finishing for a refused id or link, text in the name view for a loaded deal, or the
		// visible failure layout.
		AppHost.await(() -> screen.isFinishing() || text(screen, R.id.name).length() > 0
				|| screen.findViewById(R.id.layout_load_fail).getVisibility() == View.VISIBLE);
		return screen;
	}

	/**
	 * Builds the Intent in the same shape the list sends: the coupon id under key_coupon_id and a
	 * name under key_coupon_name.
	 */
	private static Intent deal(int id) {
		return new Intent(RuntimeEnvironment.getApplication(), DealsDetailActivity.class).putExtra("key_coupon_id", id)
				.putExtra("key_coupon_name", "洗车1元抢");
	}

	/** The phone has found where it is, as the store tab has it do before the deals are opened. */
	static void located() throws Exception {
		// The listener is an anonymous class and cannot assign a local, so the fix is passed out
		// through this final list.
		final List<MyLocation> fix = new ArrayList<MyLocation>();
		GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
			@Override
			public void onReceiveLocation(MyLocation loc) {
				fix.add(loc);
			}
		}, true);
		// Returns only after at least one location has reached the listener.
		AppHost.await(() -> !fix.isEmpty());
	}

	@Test
	public void theDealsNearTheUserListWithTheirFiltersAndOpenTheirDetail() throws Exception {
		located();
		final GrabDealsActivity screen = Robolectric.buildActivity(GrabDealsActivity.class).setup().get();
		// The first page arrives after setup has returned, so the assertions wait for a non-zero
		// row count.
		AppHost.await(() -> rows(screen).getCount() > 0);
		assertEquals("优惠抢购", text(screen, R.id.tv_title));
		assertEquals("北京", text(screen, R.id.tv_title_right));
		// the deals by distance, 10 a page: the car wash, then the common coupons (their nearest store is as near)
		assertEquals(10, rows(screen).getCount());
		View first = rows(screen).getView(0, null, null);
		assertEquals("洗车1元抢", ((TextView) first.findViewById(R.id.name)).getText().toString());
		// The row shows 30.0, the original price, while the detail screen shows 1.0 as the deal
		// price.
		assertEquals("￥30.0", ((TextView) first.findViewById(R.id.price)).getText().toString());
		assertEquals("仅剩1张", ((TextView) first.findViewById(R.id.tv_remain_sum)).getText().toString());
		assertEquals("店铺券", ((TextView) first.findViewById(R.id.vouchertags)).getText().toString());
		View common = rows(screen).getView(1, null, null);
		assertEquals("还剩200张", ((TextView) common.findViewById(R.id.tv_remain_sum)).getText().toString());
		assertEquals("一号券", ((TextView) common.findViewById(R.id.vouchertags)).getText().toString());
		assertEquals("活动时间：12-31 23:59结束", ((TextView) common.findViewById(R.id.tv_end_time)).getText().toString());

		ListView list = (ListView) screen.findViewById(R.id.deals_list);
		// A click on the footer content asks for the next page; the count going from 10 to 11
		// means that page held one more deal.
		list.findViewById(R.id.xlistview_footer_content).performClick();
		AppHost.await(() -> rows(screen).getCount() == 11);
		assertEquals("四轮定位5折抢购", ((TextView) rows(screen).getView(10, null, null).findViewById(R.id.name)).getText().toString());
		// The list position here is one past the wrapped adapter's index, so position 11 opens row
		// 10, the deal just loaded, and its id and name travel in the Intent.
		list.performItemClick(null, 11, 11);
		Intent open = AppHost.next(500);
		assertEquals(DealsDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(4, open.getIntExtra("key_coupon_id", 0));
		assertEquals("四轮定位5折抢购", open.getStringExtra("key_coupon_name"));

		screen.findViewById(R.id.tv_title_right).performClick();
		assertEquals("目前只支持您所在的城市", ShadowToast.getTextOfLatestToast());

		// type filters: common coupons, then store coupons
		Field left = GrabDealsActivity.class.getDeclaredField("storeLeft");
		left.setAccessible(true);
		ListView types = (ListView) ((ViewLeft) left.get(screen)).findViewById(R.id.listView);
		// The click goes to the row view the filter adapter builds, so that view carries its own
		// click handling. The third row leaves 9 deals and the second row leaves 2.
		types.getAdapter().getView(2, null, types).performClick();
		AppHost.await(() -> rows(screen).getCount() == 9);
		assertEquals(9, rows(screen).getCount());
		types.getAdapter().getView(1, null, types).performClick();
		AppHost.await(() -> rows(screen).getCount() == 2);
		assertEquals(2, rows(screen).getCount());
	}

	@Test
	public void aFailedDealListShowsReloadWhichLoadsIt() throws Exception {
		// While the server fails, the first load shows the failure layout and hides the list.
		// Failure is turned off before reload is tapped, so that reload brings a full page of 10.
		StubServer.failing(true);
		final GrabDealsActivity screen = Robolectric.buildActivity(GrabDealsActivity.class).setup().get();
		AppHost.await(() -> screen.findViewById(R.id.layout_load_fail).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, screen.findViewById(R.id.deals_list).getVisibility());
		StubServer.failing(false);
		screen.findViewById(R.id.layout_reload).performClick();
		AppHost.await(() -> rows(screen).getCount() > 0);
		assertEquals(10, rows(screen).getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.deals_list).getVisibility());
	}

	@Test
	public void aDealIsClaimedOnceThenShowsClaimedAndItsStoreCanBeCalledOpenedAndShared() throws Exception {
		// Deal 3 has a single coupon left, and this test uses it up.
		DealsDetailActivity screen = detail(deal(3));
		assertEquals("详情", text(screen, R.id.tv_title));
		assertEquals("洗车1元抢", text(screen, R.id.name));
		assertEquals("￥1.0", text(screen, R.id.price));
		assertEquals("￥30.0", text(screen, R.id.original_price));
		assertEquals("仅剩1张", text(screen, R.id.num));
		assertEquals("王府井快修店", text(screen, R.id.tv_name));
		assertEquals("所有车型", text(screen, R.id.tv_models));
		assertEquals("2024-01-01至2030-12-31", text(screen, R.id.tv_validity));
		assertEquals("免费抢", text(screen, R.id.grab));

		// signed out: the sign-in screen
		screen.findViewById(R.id.grab).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		// AppHost.next(0) reads the Intent the click has already started, without waiting.
		assertEquals(LoginActivity.class.getName(), AppHost.next(0).getComponent().getClassName());

		AppHost.signIn(1);
		// The second copy is opened before the claim, so it still offers the grab button after the
		// only coupon is gone.
		final DealsDetailActivity other = detail(deal(3));
		// top_grab claims the coupon just as grab does. On success, grab is hidden, robed shows
		// the claimed label, and the key_is_coupons preference is set.
		screen.findViewById(R.id.top_grab).performClick();
		AppHost.await(() -> screen.findViewById(R.id.robed).getVisibility() == View.VISIBLE);
		assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
		assertTrue(PreferenceUtils.getBoolean("key_is_coupons"));
		assertEquals(View.GONE, screen.findViewById(R.id.grab).getVisibility());
		assertEquals("已抢到", text(screen, R.id.robed));
		// the other copy still offers it; the server refuses
		other.findViewById(R.id.grab).performClick();
		// The refusal arrives later and replaces the success toast, so the wait lasts until the
		// text changes.
		AppHost.await(() -> !"领取成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("优惠券已领完", ShadowToast.getTextOfLatestToast());
		assertEquals("已抢光", text(detail(deal(3)), R.id.grab));

		// Once the coupon is claimed, robed opens the voucher list, tell starts ACTION_DIAL with
		// the store number, and the store row opens StoreDetailActivity for store 2.
		screen.findViewById(R.id.robed).performClick();
		assertEquals(MyVouchersListActivity.class.getName(), AppHost.next(0).getComponent().getClassName());
		screen.findViewById(R.id.tell).performClick();
		Intent call = AppHost.next(0);
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:010-65000002", call.getDataString());
		screen.findViewById(R.id.store_layout).performClick();
		Intent store = AppHost.next(0);
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(2, store.getIntExtra("key_store_id", 0));

		screen.findViewById(R.id.imgBtn_title_right).performClick();
		// The share button fills the share content of the social service keyed com.umeng.share.
		// Its private mShareContent is read by reflection and must hold the deal name in hashes,
		// followed by the share link for id 3.
		Field content = UMServiceFactory.getUMSocialService("com.umeng.share").getClass().getDeclaredField("mShareContent");
		content.setAccessible(true);
		assertEquals("#洗车1元抢#http://m.yhzx-one.example:8421/getGrabSharedetail?id=3&uid=0",
				content.get(UMServiceFactory.getUMSocialService("com.umeng.share")));
	}

	@Test
	public void badOrExpiredDealLinksAreRefused() throws Exception {
		// Coupon id 0 makes the screen toast and close at once.
		assertTrue(detail(deal(0)).isFinishing());
		assertEquals("优惠活动不存在", ShadowToast.getTextOfLatestToast());

		// A VIEW Intent carrying a share link is aimed straight at the detail screen; an id that
		// is not a number is refused and the screen closes.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.yhzx-one.example:8421/getGrabSharedetail?id=x3"))
				.setClass(RuntimeEnvironment.getApplication(), DealsDetailActivity.class);
		assertTrue(detail(link).isFinishing());
		assertEquals("优惠券信息有误", ShadowToast.getTextOfLatestToast());

		// The same Intent is reused with id 99: the screen gives the expired toast, opens the
		// deals list and closes.
		link.setData(Uri.parse("http://m.yhzx-one.example:8421/getGrabSharedetail?id=99"));
		DealsDetailActivity expired = detail(link);
		assertEquals("你查看的代金券已过期，您可查看其它优惠", ShadowToast.getTextOfLatestToast());
		assertEquals(GrabDealsActivity.class.getName(), AppHost.next(0).getComponent().getClassName());
		assertTrue(expired.isFinishing());
	}
}
