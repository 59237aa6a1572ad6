/*
 * Robolectric tests of MainActivity's Me tab, run against StubServer, which each test resets
 * first. A test builds the main screen, clicks the Me tab, and checks the header text, the badges
 * and which screen each row starts. Signed out, entries ask for login. Signed in through
 * Accounts.signIn, the header, badges and entry screens show. Results delivered back to the
 * activity reload the header and may start the next screen, and sharing depends on an active
 * network. Started intents are popped one at a time from the activity's shadow, so an intent left
 * unread would shift what a later assertion sees.
 */
package com.lanmero.yhzx.me;

import static com.lanmero.yhzx.AppHost.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.health.FavoriteActivity;
import com.lanmero.yhzx.main.MainActivity;
import com.lanmero.yhzx.me.settings.SettingsActivity;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.me.user.PerfectActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MeFragmentTest {

	private MainActivity main;

	@Before
	public void server() {
		// Tests change server data, so a reset before each one stops one test's changes reaching
		// another.
		StubServer.reset();
	}

	/**
	 * Builds a fresh MainActivity through its whole lifecycle. The signed-in test builds its own,
	 * because it must change AppLoader state before creation, and then calls showMeTab.
	 */
	private void openMeTab() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		showMeTab();
	}

	private void showMeTab() throws Exception {
		main.findViewById(R.id.layout_tab_me).performClick();
		// Gives work started by the tab switch up to half a second to run before the views are
		// read.
		AppHost.next(500);
		// Pops one started activity, if any, so a screen started while the tab opened is not taken
		// for one a later row click starts.
		shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Signed in, this view holds the name and the masked mobile on two lines; signed out, it holds
	 * the login prompt.
	 */
	private String header() {
		return ((TextView) main.findViewById(R.id.tv_username)).getText().toString();
	}

	/**
	 * Returns the class name of the activity the row click starts, or null when nothing starts.
	 * The zero wait means only an intent already started counts.
	 */
	private String opens(int row) throws Exception {
		main.findViewById(row).performClick();
		Intent started = AppHost.next(0);
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void signedOutTheEntriesAskForLoginWhileSettingsOpens() throws Exception {
		openMeTab();
		assertEquals("未登录，点击登录", header());
		// Signed out, the coins row does not open coins: it shows a toast, then starts login for a
		// result with its enter and exit animations.
		main.findViewById(R.id.layout_coins).performClick();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(R.anim.slide_in_bottom, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.alpha_hide, shadowOf(main).getPendingTransitionExitAnimationResourceId());

		// Settings opens without a signed-in user.
		assertEquals(SettingsActivity.class.getName(), opens(R.id.setting));
	}

	@Test
	public void signedInTheHeaderBadgesAndEntries() throws Exception {
		Accounts.signIn(1);
		// Both badge flags are set before the screen is built, so their badges show; opening each
		// row later clears its flag.
		PreferenceUtils.put("key_is_reserve", true);
		PreferenceUtils.put("key_is_favorites", true);
		// the home tab's update check finds a newer build
		int installed = AppLoader.versionCode;
		// With the installed version code at 0, the build the server reports counts as newer. The
		// finally block restores it even if the await fails, so other tests see the real value.
		AppLoader.versionCode = 0;
		try {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Blocks until the update check has set isUpgrade, so the Me tab reads a finished
			// result.
			await(AppLoader.getInstance()::isUpgrade);
		} finally {
			AppLoader.versionCode = installed;
		}
		showMeTab();
		assertEquals("有新版本", ((TextView) main.findViewById(R.id.tv_currentVersion)).getText().toString());
		// The mobile keeps its first three and last four digits, with the middle four masked.
		assertEquals("张三\n138****0001", header());
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_newAppoints).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.img_favorites).getVisibility());
		// The focus and coupon badges stay hidden, because no flag was set for them.
		assertEquals(View.GONE, main.findViewById(R.id.img_newFocus).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.img_newCashCoupon).getVisibility());

		assertEquals(MyOrderListActivity.class.getName(), opens(R.id.layout_myAppoints));
		// Visiting the appointments row is what clears its badge flag.
		assertFalse(PreferenceUtils.getBoolean("key_is_reserve"));
		assertEquals(FavoriteActivity.class.getName(), opens(R.id.layout_favorites));
		assertFalse(PreferenceUtils.getBoolean("key_is_favorites"));
		assertEquals(PayRecordListActivity.class.getName(), opens(R.id.paylayout));
		assertEquals(RecommendActivity.class.getName(), opens(R.id.recommend_layout));
		assertEquals(PromotionCodeActivity.class.getName(), opens(R.id.promotion_code_layout));
		assertEquals(CarInfoMgrActivity.class.getName(), opens(R.id.carlayout));
		assertEquals(MyVouchersListActivity.class.getName(), opens(R.id.layout_myCashCoupon));
		assertEquals(CoinsActivity.class.getName(), opens(R.id.layout_coins));
		assertEquals(MyFollowStoreListActivity.class.getName(), opens(R.id.layout_myFocus));
		assertEquals(MyMessageListActivity.class.getName(), opens(R.id.layout_myMessage));
	}

	@Test
	public void theLoginResultsReloadTheHeaderAndLeadOn() throws Exception {
		openMeTab();
		main.findViewById(R.id.layout_avatar).performClick();
		// The login intent is kept so a result can be delivered against it.
		Intent login = shadowOf(main).getNextStartedActivityForResult().intent;

		// 259: signed in
		Accounts.signIn(1);
		shadowOf(main).receiveResult(login, 259, null);
		assertEquals("张三\n138****0001", header());

		// 264: registered, so the profile is completed next (type 0)
		main.findViewById(R.id.layout_avatar).performClick();
		// Now signed in, the avatar opens the user info screen rather than login.
		Intent info = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());
		shadowOf(main).receiveResult(info, 264, null);
		Intent perfect = shadowOf(main).getNextStartedActivity();
		assertEquals(PerfectActivity.class.getName(), perfect.getComponent().getClassName());
		assertEquals(0, perfect.getIntExtra("key_activity_type", -1));
		assertEquals("MeFragment", perfect.getStringExtra("key_name"));

		// 257: logged out, so the header says so and login opens again
		main.findViewById(R.id.layout_avatar).performClick();
		info = shadowOf(main).getNextStartedActivityForResult().intent;
		// The user id is cleared before result 257, so the header reload sees no user and login is
		// started again.
		PreferenceUtils.put("key_user_id", 0);
		shadowOf(main).receiveResult(info, 257, null);
		assertEquals("未登录，点击登录", header());
		assertEquals(LoginActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void shareTheAppNeedsTheNetwork() throws Exception {
		openMeTab();
		// A baseline count: with the default network present, sharing adds no toast.
		int toasts = ShadowToast.shownToastCount();
		main.findViewById(R.id.tv_shareApp).performClick();
		assertEquals(toasts, ShadowToast.shownToastCount());

		ConnectivityManager manager = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the test stands for no connection.
		shadowOf(manager).setActiveNetworkInfo(null);
		main.findViewById(R.id.tv_shareApp).performClick();
		assertEquals("网络未连接，请检查网络设置", ShadowToast.getTextOfLatestToast());
		// With no network, sharing starts nothing and only shows the toast.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertTrue(toasts < ShadowToast.shownToastCount());
	}
}
