/*
 * Tests the followed-stores list, the coupon lists and the coupon detail screen. Lists may wrap
 * their adapter in a HeaderViewListAdapter, so rows unwraps it before counting or drawing. row
 * then flattens one freshly drawn row into the non-empty texts of all its TextViews, depth first,
 * as a list string such as "[first, second]". The asserts match that string by prefix, substring
 * or pattern. The intents the screens start are checked rather than run, and server-side changes
 * are made between steps to see how the screens reload.
 */
package com.lanmero.yhzx.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.gps.GPS;
import com.lanmero.yhzx.gps.MyLocation;
import com.lanmero.yhzx.store.StoreDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FollowsAndCouponsTest {

	@Before
	public void server() {
		StubServer.reset();
	}

	private static ListAdapter rows(ListView list) {
		// Unwrapping leaves header and footer views out, so getCount is the data rows only and
		// index 0 is the first data row.
		return list.getAdapter() instanceof HeaderViewListAdapter
				? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
	}

	/** The texts of row i as the list's adapter draws it. */
	private static String row(ListView list, int i) {
		return texts(rows(list).getView(i, null, list), new ArrayList<String>()).toString();
	}

	private static List<String> texts(View view, List<String> texts) {
		// A TextView's text is added only when it is non-empty. The loop checks for ViewGroup on
		// every pass, so a plain view adds no children.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
		return texts;
	}

	private static String text(View screen, int id) {
		// Takes any view to search from, so callers can pass a window's decor view.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void followedStoresListOpenAStoreAndShowANewFollowOnReturn() throws Exception {
		AppHost.signIn(1);
		// The controller is kept so the screen can be paused and resumed later.
		ActivityController<MyFollowStoreListActivity> controller = Robolectric.buildActivity(MyFollowStoreListActivity.class).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.listView_store);
		AppHost.await(() -> rows(list).getCount() == 1 && list.isShown());
		assertTrue(row(list, 0), row(list, 0).startsWith("[王府井快修店"));

		list.performItemClick(null, 0, 0);
		Intent store = AppHost.next(0);
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		// The followed store in the seed data has id 2.
		assertEquals(2, store.getIntExtra("key_store_id", 0));

		Me.post("createFollow", "{\"user_id\":1,\"store_id\":3}");
		// The follow was added on the server behind the screen's back. It shows up after pause and
		// resume, so the list reloads on resume.
		controller.pause().resume();
		AppHost.await(() -> rows(list).getCount() == 2);
	}

	@Test
	public void noFollowsShowTheEmptyTextAndAnUnknownUserTheFailView() throws Exception {
		AppHost.signIn(2);
		MyFollowStoreListActivity screen = Robolectric.buildActivity(MyFollowStoreListActivity.class).setup().get();
		AppHost.await(() -> screen.findViewById(R.id.tv_empty).isShown());
		// User 2 follows no stores, so the empty text is shown instead of rows.
		assertEquals("您还没有关注任何店铺", text(screen.getWindow().getDecorView(), R.id.tv_empty));

		AppHost.signIn(99);
		MyFollowStoreListActivity unknown = Robolectric.buildActivity(MyFollowStoreListActivity.class).setup().get();
		// With 99 signed in, the list ends on its fail view, and the server's user-not-found
		// message is shown as a toast.
		AppHost.await(() -> unknown.findViewById(R.id.layout_load_fail).isShown());
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myCouponsListOpensTheDetailWithItsStoreCallAndModels() throws Exception {
		AppHost.signIn(1);
		Car car = new Car();
		car.setUid(1);
		car.setIsDefault(1);
		// User 1's default car is put into AppLoader before the list opens, because the store
		// intent later carries it as key_car.
		AppLoader.getInstance().setCars(Arrays.asList(car));
		// the device's position, as the home tab has it by then
		GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
			@Override
			public void onReceiveLocation(MyLocation loc) {
			}
		}, true);
		MyVouchersListActivity vouchers = Robolectric.buildActivity(MyVouchersListActivity.class).setup().get();
		ListView list = (ListView) vouchers.findViewById(R.id.listView);
		AppHost.await(() -> rows(list).getCount() == 2 && list.isShown());
		// Row 0 is the store coupon. Its price is left open by the .* in the pattern.
		assertTrue(row(list, 0), row(list, 0).matches("\\[店铺券, ￥.*, 50元保养券, 券号:100000000002, 有效期至:2030-12-31\\]"));
		// substring(1, 4) skips the leading "[" and takes the first three characters of row 1's
		// first text.
		assertEquals("一号券", row(list, 1).substring(1, 4));

		list.performItemClick(null, 1, 1);
		Intent open = AppHost.next(0);
		assertEquals(MyCashCouponDetailActivity.class.getName(), open.getComponent().getClassName());
		MyCashCouponDetailActivity detail = Robolectric.buildActivity(MyCashCouponDetailActivity.class, open).setup().get();
		View shown = detail.getWindow().getDecorView();
		AppHost.await(() -> detail.findViewById(R.id.scrollView).isShown());
		assertEquals("50元保养券", text(shown, R.id.cashname));
		assertEquals("￥50.0", text(shown, R.id.price));
		assertEquals("100000000002", text(shown, R.id.number));
		assertEquals("已使用", text(shown, R.id.endstatue));
		assertEquals("东城汽车综合维修", text(shown, R.id.tv_name));
		assertEquals("北京市东城区东长安街8号", text(shown, R.id.tv_address));
		// Only the km suffix is checked, since the number itself follows from the device position.
		assertTrue(text(shown, R.id.tv_distance).endsWith("km"));
		assertEquals("所有车型", text(shown, R.id.tv_models));

		detail.findViewById(R.id.store_layout).performClick();
		Intent store = AppHost.next(0);
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		// The store row opens StoreDetailActivity for store 1, passing the car set above.
		assertEquals(1, store.getIntExtra("key_store_id", 0));
		assertEquals(car.getUid(), ((Car) store.getSerializableExtra("key_car")).getUid());

		detail.findViewById(R.id.tell).performClick();
		Intent dial = AppHost.next(0);
		// The phone button starts ACTION_DIAL, which only opens the dialer, with the store's
		// number as a tel: URI.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:010-65000001", dial.getDataString());
	}

	@Test
	public void aCouponNeedsAnIdAndOneNotMineShowsTheServersMessage() throws Exception {
		AppHost.signIn(1);
		MyCashCouponDetailActivity none = Robolectric.buildActivity(MyCashCouponDetailActivity.class, new Intent()).setup().get();
		// Without key_coupon_id the detail screen finishes at once with the empty-id toast.
		assertTrue(none.isFinishing());
		assertEquals("优惠券编号为空", ShadowToast.getTextOfLatestToast());

		AppHost.signIn(2);
		MyCashCouponDetailActivity other = Robolectric.buildActivity(MyCashCouponDetailActivity.class,
				new Intent().putExtra("key_coupon_id", 1)).setup().get();
		// Coupon 1 is not user 2's, so the screen shows the server's not-found toast and the fail
		// view, and keeps the scroll view hidden.
		AppHost.await(() -> other.findViewById(R.id.layout_load_fail).isShown());
		assertEquals("优惠券不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(other.findViewById(R.id.scrollView).isShown());
	}

	@Test
	public void theCouponTabsListCommonAndStoreCouponsApart() throws Exception {
		AppHost.signIn(1);
		ActivityController<MyCashCouponListActivity> controller = Robolectric.buildActivity(MyCashCouponListActivity.class).setup();
		MyCashCouponListActivity screen = controller.get();
		ViewGroup tabs = (ViewGroup) screen.findViewById(R.id.layout_tabs);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		// Both tab fragments exist from the start, so both lists load without the tabs being
		// switched.
		assertTrue(tabs.getChildAt(0).isSelected());
		Fragment common = screen.getSupportFragmentManager().getFragments().get(0);
		Fragment shop = screen.getSupportFragmentManager().getFragments().get(1);
		ListView commonList = (ListView) common.getView().findViewById(R.id.listView);
		ListView shopList = (ListView) shop.getView().findViewById(R.id.listView);
		AppHost.await(() -> rows(commonList).getCount() == 1 && rows(shopList).getCount() == 1);
		assertTrue(row(commonList, 0).contains("一号通用20元券"));
		assertTrue(row(shopList, 0).contains("50元保养券"));

		// Tapping tab 1 moves the pager and swaps which tab is selected.
		tabs.getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(1).isSelected());
		assertFalse(tabs.getChildAt(0).isSelected());

		commonList.performItemClick(null, 1, 1);
		// The click position is a ListView position, which counts any header views that rows
		// strips out. Position 1 starts the detail for coupon 1.
		assertEquals(1, AppHost.next(0).getIntExtra("key_coupon_id", 0));

		// turned, the screen is made again from its restored tabs, each keeping its own list
		List<Fragment> restored = controller.recreate().get().getSupportFragmentManager().getFragments();
		ListView restoredCommon = (ListView) restored.get(0).getView().findViewById(R.id.listView);
		ListView restoredShop = (ListView) restored.get(1).getView().findViewById(R.id.listView);
		// The test first waits for both restored lists to have any rows, then checks exact counts.
		// A list that loaded twice, or got the other tab's coupons, would fail these checks.
		AppHost.await(() -> rows(restoredCommon).getCount() > 0 && rows(restoredShop).getCount() > 0);
		assertEquals(1, rows(restoredCommon).getCount());
		assertTrue(row(restoredCommon, 0).contains("一号通用20元券"));
		assertEquals(1, rows(restoredShop).getCount());
		assertTrue(row(restoredShop, 0).contains("50元保养券"));
	}
}
