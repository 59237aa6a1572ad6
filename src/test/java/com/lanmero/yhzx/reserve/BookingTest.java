/*
 * Robolectric tests, run as user 1 against StubServer, of booking a package in ReserveActivity or
 * a service in CommentReserveActivity, of the remark and voucher screens they open for results,
 * and of PayWaysActivity for an order or a store bill. A booking test fills the form, picks a slot
 * from a popup reached by reflection, submits, and then checks the order the server stored, read
 * through lastOrder. Results from the remark and voucher screens are handed back by hand with
 * receiveResult, because each activity is built separately. Payment tests check the server's order
 * status after Alipay or WeChat answers with a failure.
 */
package com.lanmero.yhzx.reserve;

import static com.lanmero.yhzx.me.OrdersTest.server;
import static com.lanmero.yhzx.me.OrdersTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.Products;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.me.AboutCoinsActivity;
import com.lanmero.yhzx.me.MyOrderListActivity;
import com.lanmero.yhzx.me.OrdersTest;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Booking a package or a service, the remark and voucher pickers, and paying an order or a bill, for seed user 1. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

	/**
	 * Store 1 offers bills at the store and online payment. Store 4 offers neither, which locks
	 * its bookings to paying at the store.
	 */
	private static final Stores STORE_1 = new Gson().fromJson(
			"{\"id\":1,\"name\":\"东城汽车综合维修\",\"is_has_bill\":1,\"is_online_pay\":1}", Stores.class);
	private static final Stores STORE_4 = new Gson().fromJson(
			"{\"id\":4,\"name\":\"西城美容装饰\",\"is_has_bill\":0,\"is_online_pay\":0}", Stores.class);

	@Before
	public void signIn() {
		StubServer.reset();
		OrdersTest.signInUser1();
	}

	/**
	 * Builds a Products from JSON with an id, name, price, services and an HTML detail. The name
	 * and price appear on the booking, and the price is the base for every discount.
	 */
	private static Products product(int id, String name, double price, long services) {
		return new Gson().fromJson("{\"id\":" + id + ",\"name\":\"" + name + "\",\"price\":" + price + ",\"services\":" + services
				+ ",\"detail\":\"<p>套餐</p>\"}", Products.class);
	}

	/** The package booking as PackDetailActivity opens it. */
	private static Activity reserve(Stores store, Products product) {
		// The first loaded car goes under key_car, so the screen shows it in its car row.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ReserveActivity.class).putExtra("key_car", AppLoader.getInstance().getCars().get(0))
				.putExtra("key_store", store).putExtra("key_product", product).putExtra("source", 1);
		return Robolectric.buildActivity(ReserveActivity.class, in).setup().get();
	}

	/** The content of the screen's popup window held in the given field, which must be showing. */
	private static View popup(Activity a, String field) throws Exception {
		// Reads the screen's private PopupWindow by field name. A renamed field fails with
		// NoSuchFieldException, and a closed popup fails the isShowing assertion.
		java.lang.reflect.Field f = a.getClass().getDeclaredField(field);
		f.setAccessible(true);
		PopupWindow w = (PopupWindow) f.get(a);
		assertTrue(w.isShowing());
		return w.getContentView();
	}

	/** Taps the time row, then the first day's slot i in the popup. */
	private static void pickTime(Activity a, int timeRow, int slot) throws Exception {
		a.findViewById(timeRow).performClick();
		// The Intent from AppHost.next is dropped; the call sits between the tap and reading the
		// popup's lists.
		AppHost.next(1500);
		ListView times = (ListView) popup(a, "mTimePopupWindow").findViewById(R.id.time_listview);
		// As the stored orders show, slot positions give hourly times on the first day: slot 0 is
		// 09:00, slot 1 is 10:00 and slot 2 is 11:00.
		times.performItemClick(null, slot, 0);
	}

	/** Opens the time popup again, shows the second day and closes it without a slot. */
	private static void lookAtTheNextDay(Activity a, int timeRow) throws Exception {
		a.findViewById(timeRow).performClick();
		AppHost.next(1500);
		AdapterView<?> days = (AdapterView<?>) popup(a, "mTimePopupWindow").findViewById(R.id.date_listview);
		// Day 1 is picked and the popup is dismissed without a slot, so tests can check that the
		// booking keeps the earlier day and slot, not the day last looked at.
		days.performItemClick(null, 1, 0);
		java.lang.reflect.Field f = a.getClass().getDeclaredField("mTimePopupWindow");
		f.setAccessible(true);
		((PopupWindow) f.get(a)).dismiss();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static JSONObject lastOrder() throws Exception {
		// Reads the first page of 10 of user 1's orders; the newest booking is expected at index
		// 0.
		JSONArray list = server("getOrders", 1, 10, 1, 0).getJSONObject("data").getJSONArray("list");
		return list.getJSONObject(0);
	}

	@Test
	public void aPackageBookedOnlineWithAVoucherAndARemarkGoesToPayment() throws Exception {
		Activity a = reserve(STORE_1, product(1, "小保养套餐", 199, 101));
		AppHost.next(1500);
		assertEquals("大众 朗逸 2015款 1.6L 自动", text(a, R.id.tv_car));
		assertEquals("东城汽车综合维修", text(a, R.id.tv_store));
		assertEquals("小保养套餐", text(a, R.id.tv_item));
		assertEquals("13800000001", text(a, R.id.ed_phone));
		assertEquals("该门店支持到店买单", text(a, R.id.billtips));
		// 200 coins are worth 20.0 yuan, which is ten coins to the yuan.
		assertEquals("(共200个一号币，可抵20.0元)", text(a, R.id.tv_coin));

		pickTime(a, R.id.time, 0);
		// The time row holds the date, two spaces and then the slot, so only its end is checked.
		assertTrue(text(a, R.id.tv_time), text(a, R.id.tv_time).endsWith("  09:00"));

		// the remark screen answers the text typed
		a.findViewById(R.id.remark).performClick();
		Intent toRemark = AppHost.next(100);
		assertEquals(RemarkActivity.class.getName(), toRemark.getComponent().getClassName());
		Activity remark = Robolectric.buildActivity(RemarkActivity.class, toRemark).setup().get();
		type(remark, R.id.edit_summary, "请洗车");
		assertEquals("3/50", text(remark, R.id.num));
		remark.findViewById(R.id.tv_title_right).performClick();
		// The remark screen answers with result code 0x107 and the typed remark, and receiveResult
		// passes that answer to the booking.
		assertEquals(0x107, shadowOf(remark).getResultCode());
		shadowOf(a).receiveResult(toRemark, 0x107, shadowOf(remark).getResultIntent());
		assertEquals("请洗车", text(a, R.id.tv_remark));

		// the voucher list for this booking; user 1 holds one unused 20 yuan coupon for all stores
		a.findViewById(R.id.online_pay).performClick();
		a.findViewById(R.id.tv_vouchers).performClick();
		Intent toVouchers = AppHost.next(100);
		assertEquals(VouchersActivity.class.getName(), toVouchers.getComponent().getClassName());
		// -1 under key_coupon_id means no voucher has been chosen yet.
		assertEquals(-1, toVouchers.getIntExtra("key_coupon_id", 0));
		assertEquals("101001001", toVouchers.getStringExtra("key_car_id"));
		Activity vouchers = Robolectric.buildActivity(VouchersActivity.class, toVouchers).setup().get();
		AppHost.next(1500);
		ListView list = (ListView) vouchers.findViewById(R.id.listView_vouchers);
		assertTrue(AppHost.texts(list).toString(), AppHost.texts(list).contains("一号通用20元券"));
		// Position 1 is the 20 yuan coupon, and choosing it makes the voucher screen finish with
		// RESULT_OK.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(vouchers).getResultCode());
		shadowOf(a).receiveResult(toVouchers, Activity.RESULT_OK, shadowOf(vouchers).getResultIntent());
		assertEquals("一号通用20元券", text(a, R.id.tv_vouchers));
		// 199 minus the 20 yuan voucher leaves 179.0, which is also the price sent to payment and
		// the order's actual_price.
		assertEquals("￥179.0\n(代金券抵20.0)元", text(a, R.id.tv_needpay));

		type(a, R.id.ed_name, "张三");
		a.findViewById(R.id.submit).performClick();
		Intent pay = AppHost.next(2000);
		assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
		assertEquals(PayWaysActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(179.0, pay.getDoubleExtra("price", 0), 0.001);
		// key_pay_from marks a payment begun from a booking; leaving such a payment later goes to
		// the order list.
		assertTrue(pay.getBooleanExtra("key_pay_from", false));
		assertTrue(a.isFinishing());
		JSONObject order = lastOrder();
		assertEquals(pay.getIntExtra("key_order_id", 0), order.getInt("id"));
		assertEquals(10, order.getInt("status"));
		assertEquals(179.0, order.getDouble("actual_price"), 0.001);
		assertEquals("请洗车", order.getString("remark"));
		assertEquals("张三", order.getString("contacts"));
	}

	@Test
	public void aPackageBookingChecksItsFieldsAndCoinsAndBooksOffline() throws Exception {
		Activity a = reserve(STORE_1, product(1, "小保养套餐", 199, 101));
		AppHost.next(1500);
		a.findViewById(R.id.submit).performClick();
		// Submit checks fields in a fixed order: time, contact name, phone, then payment way. Its
		// toast names the first one missing.
		assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.tv_vouchers).performClick();
		assertEquals("请先选择预约时间", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.coin).performClick();
		assertEquals(AboutCoinsActivity.class.getName(), AppHost.next(100).getComponent().getClassName());

		pickTime(a, R.id.time, 1);
		lookAtTheNextDay(a, R.id.time);
		a.findViewById(R.id.submit).performClick();
		assertEquals("请输入联系人", ShadowToast.getTextOfLatestToast());
		type(a, R.id.ed_name, "张三");
		type(a, R.id.ed_phone, "1380000");
		a.findViewById(R.id.submit).performClick();
		// A seven-digit phone raises two toasts: the eleven-digit hint first, then the
		// correct-phone message.
		assertEquals("请输入正确的联系电话", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.showedToast("请输入11位手机号码"));
		type(a, R.id.ed_phone, "13800000001");
		a.findViewById(R.id.submit).performClick();
		assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());

		// coins: more than the balance is cut to it
		a.findViewById(R.id.online_pay).performClick();
		((com.lanmero.yhzx.widget.ShSwitchView) a.findViewById(R.id.switch_view)).setOn(true);
		// 500 coins is cut to the balance of 200, which takes 20.0 yuan off 199 and leaves 179.0.
		type(a, R.id.coin_num, "500");
		assertEquals("你当前只有200个一号币", ShadowToast.getTextOfLatestToast());
		assertEquals("200", text(a, R.id.coin_num));
		assertEquals("￥179.0\n(一号币抵20.0元)", text(a, R.id.tv_needpay));

		// paying at the store drops coins and vouchers; the booking goes to my orders
		a.findViewById(R.id.offline_pay).performClick();
		assertEquals("到店支付不能使用代金券和一号币", text(a, R.id.tv_vouchers));
		a.findViewById(R.id.submit).performClick();
		Intent next = AppHost.next(2000);
		assertEquals(MyOrderListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(PreferenceUtils.getBoolean("key_is_reserve"));
		JSONObject order = lastOrder();
		// payment_mode 1 is the at-store choice, and the coins are stored as 0 even though 200
		// were typed before switching.
		assertEquals(1, order.getInt("payment_mode"));
		assertEquals(0, order.getInt("coins"));
		// the day and slot booked are the ones the time row shows
		assertEquals("10:00", order.getString("order_time"));
		assertTrue(text(a, R.id.tv_time).startsWith(order.getString("order_date") + "  "));
	}

	@Test
	public void clearedCoinsLeaveThePriceWholeAndTheVoucherRowWantsACar() throws Exception {
		Activity a = reserve(STORE_1, product(1, "小保养套餐", 199, 101));
		AppHost.next(1500);
		pickTime(a, R.id.time, 0);
		type(a, R.id.ed_name, "张三");
		a.findViewById(R.id.online_pay).performClick();
		((com.lanmero.yhzx.widget.ShSwitchView) a.findViewById(R.id.switch_view)).setOn(true);
		type(a, R.id.coin_num, "100");
		// 100 coins take 10.0 yuan off 199, leaving 189.0.
		assertEquals("￥189.0\n(一号币抵10.0元)", text(a, R.id.tv_needpay));
		// An empty coin field spends no coins, so payment receives the full 199.0.
		type(a, R.id.coin_num, "");
		a.findViewById(R.id.submit).performClick();
		Intent pay = AppHost.next(2000);
		assertEquals(PayWaysActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(199.0, pay.getDoubleExtra("price", 0), 0.001);

		// booked without a car, the voucher row asks for one
		AppLoader.getInstance().setCars(null);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ReserveActivity.class).putExtra("key_store", STORE_1)
				.putExtra("key_product", product(1, "小保养套餐", 199, 101)).putExtra("source", 1);
		Activity noCar = Robolectric.buildActivity(ReserveActivity.class, in).setup().get();
		AppHost.next(1500);
		pickTime(noCar, R.id.time, 0);
		noCar.findViewById(R.id.online_pay).performClick();
		noCar.findViewById(R.id.tv_vouchers).performClick();
		assertEquals("请选择预约车辆", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aStoreWithoutOnlinePayLocksPaymentAtTheStoreAndShowsTheServersRefusal() throws Exception {
		Activity a = reserve(STORE_4, product(9, "洗车", 30, 301));
		AppHost.next(1500);
		assertEquals("该门店暂不支持到店买单", text(a, R.id.billtips));
		assertEquals(View.VISIBLE, a.findViewById(R.id.onlinetxt).getVisibility());
		// Online payment is disabled and onlinetxt is shown to explain why.
		assertFalse(a.findViewById(R.id.online_pay).isEnabled());
		pickTime(a, R.id.time, 0);
		type(a, R.id.ed_name, "张三");
		a.findViewById(R.id.submit).performClick();
		// The Intent is dropped; the call only comes before the toast is read.
		AppHost.next(2000);
		// product 9 is not sold by store 4: the server's refusal is shown and the page stays
		assertEquals("套餐不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	@Test
	public void aServiceIsBookedWithItsItemTimeAndRemark() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CommentReserveActivity.class).putExtra("key_store", STORE_1).putExtra("source", 1);
		Activity a = Robolectric.buildActivity(CommentReserveActivity.class, in).setup().get();
		// Without key_car in the Intent, the service booking still shows the first loaded car.
		assertEquals("大众 朗逸 2015款 1.6L 自动", text(a, R.id.tv_car));
		a.findViewById(R.id.tv_time).performClick();
		assertEquals("请先选择服务项目", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.submit).performClick();
		assertEquals("请先选择服务项目", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.tv_item).performClick();
		AppHost.next(1500);
		AdapterView<?> items = (AdapterView<?>) popup(a, "mItemPopupWindow").findViewById(R.id.item_list);
		assertTrue(items.getAdapter().getCount() > 0);
		// The first item's service name is kept to check the item row and the stored order_name.
		String first = ((com.lanmero.yhzx.http.resp.Children) items.getAdapter().getItem(0)).getService_name();
		items.performItemClick(null, 0, 0);
		assertEquals(first, text(a, R.id.tv_item));

		pickTime(a, R.id.tv_time, 2);
		lookAtTheNextDay(a, R.id.tv_time);
		a.findViewById(R.id.tv_remark).performClick();
		Intent toRemark = AppHost.next(100);
		assertEquals(RemarkActivity.class.getName(), toRemark.getComponent().getClassName());
		// The remark is handed back directly, as the remark screen would send it: code 0x107 and
		// key_remark.
		shadowOf(a).receiveResult(toRemark, 0x107, new Intent().putExtra("key_remark", "下午到店"));
		// opened again, the remark screen starts from the remark and its count; unchanged, it answers nothing
		a.findViewById(R.id.tv_remark).performClick();
		Intent again = AppHost.next(100);
		assertEquals("下午到店", again.getStringExtra("key_remark"));
		Activity remark = Robolectric.buildActivity(RemarkActivity.class, again).setup().get();
		// The count is the remark's four characters out of the 50 allowed.
		assertEquals("4/50", text(remark, R.id.num));
		remark.findViewById(R.id.tv_title_right).performClick();
		// Submitting unchanged text finishes with RESULT_CANCELED, so the booking keeps the remark
		// it already has.
		assertTrue(remark.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(remark).getResultCode());
		a.findViewById(R.id.submit).performClick();
		assertEquals("请输入联系人", ShadowToast.getTextOfLatestToast());
		type(a, R.id.ed_name, "张三");
		a.findViewById(R.id.submit).performClick();
		Intent next = AppHost.next(2000);
		assertEquals("预约成功", ShadowToast.getTextOfLatestToast());
		assertEquals(MyOrderListActivity.class.getName(), next.getComponent().getClassName());
		JSONObject order = lastOrder();
		// A service booking has no product, so it is stored with product_id 0 and named after the
		// chosen service item.
		assertEquals(0, order.getInt("product_id"));
		assertEquals(first, order.getString("order_name"));
		assertEquals("11:00", order.getString("order_time"));
		assertTrue(text(a, R.id.tv_time).startsWith(order.getString("order_date") + "  "));
		assertEquals("下午到店", order.getString("remark"));
	}

	@Test
	public void anOrderPaidByAlipayFailsAsTheStandInAnswersAndTheServerIsTold() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PayWaysActivity.class).putExtra("key_order_id", 2).putExtra("price", 199.0)
				.putExtra("key_product_name", "小保养套餐").putExtra("key_pay_from", true);
		Activity a = Robolectric.buildActivity(PayWaysActivity.class, in).setup().get();
		assertEquals("选择支付方式", text(a, R.id.tv_title));
		// The bill amount layout is hidden when an existing order is being paid.
		assertEquals(View.GONE, a.findViewById(R.id.paybilllayout).getVisibility());
		// Alipay is the default way. Here it fails, the page stays open, and the server stores
		// order 2 with status 11.
		a.findViewById(R.id.submit).performClick();
		AppHost.next(3000);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals(11, server("getOrder", 1, 2).getJSONObject("data").getInt("status"));

		// WeChat is not on this device
		a.findViewById(R.id.weixinlayout).performClick();
		a.findViewById(R.id.submit).performClick();
		assertEquals("您尚未安装微信", ShadowToast.getTextOfLatestToast());

		// leaving a payment begun from a booking goes to my orders
		a.findViewById(R.id.back).performClick();
		assertEquals(MyOrderListActivity.class.getName(), AppHost.next(100).getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void anOrderPaidByWeChatHearsWeChatsUnpaidAnswerThroughThePayEntry() throws Exception {
		// installed is a static flag that makes WeChat count as installed; finally restores it, so
		// later tests see WeChat missing again.
		WXAPIFactory.installed = true;
		try {
			Intent in = new Intent(RuntimeEnvironment.getApplication(), PayWaysActivity.class).putExtra("key_order_id", 2).putExtra("price", 199.0)
					.putExtra("key_product_name", "小保养套餐");
			Activity a = Robolectric.buildActivity(PayWaysActivity.class, in).setup().get();
			a.findViewById(R.id.weixinlayout).performClick();
			a.findViewById(R.id.submit).performClick();
			// WeChat's answer comes back as an Intent to WXPayEntryActivity carrying a prepayId
			// that starts with wx. Setting up that screen finishes it and passes the failure on to
			// the payment screen.
			Intent answer = AppHost.next(3000);
			assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
			assertTrue(answer.getStringExtra("prepayId").startsWith("wx"));
			Activity entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
			assertTrue(entry.isFinishing());
			AppHost.next(1500);
			assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
			assertFalse(a.isFinishing());
			assertEquals(11, server("getOrder", 1, 2).getJSONObject("data").getInt("status"));
		} finally {
			WXAPIFactory.installed = false;
		}
	}

	@Test
	public void aBillAtAStoreShowsItsDiscountChecksTheAmountAndFailsAtAlipay() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), PayWaysActivity.class).putExtra("pay_bill", true)
				.putExtra("key_store_name", "东城汽车综合维修").putExtra("key_store_id", 1);
		Activity a = Robolectric.buildActivity(PayWaysActivity.class, in).setup().get();
		AppHost.next(1500);
		assertEquals("买单", text(a, R.id.tv_title));
		assertEquals("东城汽车综合维修", text(a, R.id.tv_storename));
		assertEquals("买单享9折", text(a, R.id.tv_discount));
		a.findViewById(R.id.submit).performClick();
		// Submitting without an amount is refused.
		assertEquals("请输入正确的买单金额", ShadowToast.getTextOfLatestToast());
		type(a, R.id.tv_cost, "30000");
		// Amounts over 20000 are cut to 20000, with a toast.
		assertEquals("超过最大交易额度20000", ShadowToast.getTextOfLatestToast());
		assertEquals("20000", text(a, R.id.tv_cost));
		type(a, R.id.tv_cost, "300");
		// 10 percent off 300 gives -30.0 off and 270.0 to pay.
		assertEquals("-￥30.0", text(a, R.id.tv_discountnum));
		assertEquals("￥270.0", text(a, R.id.tv_pay));

		a.findViewById(R.id.submit).performClick();
		AppHost.next(3000);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		// The failed bill is stored first in user 1's paid-order list, with a price of 300.0, an
		// actual_price of 270.0 and status 11.
		JSONObject bill = server("payOrders", 1, 10, 1, 0).getJSONObject("data").getJSONArray("list").getJSONObject(0);
		assertEquals(300.0, bill.getDouble("price"), 0.001);
		assertEquals(270.0, bill.getDouble("actual_price"), 0.001);
		assertEquals(11, bill.getInt("status"));
		// After the failed bill, no other screen is opened.
		assertNull(AppHost.next(100));
	}
}
