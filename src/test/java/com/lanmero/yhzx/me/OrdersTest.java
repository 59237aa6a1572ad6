/*
 * Robolectric tests of the order screens for seed user 1, run against StubServer. Before each test
 * the server is reset and user 1 is signed in by writing preferences and AppLoader state directly,
 * with one default car. Helpers read the server's state over HTTP at URLs from UrlUtils, or change
 * it with plain or signed form posts, as the app sends them. Tests use them to set up data outside
 * the screens and to check afterwards what a screen sent. Each test builds activities, lets their
 * loads run through AppHost.next, and compares view text, visibility and started intents with the
 * seed data. They cover order tabs and paging, order detail actions and errors, payment records
 * and refunds, marking messages read, the service catalogue and the store route.
 */
package com.lanmero.yhzx.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.db.model.User;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.reserve.PayWaysActivity;
import com.lanmero.yhzx.store.StoreDetailActivity;
import com.lanmero.yhzx.store.StoreListActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import stubserver.StubServer;

/** My orders, an order's detail, payment records, all services and the route to a store, for seed user 1. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	@Before
	public void signIn() {
		// The reset comes before sign-in, so every test starts from seed data.
		StubServer.reset();
		signInUser1();
	}

	/** User 1 signed in as the app keeps it, with its default car. */
	public static void signInUser1() {
		// Screens read key_user_id to decide whether anyone is signed in; the detail test sets it
		// to 0 to sign out.
		PreferenceUtils.put("key_user_id", 1);
		User user = new User();
		user.setUid(1);
		user.setMobile("13800000001");
		AppLoader.getInstance().setUser(user);
		Car car = new Car();
		car.setUid(1);
		car.setBrandId("101");
		car.setBrandName("大众");
		car.setSeriesId("101001");
		car.setSeriesName("朗逸");
		car.setModelId("101001001");
		car.setModelName("2015款 1.6L 自动");
		// Marks the only car as the default.
		car.setIsDefault(1);
		List<Car> cars = new ArrayList<Car>();
		cars.add(car);
		AppLoader.getInstance().setCars(cars);
	}

	/** The server's data for a GET call, read directly (as the server holds it now). */
	public static JSONObject server(String name, Object... args) throws Exception {
		// The args become part of the URL through UrlUtils.getUrl, and u is added the way the
		// app's GET requests carry it.
		HttpURLConnection c = (HttpURLConnection) new URL(UrlUtils.getUrl(name, args) + "?u=" + UrlUtils.getUserId()).openConnection();
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes the Scanner return the whole body as one token. An empty body
			// would make next throw rather than yield empty JSON.
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	/** A signed POST to the server, as the app makes it; gives its reply. */
	public static JSONObject postSigned(String name, String biz) throws Exception {
		// The timestamp is the current time in milliseconds, so each call signs a fresh string.
		String t = String.valueOf(System.currentTimeMillis());
		// The sign is the MD5 of the user id, the secret, the timestamp and biz joined in this
		// order; the server needs the same order to check it.
		String sign = com.lanmero.yhzx.utils.MD5.encrypt("UserID=" + UrlUtils.getUserId() + "&PSW=" + UrlUtils.getSecret() + "&Timestamp=" + t + "&ID=" + biz);
		return post(name, biz, "&t=" + t + "&s=" + sign);
	}

	/** A plain (unsigned) POST to the server, as the app makes it; gives its reply. */
	public static JSONObject post(String name, String biz) throws Exception {
		// The unsigned form is the shared helper with nothing added after biz.
		return post(name, biz, "");
	}

	private static JSONObject post(String name, String biz, String more) throws Exception {
		// The URL carries no args: every parameter travels in the form body.
		HttpURLConnection c = (HttpURLConnection) new URL(UrlUtils.getUrl(name)).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (java.io.OutputStream out = c.getOutputStream()) {
			// u and biz are URL-encoded here, but more is appended as given, so callers must pass
			// it already form-encoded.
			out.write(("u=" + URLEncoder.encode(UrlUtils.getUserId(), "UTF-8") + "&biz=" + URLEncoder.encode(biz, "UTF-8") + more).getBytes("UTF-8"));
		}
		// HttpURLConnection throws on an HTTP error status, so a rejected request fails the test
		// instead of returning JSON.
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * setClass points the intent at the screen and keeps any extras already put on it.
	 */
	private static Intent open(Class<? extends Activity> screen, Intent intent) {
		return intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), screen);
	}

	@Test
	public void myOrdersShowTabsWithCountsAndOpenAnOrder() throws Exception {
		MyOrderListActivity a = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		// A null result shows that loading the list started no other screen, such as login.
		assertNull(AppHost.next(1500));
		assertEquals("我的预约", text(a, R.id.tv_title));
		// seed: order 2 unpaid (to pay), order 1 ended and not rated (to rate)
		assertEquals("1", text(a, R.id.tv_paying));
		assertEquals("1", text(a, R.id.tv_toevaluate_num));
		assertEquals(View.GONE, a.findViewById(R.id.tv_forservice_num).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.tv_return_money).getVisibility());

		ListView list = listOf(a, MyOrderAllListFragment.class);
		List<String> rows = AppHost.texts(list);
		assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("小保养套餐", "待支付", "预约时间:2024-05-12 09:00",
				"东城汽车综合维修", "￥199.0", "去支付", "已完成", "评价")));
		// The unpaid order is listed before the completed one.
		assertTrue(rows.indexOf("待支付") < rows.indexOf("已完成"));

		// a tap on a tab turns the pager and marks the tab
		View tabs = a.findViewById(R.id.layout_tabs);
		((android.view.ViewGroup) tabs).getChildAt(3).performClick();
		AppHost.next(300);
		assertEquals(3, ((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(((android.view.ViewGroup) tabs).getChildAt(3).isSelected());
		assertFalse(((android.view.ViewGroup) tabs).getChildAt(0).isSelected());
		// The to-rate page lists only the ended order.
		List<String> toRate = AppHost.texts(listOf(a, MyOrderToevaluateListFragment.class));
		assertTrue(toRate.contains("已完成"));
		assertFalse(toRate.contains("待支付"));

		// an ended order not yet rated is rated from its row
		View ended = list.getChildAt(2);
		assertEquals(View.VISIBLE, ended.findViewById(R.id.btn_evaluation).getVisibility());
		ended.findViewById(R.id.btn_evaluation).performClick();
		Intent rate = AppHost.next(100);
		assertEquals(EluationOrderActivity.class.getName(), rate.getComponent().getClassName());
		// The rating screen gets the whole order serialized under key_order, not just its id.
		assertEquals(1, ((com.lanmero.yhzx.http.resp.MyOrderInfo) rate.getSerializableExtra("key_order")).getId());

		// the row's pay button and a tap on the row itself
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent detail = AppHost.next(100);
		assertEquals(MyOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getIntExtra("key_order_id", 0));
		list.getChildAt(1).findViewById(R.id.btn_pay).performClick();
		Intent pay = AppHost.next(100);
		assertEquals(PayWaysActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(2, pay.getIntExtra("key_order_id", 0));
		// The pay button passes both the order id and the order's price.
		assertEquals(199.0, pay.getDoubleExtra("price", 0), 0.001);
	}

	@Test
	public void myOrdersRefreshToTheServersStateAndShowARefusedLoad() throws Exception {
		org.robolectric.android.controller.ActivityController<MyOrderListActivity> c = Robolectric.buildActivity(MyOrderListActivity.class).setup();
		MyOrderListActivity a = c.get();
		AppHost.next(1500);
		// The adapter counts the list's header and footer as well, so 2 is taken off; one order is
		// waiting for payment.
		assertEquals(1, listOf(a, MyOrderForPaymentListFragment.class).getAdapter().getCount() - 2);
		// the order is cancelled elsewhere (as its detail screen does, which flags the change); back on
		// the list, every open page reloads
		c.pause();
		assertEquals(0, post("cancelOrder", "{\"user_id\":1,\"order_id\":2}").getInt("code"));
		// Sets the same flag the detail screen sets after a cancel; a list resumed with it set
		// reloads its pages.
		AppLoader.getInstance().setUpdateStatus(true);
		c.resume();
		AppHost.next(1500);
		List<String> rows = AppHost.texts(listOf(a, MyOrderAllListFragment.class));
		assertTrue(rows.toString(), rows.contains("已取消"));
		assertFalse(rows.contains("待支付"));
		assertEquals(View.GONE, a.findViewById(R.id.tv_paying).getVisibility());
		// The pay page is empty now and its tab count hidden. The list cleared the flag after it
		// reloaded.
		assertEquals(0, listOf(a, MyOrderForPaymentListFragment.class).getAdapter().getCount() - 2);
		assertFalse(AppLoader.getInstance().isUpdateStatus());

		// a user the server does not know: its message, and the page offers a reload
		AppHost.signIn(99);
		MyOrderListActivity b = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		AppHost.next(1500);
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
		// Only the all-orders page is checked for the failure view.
		for (Fragment f : b.getSupportFragmentManager().getFragments()) {
			if (f instanceof MyOrderAllListFragment) {
				assertEquals(View.VISIBLE, f.getView().findViewById(R.id.layout_load_fail).getVisibility());
				assertEquals(View.GONE, f.getView().findViewById(R.id.listView).getVisibility());
			}
		}
	}

	@Test
	public void myOrdersLoadTenAtATimeAndMore() throws Exception {
		java.util.Calendar day = java.util.Calendar.getInstance();
		String[] times = { "09:00", "10:00", "11:00", "14:00", "15:00", "16:00" };
		// Eleven new orders in one-hour slots: i % 6 == 0 moves on a day, so orders 0 to 5 fall on
		// the first day at six times and orders 6 to 10 on the next at five, each slot unique.
		for (int i = 0; i < 11; i++) {
			if (i % 6 == 0) day.add(java.util.Calendar.DAY_OF_MONTH, 1);
			String date = new java.text.SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
			String biz = "{\"user_id\":1,\"store_id\":1,\"product_id\":0,\"service\":101,\"pay_mode\":1,\"order_date\":\"" + date
					+ "\",\"order_time\":\"" + times[i % 6] + "\",\"car_id\":\"101001001\",\"car_name\":\"大众 朗逸\",\"tel\":\"13800000001\","
					+ "\"contacts\":\"张三\",\"service_mode\":1,\"pick_up_add\":\"\",\"remark\":\"\"}";
			// Adding an order takes a signed post.
			assertEquals(0, postSigned("addOrder", biz).getInt("code"));
		}
		MyOrderListActivity a = Robolectric.buildActivity(MyOrderListActivity.class).setup().get();
		AppHost.next(1500);
		// All eleven new orders wait for service.
		assertEquals("11", text(a, R.id.tv_forservice_num));
		MyOrderAllListFragment all = null;
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (f instanceof MyOrderAllListFragment) all = (MyOrderAllListFragment) f;
		}
		ListView list = listOf(a, MyOrderAllListFragment.class);
		android.widget.ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The first page holds ten rows, and a full page leaves the footer visible for more.
		assertEquals(10, rows.getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.xlistview_footer_content).getVisibility());
		all.onLoadMore();
		AppHost.next(1500);
		// The next page brings the rest: 11 new orders plus 2 seed orders make 13. A short page
		// hides the footer.
		assertEquals(13, rows.getCount());
		assertEquals(View.GONE, list.findViewById(R.id.xlistview_footer_content).getVisibility());
		all.onRefresh();
		AppHost.next(1500);
		// Refresh reloads from the first page, back to ten rows.
		assertEquals(10, rows.getCount());
	}

	/**
	 * Finds a pager page by fragment class. A page the pager has not yet created is not in the
	 * fragment manager, so the helper throws.
	 */
	private static ListView listOf(MyOrderListActivity a, Class<? extends Fragment> page) {
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) return (ListView) f.getView().findViewById(R.id.listView);
		}
		throw new AssertionError(page.getSimpleName() + " not created");
	}

	@Test
	public void anUnpaidOrderShowsItsDetailAndIsCancelled() throws Exception {
		Activity a = Robolectric.buildActivity(MyOrderDetailActivity.class,
				open(MyOrderDetailActivity.class, new Intent().putExtra("key_order_id", 2))).setup().get();
		assertNull(AppHost.next(1500));
		assertEquals("待支付", text(a, R.id.tv_status));
		assertEquals("订单编号：20240510100002", text(a, R.id.tv_order_no));
		assertEquals("在线支付", text(a, R.id.tv_payment_mode));
		assertEquals("￥199.0", text(a, R.id.tv_real_pay));
		assertEquals("东城汽车综合维修", text(a, R.id.tv_name));
		assertEquals("2024-05-12 09:00", text(a, R.id.tv_orderTime));
		assertTrue(AppHost.texts(a.findViewById(R.id.tv_remark)).contains("请检查空调"));
		// An unpaid order shows the pay button.
		assertEquals(View.VISIBLE, a.findViewById(R.id.submit_order).getVisibility());

		a.findViewById(R.id.submit_order).performClick();
		Intent pay = AppHost.next(100);
		assertEquals(PayWaysActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(199.0, pay.getDoubleExtra("price", 0), 0.001);
		a.findViewById(R.id.tell).performClick();
		Intent dial = AppHost.next(100);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The phone button dials the store's number.
		assertEquals("tel:010-65000001", dial.getDataString());
		a.findViewById(R.id.store_layout).performClick();
		Intent store = AppHost.next(100);
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(1, store.getIntExtra("key_store_id", 0));

		a.findViewById(R.id.cancel_order).performClick();
		// The cancel goes out only after the dialog's positive button is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		AppHost.next(1500);
		assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
		// After a cancel the screen finishes and sets the update flag for the list.
		assertTrue(a.isFinishing());
		assertTrue(AppLoader.getInstance().isUpdateStatus());
		// The server now holds status 94 for order 2.
		assertEquals(94, server("getOrder", 1, 2).getJSONObject("data").getInt("status"));
	}

	@Test
	public void anEndedOrderShowsNoActionsAndACancelTheServerRefusesIsShown() throws Exception {
		Activity a = Robolectric.buildActivity(MyOrderDetailActivity.class,
				open(MyOrderDetailActivity.class, new Intent().putExtra("key_order_id", 1))).setup().get();
		AppHost.next(1500);
		assertEquals("已完成", text(a, R.id.tv_status));
		assertEquals("到店支付", text(a, R.id.tv_payment_mode));
		// An ended order hides cancel, pay and the remark.
		assertEquals(View.GONE, a.findViewById(R.id.cancel_order).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.submit_order).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.tv_remark).getVisibility());
		// the screen's cancel, if reached, shows the server's refusal and stays
		a.findViewById(R.id.cancel_order).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		AppHost.next(1500);
		assertEquals("订单当前状态不能取消", ShadowToast.getTextOfLatestToast());
		// The server's refusal is shown as a toast, and the screen stays open.
		assertFalse(a.isFinishing());
	}

	@Test
	public void orderDetailChecksItsIdAndShowsAFailedLoad() throws Exception {
		// Signs out by clearing both the stored user id and AppLoader's user.
		PreferenceUtils.put("key_user_id", 0);
		AppLoader.getInstance().setUser(null);
		Robolectric.buildActivity(MyOrderDetailActivity.class,
				open(MyOrderDetailActivity.class, new Intent().putExtra("key_order_id", 2))).setup().get();
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(com.lanmero.yhzx.me.user.LoginActivity.class.getName(), AppHost.next(100).getComponent().getClassName());
		// Signs user 1 back in for the remaining cases.
		signInUser1();

		// With no order id extra, the screen shows a toast and finishes.
		Activity none = Robolectric.buildActivity(MyOrderDetailActivity.class).setup().get();
		assertEquals("订单编号为空", ShadowToast.getTextOfLatestToast());
		assertTrue(none.isFinishing());

		// an order of another user: the server refuses, the page offers a reload
		Activity a = Robolectric.buildActivity(MyOrderDetailActivity.class,
				open(MyOrderDetailActivity.class, new Intent().putExtra("key_order_id", 99))).setup().get();
		AppHost.next(1500);
		// The refused load shows the failure view instead of the content.
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_load_fail).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layout_content).getVisibility());
	}

	@Test
	public void payRecordsListAndOpenABillThatIsRefunded() throws Exception {
		Activity list = Robolectric.buildActivity(PayRecordListActivity.class).setup().get();
		AppHost.next(1500);
		ListView lv = (ListView) list.findViewById(R.id.listView);
		List<String> rows = AppHost.texts(lv);
		assertTrue(rows.toString(), rows.containsAll(java.util.Arrays.asList("东城汽车综合维修", "2024-05-02 10:00:00", "￥ 270.0")));
		// Position 1 is the first record after the header, which belongs to order 1.
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		Intent open = AppHost.next(100);
		assertEquals(PayRecordDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("key_order_id", 0));

		// The intent the list started is reused to open the detail screen.
		Activity a = Robolectric.buildActivity(PayRecordDetailActivity.class, open).setup().get();
		AppHost.next(1500);
		// Seed bill 1 was paid 270.0 against a price of 300.0, and its promotion row and refund
		// button are shown.
		assertEquals("￥270.0", text(a, R.id.tv_actual_price));
		assertEquals("￥300.0", text(a, R.id.tv_price));
		assertEquals("支付成功", text(a, R.id.tv_status));
		assertEquals("B20240502100001", text(a, R.id.tv_orderNo));
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_promotion).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_refund).getVisibility());
		a.findViewById(R.id.btn_refund).performClick();
		AppHost.next(1500);
		assertEquals("已申请退款", ShadowToast.getTextOfLatestToast());
		// After the refund request, the server holds status 20 for the bill.
		assertEquals(20, server("payOrder", 1, 1).getJSONObject("data").getInt("status"));
		// a second refund is refused by the server, and its answer is shown
		a.findViewById(R.id.btn_refund).performClick();
		AppHost.next(1500);
		assertEquals("当前状态不能取消", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payRecordsLoadTenAtATimeUntilAShortPage() throws Exception {
		// Twelve bills paid by post join the one seed bill, making 13 records.
		for (int i = 0; i < 12; i++) {
			assertEquals(0, postSigned("pay_bill", "{\"store_id\":2,\"category\":1,\"price\":50,\"actual_price\":50,\"coins\":0,"
					+ "\"product_id\":0,\"pay_type\":1,\"trade_type\":3,\"uid\":1}").getInt("code"));
		}
		PayRecordListActivity a = Robolectric.buildActivity(PayRecordListActivity.class).setup().get();
		AppHost.next(1500);
		ListView list = (ListView) a.findViewById(R.id.listView);
		android.widget.ListAdapter rows = ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		assertEquals(10, rows.getCount());
		assertEquals(View.VISIBLE, list.findViewById(R.id.xlistview_footer_content).getVisibility());
		a.onLoadMore();
		AppHost.next(1500);
		// Load more adds the last three rows; that short page hides the footer.
		assertEquals(13, rows.getCount());
		assertEquals(View.GONE, list.findViewById(R.id.xlistview_footer_content).getVisibility());
	}

	@Test
	public void screensOpenedFromAMessageMarkItRead() throws Exception {
		// Each screen opened as if from a notification, with key_notifier_read set, marks the
		// message whose id it is given as read.
		Robolectric.buildActivity(MyOrderListActivity.class, open(MyOrderListActivity.class, new Intent())
				.putExtra("key_notifier_read", true).putExtra("key_message_id", 1)).setup();
		Robolectric.buildActivity(MyOrderDetailActivity.class, open(MyOrderDetailActivity.class, new Intent()).putExtra("key_order_id", 2)
				.putExtra("key_notifier_read", true).putExtra("key_message_id", 2)).setup();
		Robolectric.buildActivity(PayRecordDetailActivity.class, open(PayRecordDetailActivity.class, new Intent()).putExtra("key_order_id", 1)
				.putExtra("key_notifier_read", true).putExtra("key_message_id", 3)).setup();
		AppHost.next(1500);
		// With all three screens built, every message on user 1's first page of ten has status 1.
		org.json.JSONArray messages = server("getMyMessage", 1, 0, 10, 0).getJSONArray("data");
		for (int i = 0; i < messages.length(); i++) {
			assertEquals(messages.getJSONObject(i).toString(), 1, messages.getJSONObject(i).getInt("status"));
		}
	}

	@Test
	public void allServicesOpenAServicesStoreList() throws Exception {
		Activity a = Robolectric.buildActivity(ServiceTypeActivity.class).setup().get();
		AppHost.next(1500);
		assertEquals("全部服务", text(a, R.id.tv_title));
		ListView list = (ListView) a.findViewById(R.id.servicelist);
		List<String> shown = AppHost.texts(list);
		assertTrue(shown.toString(), shown.containsAll(java.util.Arrays.asList("保养", "小保养", "大保养", "维修", "钣金喷漆", "轮胎", "四轮定位")));
		// The grid holds 4 cells: the group's two services plus two blank cells that fill the row.
		android.widget.GridView grid = (android.widget.GridView) list.getChildAt(1).findViewById(R.id.gridview);
		assertEquals(4, grid.getAdapter().getCount());
		// Position 1 is the second service, which opens the store list with its name and its
		// service id as a long.
		grid.performItemClick(null, 1, 0);
		Intent stores = AppHost.next(100);
		assertEquals(StoreListActivity.class.getName(), stores.getComponent().getClassName());
		assertEquals("钣金喷漆", stores.getStringExtra("key_name"));
		assertEquals(202L, stores.getLongExtra("key_service", 0));
		// a blank cell filling the row opens nothing, and the shared list keeps its two services
		grid.performItemClick(null, 3, 0);
		assertNull(AppHost.next(100));
		assertEquals(2, AppLoader.getInstance().getServiceList().get(1).getChildren().size());
	}

	@Test
	public void routeToAStoreStartsNavigationOnceThePlanIsReady() throws Exception {
		// The coordinates go in as float extras.
		Intent in = open(StoreRouteActivity.class, new Intent()).putExtra("key_my_lng", 116.40f).putExtra("key_my_lat", 39.91f)
				.putExtra("key_lng", 116.41f).putExtra("key_lat", 39.92f).putExtra("key_order_name", "东城汽车综合维修");
		Activity a = Robolectric.buildActivity(StoreRouteActivity.class, in).setup().get();
		AppHost.next(300);
		// A map view is added to layout_map once the screen is set up.
		assertEquals(1, ((android.view.ViewGroup) a.findViewById(R.id.layout_map)).getChildCount());
		a.findViewById(R.id.img_goNavigation).performClick();
		Intent navi = AppHost.next(100);
		assertEquals(BNavigatorActivity.class.getName(), navi.getComponent().getClassName());
		// end_y is the latitude times 100000, so 39.92 gives 3992000. The delta of 1 allows for
		// float rounding.
		assertEquals(3992000, navi.getIntExtra("end_y", 0), 1);
		assertEquals("东城汽车综合维修", navi.getStringExtra("end_name"));
		Activity guide = Robolectric.buildActivity(BNavigatorActivity.class, navi).setup().get();
		// The navigator screen is built from the intent the route screen started.
		assertNotNull(guide.getWindow().getDecorView());

		Activity noPlace = Robolectric.buildActivity(StoreRouteActivity.class,
				open(StoreRouteActivity.class, new Intent()).putExtra("key_lng", 116.41f)).setup().get();
		assertEquals("没有位置信息，无法规划路线", ShadowToast.getTextOfLatestToast());
		assertTrue(noPlace.isFinishing());
	}
}
