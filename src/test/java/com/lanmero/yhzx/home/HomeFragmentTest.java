/*
 * Checks the home tab of MainActivity against the stub server. It covers the service grid and
 * banners opening their screens, the upgrade dialog for old builds, and the reload and refresh
 * paths after failed loads. setUp saves AppLoader's static versionCode and umengChannel and
 * tearDown restores them, because tests overwrite these process-wide fields. openHome waits until
 * the grid has more than its one trailing cell, meaning the getIndex services have arrived.
 */
package com.lanmero.yhzx.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.lanmero.api.HttpUtils;
import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.CustomWebViewActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.health.CarHealthActivity;
import com.lanmero.yhzx.main.MainActivity;
import com.lanmero.yhzx.me.ServiceTypeActivity;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.preferential.DealsDetailActivity;
import com.lanmero.yhzx.store.StoreDetailActivity;
import com.lanmero.yhzx.store.StoreListActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.widget.SwipeRefreshLayout;
import com.lanmero.yhzx.widget.ViewFlow;
import com.zbar.lib.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

	/**
	 * Saved copies of AppLoader statics, restored after each test.
	 */
	private int versionCode;
	private String channel;

	@Before
	public void setUp() {
		StubServer.reset();
		versionCode = AppLoader.versionCode;
		channel = AppLoader.umengChannel;
	}

	@After
	public void tearDown() {
		AppLoader.versionCode = versionCode;
		AppLoader.umengChannel = channel;
	}


	private MainActivity openHome() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.await(() -> ((GridView) main.findViewById(R.id.item_list)).getCount() > 1);
		return main;
	}

	/**
	 * Clicks the view and returns the Intent that AppHost.next yields, or null when nothing was
	 * started.
	 */
	private static Intent tap(View v) throws Exception {
		v.performClick();
		return AppHost.next(500);
	}

	/**
	 * The grid has no header, so positions are used as they are.
	 */
	private static Intent tapCell(GridView grid, int position) throws Exception {
		grid.performItemClick(null, position, position);
		return AppHost.next(500);
	}

	@Test
	public void bannerAndServicesFromGetIndexOpenTheirScreens() throws Exception {
		MainActivity main = openHome();
		GridView grid = (GridView) main.findViewById(R.id.item_list);
		// four services of getIndex and the trailing "all services" cell
		assertEquals(5, grid.getCount());
		// Signed out, a service cell opens the sign-in screen.
		assertEquals(LoginActivity.class.getName(), tapCell(grid, 0).getComponent().getClassName());

		// Storing a user id counts as signed in. Cell 1 then opens the store list for service 102
		// under its name.
		PreferenceUtils.put("key_user_id", 1);
		Intent store = tapCell(grid, 1);
		assertEquals(StoreListActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(102L, store.getLongExtra("key_service", 0));
		assertEquals("大保养", store.getStringExtra("key_name"));
		// Cell 4 is the trailing cell, which opens the full service list.
		assertEquals(ServiceTypeActivity.class.getName(), tapCell(grid, 4).getComponent().getClassName());

		// the three banners of the seed: a store, a deal and an article
		ViewFlow flow = (ViewFlow) main.findViewById(R.id.viewflow);
		// Adapter positions 3000, 3001 and 3002 give the three seed banners in turn.
		Intent first = tap(flow.getAdapter().getView(3000, null, flow));
		assertEquals(StoreDetailActivity.class.getName(), first.getComponent().getClassName());
		assertEquals(1, first.getIntExtra("key_store_id", 0));
		Intent deal = tap(flow.getAdapter().getView(3001, null, flow));
		assertEquals(DealsDetailActivity.class.getName(), deal.getComponent().getClassName());
		assertEquals(3, deal.getIntExtra("key_coupon_id", 0));
		Intent article = tap(flow.getAdapter().getView(3002, null, flow));
		assertEquals(CustomWebViewActivity.class.getName(), article.getComponent().getClassName());
		assertTrue(article.getBooleanExtra("from_activity", false));
		assertEquals(1, article.getIntExtra("target_id", 0));
		assertEquals("机油多久换一次", article.getStringExtra("store_title"));

		// Violation queries open an outside page in CustomWebViewActivity under its own title.
		Intent violation = tap(main.findViewById(R.id.layout_violationQueries));
		assertEquals(CustomWebViewActivity.class.getName(), violation.getComponent().getClassName());
		assertEquals("违章查询", violation.getStringExtra("key_title"));
		assertEquals("http://m.cheshouye.com/api/weizhang/", violation.getStringExtra("key_url"));
		assertEquals(CarHealthActivity.class.getName(), tap(main.findViewById(R.id.layout_carhealth)).getComponent().getClassName());
		assertEquals(CaptureActivity.class.getName(), tap(main.findViewById(R.id.imgBtn_title_right)).getComponent().getClassName());
	}

	@Test
	public void anOldBuildIsOfferedTheUpgradeAndAForcedOneCannotIgnoreIt() throws Exception {
		// A versionCode of 0 makes the build older than the server's, so the upgrade dialog
		// appears with an ignore button.
		AppLoader.versionCode = 0;
		openHome();
		AppHost.await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("修复已知问题", ((TextView) dialog.findViewById(R.id.tv_dialogMsg)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_negative).getVisibility());
		assertTrue(AppLoader.getInstance().isUpgrade());
		dialog.findViewById(R.id.btn_negative).performClick();
		assertFalse(dialog.isShowing());
		// Ignoring closes the dialog and starts nothing.
		assertNull(AppHost.next(0));

		// Clearing the shadow's latest dialog makes the next wait see only the new dialog.
		ShadowDialog.reset();
		// The legacy channel makes the upgrade forced. The ignore button is gone, the positive
		// button opens the share page in a browser, and the dialog stays up and cannot be
		// cancelled.
		AppLoader.umengChannel = "legacy";
		openHome();
		AppHost.await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog forced = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, forced.findViewById(R.id.btn_negative).getVisibility());
		forced.findViewById(R.id.btn_positive).performClick();
		Intent view = AppHost.next(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://m.yhzx-one.example:8421/shareApp", view.getDataString());
		assertTrue(forced.isShowing());
		assertFalse(shadowOf(forced).isCancelable());
	}

	@Test
	public void aFailedLoadShowsTheReloadViewReloadBringsTheHomeBackAndAFailedRefreshKeepsIt() throws Exception {
		// getIndex answers stay cached for 5 s; this load must reach the server
		Field cache = HttpUtils.class.getDeclaredField("CACHE");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		StubServer.failing(true);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.await(() -> main.findViewById(R.id.layout_load_fail).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_load_fail).getVisibility());
		StubServer.failing(false);
		main.findViewById(R.id.layout_reload).performClick();
		AppHost.await(() -> ((GridView) main.findViewById(R.id.item_list)).getCount() > 1);
		assertEquals(View.GONE, main.findViewById(R.id.layout_load_fail).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.swipe_refresh).getVisibility());

		// a pull to refresh that fails keeps the home as it is and stops the spinner
		((Map<?, ?>) cache.get(null)).clear();
		StubServer.failing(true);
		final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh);
		// Setting the spinner by hand and calling onRefresh directly stands in for a pull gesture.
		swipe.setRefreshing(true);
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof HomeFragment) ((HomeFragment) f).onRefresh();
		}
		AppHost.await(() -> !swipe.isRefreshing());
		assertFalse(swipe.isRefreshing());
		assertEquals(View.GONE, main.findViewById(R.id.layout_load_fail).getVisibility());
		// The grid still shows the 5 cells from the earlier load.
		assertEquals(5, ((GridView) main.findViewById(R.id.item_list)).getCount());
	}
}
