/*
 * Drives the coupon detail screen through Robolectric against a stub server that is reset before
 * each test. The tests check what a loaded coupon shows, how a claim changes the count and the
 * claim buttons, how two users race for a last coupon, and what a signed-out user, id 0 or an
 * unknown id gets. Screens come either straight from an intent holding key_coupon_id (open) or
 * from the intent the store detail starts when its coupon row is tapped. Between steps,
 * key_user_id is rewritten so that each claim goes out under a chosen id.
 */
package com.lanmero.yhzx.store;

import static com.lanmero.yhzx.store.StoreKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** A coupon (CouponsDetailActivity) and claiming it. */
@RunWith(RobolectricTestRunner.class)
public class CouponsDetailTest {

	@Before
	public void server() {
		// The reopen checks show that the server remembers claims, so without this reset a claim
		// made in one test would change the counts another test expects.
		StubServer.reset();
	}

	/**
	 * Builds the screen from an intent that holds only the coupon id, with no store and no car,
	 * and runs AppHost.next(3000) before returning so callers read the loaded page.
	 */
	private static CouponsDetailActivity open(int couponId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CouponsDetailActivity.class);
		intent.putExtra("key_coupon_id", couponId);
		// setup() takes the activity through its start-up lifecycle, so its load starts here.
		CouponsDetailActivity screen = Robolectric.buildActivity(CouponsDetailActivity.class, intent).setup().get();
		AppHost.next(3000);
		return screen;
	}

	@Test
	public void aStoreCouponFromItsStoreShowsItsTermsAndTheUsersClaimAndItsStoreOpens() throws Exception {
		// Signs in seed user 1, who already holds coupon 1; the claimed-state checks below depend
		// on that.
		StoreKit.signIn();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class);
		intent.putExtra("key_store_id", 1);
		StoreDetailActivity detail = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
		AppHost.next(3000);
		((ListView) detail.findViewById(R.id.coupons_list)).performItemClick(null, 0, 0);
		// Stops the store detail's countdown before the next screen is built, as StoreDetailTest
		// does after each of its tests.
		AppHost.stopCountdown(detail);
		// AppHost.next(0) gives the intent the row tap started, so the coupon screen gets exactly
		// the extras the store detail passed.
		CouponsDetailActivity screen = Robolectric.buildActivity(CouponsDetailActivity.class, AppHost.next(0)).setup().get();
		AppHost.next(3000);

		View page = screen.getWindow().getDecorView();
		assertEquals("优惠券详情", text(page, R.id.tv_title));
		assertEquals("50元保养券", text(page, R.id.name));
		assertEquals("￥50.0", text(page, R.id.price));
		assertFalse(page.findViewById(R.id.original_price).isShown());
		assertEquals("仅剩90张", text(page, R.id.num));
		assertEquals("东城汽车综合维修", text(page, R.id.tv_name));
		assertEquals("所有车型", text(page, R.id.tv_models));
		assertEquals("2024-01-01至2030-12-31", text(page, R.id.tv_validity));
		// user 1 holds one already, the limit is one
		assertEquals("已领取", text(page, R.id.grab));
		// Once the user holds the limit, the bottom claim button and the top one are both
		// disabled.
		assertFalse(page.findViewById(R.id.grab).isEnabled());
		assertFalse(page.findViewById(R.id.top_grab).isEnabled());

		// The call button starts a tel: intent for the store's phone, and the store row opens
		// store 1's detail.
		screen.findViewById(R.id.tell).performClick();
		assertEquals("tel:010-65000001", AppHost.next(0).getDataString());
		screen.findViewById(R.id.store_layout).performClick();
		Intent store = AppHost.next(0);
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(1, store.getIntExtra("key_store_id", 0));
	}

	@Test
	public void aClaimCountsDownAndStopsAtTheLimit() throws Exception {
		StoreKit.signIn();
		CouponsDetailActivity screen = open(2);
		View page = screen.getWindow().getDecorView();
		// Opened by id alone, coupon 2 shows no store row.
		assertFalse(page.findViewById(R.id.store_layout).isShown());
		assertEquals("免费领取", text(page, R.id.grab));
		assertTrue(page.findViewById(R.id.grab).isEnabled());

		// Claims with the top button; AppHost.next(2000) runs before the toast is read, so the
		// claim's reply has been handled.
		page.findViewById(R.id.top_grab).performClick();
		AppHost.next(2000);
		assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
		assertTrue(PreferenceUtils.getBoolean("key_is_coupons"));
		// Right after the claim the count reads 剩余899张, while a fresh load below reads 还剩899张, the
		// same number under a different prefix.
		assertEquals("剩余899张", text(page, R.id.num));
		// the second of two
		assertEquals("已领取", text(page, R.id.grab));
		assertFalse(page.findViewById(R.id.grab).isEnabled());

		// the server has it: reopened, the coupon counts the claim
		page = open(2).getWindow().getDecorView();
		assertEquals("还剩899张", text(page, R.id.num));
		assertFalse(page.findViewById(R.id.grab).isEnabled());
	}

	@Test
	public void theLastCouponGoesToOneUserAndTheOtherGetsTheServersAnswer() throws Exception {
		// Both screens load while one coupon is left, so each user sees 仅剩1张 before either one
		// claims.
		PreferenceUtils.put("key_user_id", 1);
		CouponsDetailActivity first = open(3);
		PreferenceUtils.put("key_user_id", 2);
		CouponsDetailActivity second = open(3);
		assertEquals("仅剩1张", text(second.getWindow().getDecorView(), R.id.num));

		// key_user_id is set back before each click, so each claim goes out under that user's id.
		PreferenceUtils.put("key_user_id", 1);
		first.findViewById(R.id.grab).performClick();
		AppHost.next(2000);
		assertEquals("领取成功", ShadowToast.getTextOfLatestToast());
		PreferenceUtils.put("key_user_id", 2);
		second.findViewById(R.id.grab).performClick();
		AppHost.next(2000);
		// The refused user's button stays enabled, because that screen was not reloaded; only a
		// fresh load of coupon 3 shows 已抢光.
		assertEquals("优惠券已领完", ShadowToast.getTextOfLatestToast());
		assertTrue(second.findViewById(R.id.grab).isEnabled());
		assertEquals("已抢光", text(open(3).getWindow().getDecorView(), R.id.grab));
	}

	@Test
	public void signedOutAClaimGoesToLoginAndABadIdClosesTheScreen() throws Exception {
		// This test never signs in, so the claim stops at a toast and starts LoginActivity.
		CouponsDetailActivity screen = open(4);
		screen.findViewById(R.id.grab).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), AppHost.next(0).getComponent().getClassName());

		// Id 0 gets its own toast and finishes the screen, while the unknown id 99 keeps the
		// screen open on the load-failure layout.
		screen = open(0);
		assertEquals("优惠券信息有误", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());

		screen = open(99);
		assertEquals("优惠券不存在", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.findViewById(R.id.layout_load_fail).isShown());
	}
}
