/*
 * Tests the per-service store list and the store search under Robolectric, with the stub server
 * reset and place data seeded before each test. service builds StoreListActivity as the home grid
 * would, with a service id, a type and a title, and returns it after AppHost.next(3000). The tests
 * read store names from the list's adapter, switch between the repair-shop and quick tabs, change
 * the sort order and open a store. The search test covers an empty query, a repeated query, a
 * failed load with its reload, a query with no nearby match, and cancel.
 */
package com.lanmero.yhzx.store;

import static com.lanmero.yhzx.store.StoreKit.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.PlaceHelper;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.widget.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Locale;

import stubserver.StubServer;

/** The stores for one service (StoreListActivity, as the home grid opens it) and the store search (SearchStoreActivity). */
@RunWith(RobolectricTestRunner.class)
public class StoreListsTest {

	@Before
	public void places() {
		StubServer.reset();
		// Place data is seeded before any screen is built, so every test starts with it in place.
		new PlaceHelper(RuntimeEnvironment.getApplication()).initLocationsIfNotExist();
	}


	/**
	 * Passes the service id, service_type 1 and the title that the screen shows in its title bar.
	 */
	private static StoreListActivity service(long id, String name) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreListActivity.class);
		intent.putExtra("key_service", id);
		intent.putExtra("service_type", 1);
		intent.putExtra("key_name", name);
		StoreListActivity screen = Robolectric.buildActivity(StoreListActivity.class, intent).setup().get();
		AppHost.next(3000);
		return screen;
	}

	@Test
	public void aServicesStoresComeByTypeWithThePackagesForTheCarAndARowOpensTheStore() throws Exception {
		Car car = StoreKit.signIn();
		StoreListActivity screen = service(101, "小保养");
		assertEquals("小保养", StoreKit.text(screen.getWindow().getDecorView(), R.id.tv_title));
		XListView list = (XListView) screen.findViewById(R.id.store_list);
		// 大修 (type 5) first, with the packages that fit the 朗逸
		assertEquals(Arrays.asList("东城汽车综合维修"), names(list));
		// Adapter position 1 is the first store, because position 0 has no name view and names
		// skips it; that row's nested pack_list holds the packages that fit the 朗逸.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(Arrays.asList("小保养套餐", "大众专享大保养"), names((ListView) row.findViewById(R.id.pack_list)));

		// The quick tab triggers a load of two stores. The switch back to 大修 is checked without
		// AppHost.next, so the first tab's stores come back at once.
		screen.findViewById(R.id.tv_quick).performClick();
		AppHost.next(3000);
		assertEquals(Arrays.asList("王府井快修店", "海淀快修连锁"), names(list));
		screen.findViewById(R.id.tv_major).performClick();
		assertEquals(Arrays.asList("东城汽车综合维修"), names(list));

		// Position 1 opens store 1 and passes along the service id and the signed-in car.
		list.performItemClick(null, 1, 0);
		Intent detail = AppHost.next(0);
		assertEquals(StoreDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("key_store_id", 0));
		assertEquals(101L, detail.getLongExtra("key_service", 0));
		assertEquals(car.getModelId(), ((Car) detail.getSerializableExtra("key_car")).getModelId());
	}

	@Test
	public void theStoresListForAUserWithoutACarAndInACommaDecimalLocale() throws Exception {
		// User 2 with no cars still gets the repair-shop list.
		AppHost.signIn(2);
		AppLoader.getInstance().setCars(null);
		XListView list = (XListView) service(101, "小保养").findViewById(R.id.store_list);
		assertEquals(Arrays.asList("东城汽车综合维修"), names(list));

		Locale locale = Locale.getDefault();
		// Germany's locale writes decimals with a comma. The finally block restores the default,
		// so later tests keep their locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			StoreKit.signIn();
			list = (XListView) service(101, "小保养").findViewById(R.id.store_list);
			assertEquals(Arrays.asList("东城汽车综合维修"), names(list));
			// Building the store row, with its distance, must not throw under the comma locale.
			list.getAdapter().getView(1, null, list);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void withNoRepairShopForTheServiceTheQuickTabOpensAndTheOrderCanChange() throws Exception {
		// Service 301 has no repair shop, so the quick tab is the active one, shown in
		// default_color.
		StoreListActivity screen = service(301, "洗车");
		XListView list = (XListView) screen.findViewById(R.id.store_list);
		assertEquals(Arrays.asList("王府井快修店"), names(list));
		TextView quick = (TextView) screen.findViewById(R.id.tv_quick);
		assertEquals(screen.getResources().getColor(R.color.default_color), quick.getCurrentTextColor());

		TextView order = (TextView) screen.findViewById(R.id.codition);
		order.performClick();
		// The sort popup is read from the application shadow; choosing praise reloads the list and
		// relabels the order view.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		popup.findViewById(R.id.praise).performClick();
		AppHost.next(3000);
		assertEquals("口碑最好", order.getText().toString());
		assertEquals(Arrays.asList("王府井快修店"), names(list));
	}

	@Test
	public void theSearchChecksItsTextListsMatchesReloadsAfterAFailureAndCancelCloses() throws Exception {
		SearchStoreActivity screen = Robolectric.buildActivity(SearchStoreActivity.class).setup().get();
		EditText text = (EditText) screen.findViewById(R.id.edit_search_text);
		XListView list = (XListView) screen.findViewById(R.id.listView_store);

		// An empty query only shows a toast.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());

		text.setText("快修");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHost.next(3000);
		assertEquals(Arrays.asList("王府井快修店", "海淀快修连锁"), names(list));
		// Searching the same text again shows a toast instead of listing anew.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("搜索内容未改变", ShadowToast.getTextOfLatestToast());

		// Position 2 is the second store, 海淀快修连锁, which has id 5.
		list.performItemClick(null, 2, 0);
		Intent detail = AppHost.next(0);
		assertEquals(5, detail.getIntExtra("key_store_id", 0));

		// While the stub fails, the search shows the failure layout, and reload runs the same
		// query again once it recovers.
		StubServer.failing(true);
		text.setText("东城");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHost.next(3000);
		View fail = screen.findViewById(R.id.layout_load_fail);
		assertTrue(fail.isShown());
		StubServer.failing(false);
		screen.findViewById(R.id.layout_reload).performClick();
		AppHost.next(3000);
		assertFalse(fail.isShown());
		assertEquals(Arrays.asList("东城汽车综合维修"), names(list));

		// 福田 is in 深圳, not where the phone is
		text.setText("福田洗车");
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The empty view's appearance is awaited rather than a fixed AppHost.next.
		AppHost.await(() -> screen.findViewById(R.id.tv_empty).isShown());
		assertEquals("附近暂无商家", StoreKit.text(screen.getWindow().getDecorView(), R.id.tv_empty));

		// Cancel finishes the search screen.
		screen.findViewById(R.id.tv_title_cancel).performClick();
		assertTrue(screen.isFinishing());
	}
}
