/*
 * Drives the discover tab of MainActivity under Robolectric against the stub server. It checks
 * that each row kind opens its own detail screen, that the footer and pull-to-refresh change the
 * row count, and that failures show the reload view or a network dialog. Every test must call
 * openFound first: it stores the FoundFragment and its ListView in fields that rows, view,
 * loadMore and tapRow all read. StubServer.reset in setUp starts each test from the server's reset
 * state.
 */
package com.lanmero.yhzx.found;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.CustomWebViewActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.main.MainActivity;
import com.lanmero.yhzx.preferential.GrabDealsActivity;
import com.lanmero.yhzx.store.CouponsDetailActivity;
import com.lanmero.yhzx.store.StoreDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import stubserver.StubServer;

/**
 * Each test builds its own MainActivity, so no screen state carries over between tests; only the
 * two fields below are shared by the helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class FoundFragmentTest {

	/**
	 * Set by openFound from the fragment manager; it stays null before that, so every helper would
	 * throw if called first.
	 */
	private FoundFragment found;
	/**
	 * The discover list inside the fragment's view, also set by openFound.
	 */
	private ListView list;

	@Before
	public void setUp() {
		StubServer.reset();
	}


	/**
	 * The tab click commits its fragment change on the main looper, so idle() must run that work
	 * before getFragments is scanned. If several FoundFragment instances were listed, the last one
	 * would win. The final wait accepts either the fail layout or at least one row, so both the
	 * success test and the failure test can start from here.
	 */
	private void openFound() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppHost.next(300);
		main.findViewById(R.id.layout_tab_found).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof FoundFragment) found = (FoundFragment) f;
		}
		list = (ListView) found.getView().findViewById(R.id.found_list);
		AppHost.await(() -> view(R.id.layout_load_fail).getVisibility() == View.VISIBLE || rows() > 0);
	}

	/**
	 * Once a ListView has header or footer views it wraps its adapter in a HeaderViewListAdapter.
	 * Unwrapping it counts only data rows, leaving out the pull header and the "more" footer.
	 */
	private int rows() {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The "more" footer under the list. */
	private void loadMore() {
		list.findViewById(R.id.xlistview_footer_content).performClick();
	}

	/**
	 * Looks ids up in the fragment's own view rather than in the activity, so the title and fail
	 * layout belong to this tab.
	 */
	private View view(int id) {
		return found.getView().findViewById(id);
	}

	/**
	 * Row 2, for example, is clicked at list position 3. The Intent returned by AppHost.next is
	 * what the tests inspect for the screen that the tap opened.
	 */
	private Intent tapRow(int row) throws Exception {
		// row 0 is the pull-to-refresh header
		list.performItemClick(null, row + 1, row + 1);
		return AppHost.next(500);
	}

	@Test
	public void theDiscoverItemsOpenTheScreenOfTheirType() throws Exception {
		openFound();
		assertEquals("发现", ((TextView) view(R.id.tv_title)).getText().toString());
		// a page holds 10
		assertEquals(10, rows());

		// The first four seed rows cover the four kinds in order: a coupon, a deal, a shared
		// article and a store, each with the id or url extras its screen reads.
		Intent coupon = tapRow(0);
		assertEquals(CouponsDetailActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals(1, coupon.getIntExtra("key_coupon_id", 0));
		assertEquals(GrabDealsActivity.class.getName(), tapRow(1).getComponent().getClassName());
		Intent page = tapRow(2);
		assertEquals(CustomWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://m.yhzx-one.example:8421/getSharedetail?id=2", page.getStringExtra("key_url"));
		assertEquals("轮胎的保养", page.getStringExtra("key_title"));
		Intent store = tapRow(3);
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(2, store.getIntExtra("key_store_id", 0));

		// One page of 10 plus a second page holding one item gives 11.
		loadMore();
		AppHost.await(() -> rows() == 11);
		assertEquals(11, rows());

		// pull to refresh loads page 1 again in place of the rows
		found.onRefresh();
		AppHost.await(() -> rows() == 10);
		assertEquals(10, rows());
	}

	@Test
	public void aFailedFirstPageShowsReloadAndAFailedLaterPageOffersTheNetworkSettings() throws Exception {
		// With the first page failing, the fail layout replaces the list entirely.
		StubServer.failing(true);
		openFound();
		assertEquals(View.VISIBLE, view(R.id.layout_load_fail).getVisibility());
		assertEquals(View.GONE, list.getVisibility());

		StubServer.failing(false);
		// The reload view fetches page 1 again and swaps the list back in.
		view(R.id.layout_reload).performClick();
		AppHost.await(() -> rows() > 0);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, view(R.id.layout_load_fail).getVisibility());

		// A failed later page keeps the 10 rows already shown and raises the network error dialog.
		StubServer.failing(true);
		loadMore();
		AppHost.await(() -> ShadowDialog.getLatestDialog() != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("网络错误", ((TextView) dialog.findViewById(R.id.tv_dialogTitle)).getText().toString());
		assertEquals(10, rows());
		// The positive button leaves the app for the system Wi-Fi settings.
		dialog.findViewById(R.id.btn_positive).performClick();
		assertEquals("android.settings.WIFI_SETTINGS", AppHost.next(0).getAction());

		// the footer retries the failed page
		StubServer.failing(false);
		loadMore();
		AppHost.await(() -> rows() == 11);
		assertEquals(11, rows());
	}
}
