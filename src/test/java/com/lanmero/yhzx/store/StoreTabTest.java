/*
 * Exercises MainActivity's store tab under Robolectric: the nearby list, switching city, paging
 * from the footer, filtering, searching, a failed load, and the seller page shown in store-site
 * mode. Each test resets StubServer and seeds places with PlaceHelper. openTab then builds
 * MainActivity, clicks the store tab, waits and returns the list. storeList digs the
 * StoreListFragment out of the tab's child fragments so a test can call onRefresh directly. A city
 * pick is handed back to main through Robolectric's receiveResult, because a shadowed activity's
 * result is not delivered to its caller on its own.
 */
package com.lanmero.yhzx.store;

import static com.lanmero.yhzx.store.StoreKit.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.PlaceHelper;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.location.SelectCityActivity;
import com.lanmero.yhzx.main.MainActivity;
import com.lanmero.yhzx.preferential.DealsDetailActivity;
import com.lanmero.yhzx.reserve.CommentReserveActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.widget.XListView;
import com.lanmero.yhzx.widget.menu.ExpandTabView;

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

/** The store tab (StoreFragment) and its nearby list (StoreListFragment), opened from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class StoreTabTest {

	/**
	 * Set by openTab; any test that calls storeList or dispatches keys to main must call openTab
	 * first.
	 */
	private MainActivity main;

	@Before
	public void places() {
		StubServer.reset();
		// Seeds the location data only if it is absent, before any screen reads it.
		new PlaceHelper(RuntimeEnvironment.getApplication()).initLocationsIfNotExist();
	}


	private XListView openTab() throws Exception {
		// Built fresh on each call, so every test gets its own MainActivity.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.layout_tab_store).performClick();
		AppHost.next(3000);
		return (XListView) main.findViewById(R.id.store_list);
	}

	@Test
	public void theTabListsBeijingStoresNearestFirstAndFollowsTheChosenCity() throws Exception {
		XListView list = openTab();
		// the device is in 北京 (110100): its five stores, nearest first; 徐汇维修中心 is in 上海
		assertEquals(Arrays.asList("王府井快修店", "东城汽车综合维修", "西城美容装饰", "朝阳丰田4S店", "海淀快修连锁"), names(list));

		// The city button starts SelectCityActivity; that same intent is passed to receiveResult
		// below so main can match the result to its request.
		main.findViewById(R.id.btn_select_city).performClick();
		Intent pick = AppHost.next(0);
		assertEquals(SelectCityActivity.class.getName(), pick.getComponent().getClassName());
		SelectCityActivity cities = Robolectric.buildActivity(SelectCityActivity.class, pick).setup().get();
		ListView cityList = (ListView) cities.findViewById(R.id.city_list);
		// The city is found by its label instead of by assuming a fixed position in the adapter.
		int shanghai = -1;
		for (int i = 0; i < cityList.getAdapter().getCount(); i++) {
			if ("上海".equals(cityList.getAdapter().getItem(i))) shanghai = i;
		}
		cityList.performItemClick(null, shanghai, 0);
		assertTrue(cities.isFinishing());
		// The intent the picker finished with is delivered to main as RESULT_OK, as the system
		// would do on return.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
		AppHost.next(3000);
		assertEquals(Arrays.asList("徐汇维修中心"), names(list));
	}

	@Test
	public void aCityWithMoreThanAPageOfStoresPagesOnFromTheFooter() throws Exception {
		XListView list = openTab();
		main.findViewById(R.id.btn_select_city).performClick();
		Intent pick = AppHost.next(0);
		// The picker is skipped here, and a result carrying city 440300 and its name is delivered
		// directly under the same keys the picker uses.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("key_city", 440300).putExtra("key_city_name", "深圳"));
		AppHost.next(3000);
		// 深圳 has eleven stores: the nearest ten, then the farthest from the footer
		assertEquals(10, names(list).size());
		list.findViewById(R.id.xlistview_footer_content).performClick();
		// Polls until the eleventh row arrives instead of waiting a fixed time.
		AppHost.await(() -> names(list).size() == 11);
		assertEquals("福田洗车1号店", names(list).get(10));
	}

	@Test
	public void aFilterReloadsTheListAndTheBackKeyClosesAnOpenFilter() throws Exception {
		XListView list = openTab();
		ExpandTabView tabs = (ExpandTabView) main.findViewById(R.id.expandtabview);
		// Tab 0 holds the service type; tab 1, used below, is the store type.
		assertEquals("服务类型", ((ToggleButton) tabs.getChildAt(0)).getText().toString());

		ToggleButton storeType = (ToggleButton) tabs.getChildAt(1);
		storeType.performClick();
		// Lets the click open its dropdown before the checked state is read.
		AppHost.next(0);
		assertTrue(storeType.isChecked());
		// back closes the dropdown, the tab stays open
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppHost.next(0);
		assertFalse(storeType.isChecked());
		assertFalse(main.isFinishing());
		// No toast: the back key was used by the filter and never reached the activity's
		// double-back exit prompt, which the store-site test shows.
		assertEquals(null, ShadowToast.getTextOfLatestToast());

		// 快修连锁 (type 2)
		storeType.performClick();
		AppHost.next(0);
		// The dropdown is a popup window, so it is found through the application's shadow and not
		// among main's views.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ListView types = (ListView) menu.findViewById(R.id.listView);
		// The row's own view is clicked, as a tap on it would be; the pick then retitles the tab
		// and reloads the list.
		types.getAdapter().getView(2, null, types).performClick();
		AppHost.next(3000);
		assertEquals("快修连锁", storeType.getText().toString());
		assertEquals(Arrays.asList("王府井快修店", "海淀快修连锁"), names(list));
	}

	private StoreListFragment storeList() {
		// get() throws if no StoreFragment has been added, so openTab must run first; the list is
		// taken to be the tab's first child fragment.
		StoreFragment tab = (StoreFragment) main.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof StoreFragment).findFirst().get();
		return (StoreListFragment) tab.getChildFragmentManager().getFragments().get(0);
	}

	@Test
	public void aSearchChecksItsTextThenListsTheMatchesAndARowOpensTheStoreWithTheCar() throws Exception {
		// Signed in before the tab opens so the user's car is passed on into the store detail
		// intent.
		Car car = StoreKit.signIn();
		XListView list = openTab();
		XListView found = (XListView) main.findViewById(R.id.search_store_list);
		EditText text = (EditText) main.findViewById(R.id.edit_search_text);
		View search = main.findViewById(R.id.search_image);

		// A query of only spaces is refused with a toast, and the nearby list stays up.
		text.setText("  ");
		search.performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		assertTrue(list.isShown());
		// and the list still refreshes as the list
		storeList().onRefresh();
		AppHost.next(3000);
		assertTrue(list.isShown());
		assertEquals(5, names(list).size());

		text.setText("快修");
		search.performClick();
		AppHost.next(3000);
		assertTrue(found.isShown());
		assertFalse(list.isShown());
		assertEquals(Arrays.asList("王府井快修店", "海淀快修连锁"), names(found));

		// The same text a second time is refused with a toast.
		search.performClick();
		assertEquals("搜索内容未改变", ShadowToast.getTextOfLatestToast());

		// Position 2 because the header is row 0, so this is the second match, store 5.
		found.performItemClick(null, 2, 0);
		Intent detail = AppHost.next(0);
		assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(5, detail.getIntExtra("key_store_id", 0));
		// Compared by model id, not by object identity, since the car comes back out of a
		// Serializable extra.
		assertEquals(car.getModelId(), ((Car) detail.getSerializableExtra("key_car")).getModelId());

		// clearing the field goes back to the list and the filters
		text.setText("");
		// No search click is needed: the text change alone switches back to the list.
		assertTrue(list.isShown());
		assertTrue(main.findViewById(R.id.expandtabview).isShown());
	}

	@Test
	public void aFailedLoadShowsTheFailViewAndReloadTriesAgain() throws Exception {
		// While failing(true) is set the first load fails, so the fail layout replaces the list.
		StubServer.failing(true);
		XListView list = openTab();
		View tab = main.findViewById(R.id.frame_main_panel);
		View fail = tab.findViewById(R.id.layout_load_fail);
		assertTrue(fail.isShown());
		assertFalse(list.isShown());

		StubServer.failing(false);
		// Reload retries the load once the server answers again.
		tab.findViewById(R.id.layout_reload).performClick();
		AppHost.next(3000);
		assertFalse(fail.isShown());
		assertEquals(5, names(list).size());
	}

	@Test
	public void inStoreWifiModeTheTabShowsTheSellersPageWhoseEntriesWork() throws Exception {
		StoreKit.signIn();
		// These two preferences make the tab show seller 2's page instead of the nearby list.
		PreferenceUtils.put("key_seller_id", 2);
		PreferenceUtils.put("key_is_store_site_open", true);
		openTab();
		View page = main.findViewById(R.id.frame_main_panel);
		assertTrue(page.findViewById(R.id.detail_layout).isShown());
		assertEquals("王府井快修店", StoreKit.text(page, R.id.name));
		assertEquals("营业时间：09:00-19:00", StoreKit.text(page, R.id.office_hours));
		assertEquals(Arrays.asList("精致洗车"), names((ListView) page.findViewById(R.id.pack_list)));

		// user 1 follows this store (seed): the icon offers to unfollow
		page.findViewById(R.id.imgBtn_title_right).performClick();
		ListView choices = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView_items);
		// Item 0 is taken; its toast confirms which choice it was.
		choices.performItemClick(null, 0, 0);
		AppHost.next(2000);
		assertEquals("已取消关注", ShadowToast.getTextOfLatestToast());

		// an activity coupon opens as a deal
		((ListView) page.findViewById(R.id.coupons_list)).performItemClick(null, 0, 0);
		Intent deal = AppHost.next(0);
		assertEquals(DealsDetailActivity.class.getName(), deal.getComponent().getClassName());
		// The coupon's id is passed to the deal screen under key_coupon_id.
		assertEquals(3, deal.getIntExtra("key_coupon_id", 0));
		page.findViewById(R.id.reserve_layout).performClick();
		assertEquals(CommentReserveActivity.class.getName(), AppHost.next(0).getComponent().getClassName());

		// the back key is the activity's again
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		// This test has no @After, so it stops the countdown of each StoreWebFragment under the
		// store tab itself.
		for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
			if (tab instanceof StoreFragment) {
				for (Fragment child : tab.getChildFragmentManager().getFragments()) {
					if (child instanceof StoreWebFragment) AppHost.stopCountdown(child);
				}
			}
		}
	}
}
