/*
 * Tests the package detail screen under Robolectric with a stub server that is reset before each
 * test. It covers the prices and comment, the rules page the screen writes to a file and loads
 * into a WebView, and booking, which hands product, store and car on to ReserveActivity. It also
 * covers the refusal for a car the package does not fit, the signed-out redirect to login, and
 * reload after a failed load. Screens come either from the store detail's package row, which
 * passes the car on, or straight from an intent holding key_product_id. The screen field keeps the
 * last screen built, so fromStore and the test bodies share it.
 */
package com.lanmero.yhzx.store;

import static com.lanmero.yhzx.store.StoreKit.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.db.model.Car;
import com.lanmero.yhzx.http.resp.Products;
import com.lanmero.yhzx.http.resp.Stores;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.reserve.ReserveActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

/** A package (PackDetailActivity), opened from its store's detail, and booking it with the car check. */
@RunWith(RobolectricTestRunner.class)
public class PackDetailTest {

	/**
	 * Set by fromStore and by the tests that build the screen directly; the rules check reads its
	 * files directory.
	 */
	private PackDetailActivity screen;

	@Before
	public void server() {
		StubServer.reset();
	}


	/** The store's detail, then a tap on its package row (with the car the detail was given). */
	private PackDetailActivity fromStore(int row, Car car) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class);
		intent.putExtra("key_store_id", 1);
		intent.putExtra("key_car", car);
		// Store 1's detail is built with the given car, and the package row passes that car on;
		// the booking check compares it by model id.
		StoreDetailActivity detail = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
		AppHost.next(3000);
		ListView packs = (ListView) detail.findViewById(R.id.pack_list);
		// On store 1, row 0 is 小保养套餐 and row 1 is 大众专享大保养, as StoreDetailTest shows.
		packs.performItemClick(null, row, 0);
		AppHost.stopCountdown(detail);
		// Builds the package screen from the exact intent the row tap started.
		screen = Robolectric.buildActivity(PackDetailActivity.class, AppHost.next(0)).setup().get();
		AppHost.next(3000);
		return screen;
	}

	@Test
	public void thePackageShowsItsPricesRulesAndCommentAndBooksWithTheCar() throws Exception {
		// signIn returns the default car, the 朗逸, and that car goes to the store detail.
		Car car = StoreKit.signIn();
		View page = fromStore(0, car).getWindow().getDecorView();
		assertEquals("详情", text(page, R.id.tv_title));
		assertEquals("￥199.0", text(page, R.id.price));
		assertEquals("￥299.0", text(page, R.id.original_price));
		assertEquals("张三", text(page, R.id.user_name));
		// the rules page: refund terms, the store card, details, the notice under its heading
		WebView rules = (WebView) page.findViewById(R.id.web_rules);
		// The screen writes rules.html into its files directory and loads it by file URL, so the
		// test checks both the URL and the file's contents.
		File file = new File(screen.getFilesDir(), "rules.html");
		assertEquals("file://" + file.getAbsolutePath(), shadowOf(rules).getLastLoadedUrl());
		String html = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// The page carries the store's name, its phone and a distance in km.
		assertTrue(html.contains("东城汽车综合维修") && html.contains("010-65000001") && html.contains("km"));
		assertTrue(html.contains("使用须知") && html.contains("请提前一天预约。"));

		screen.findViewById(R.id.reserve).performClick();
		Intent book = AppHost.next(0);
		assertEquals(ReserveActivity.class.getName(), book.getComponent().getClassName());
		// The booking carries product 1, store 1 and a car with the same model as the one passed
		// in.
		assertEquals(1, ((Products) book.getSerializableExtra("key_product")).getId());
		assertEquals(1, ((Stores) book.getSerializableExtra("key_store")).getId());
		assertEquals(car.getModelId(), ((Car) book.getSerializableExtra("key_car")).getModelId());
	}

	@Test
	public void aCarThePackageDoesNotCoverIsToldToBookTheStoreAndASignedOutUserLogsIn() throws Exception {
		StoreKit.signIn();
		// 大众专享大保养 is for 大众 only
		Car corolla = StoreKit.car("102", "丰田", "102001", "卡罗拉", "102001001", "2016款 1.2T 自动", 0);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PackDetailActivity.class);
		intent.putExtra("key_product_id", 2);
		intent.putExtra("key_car", corolla);
		screen = Robolectric.buildActivity(PackDetailActivity.class, intent).setup().get();
		AppHost.next(3000);
		screen.findViewById(R.id.top_reserve).performClick();
		assertEquals("您的车型不在服务套餐适用车型范围内，您可直接进行店铺预约", ShadowToast.getTextOfLatestToast());
		// The refusal starts no screen, and the package screen then finishes.
		assertEquals(null, AppHost.next(0));
		assertTrue(screen.isFinishing());

		// With key_user_id at 0, the same intent's booking goes to LoginActivity.
		com.lanmero.yhzx.utils.PreferenceUtils.put("key_user_id", 0);
		screen = Robolectric.buildActivity(PackDetailActivity.class, intent).setup().get();
		AppHost.next(3000);
		screen.findViewById(R.id.reserve).performClick();
		assertEquals(LoginActivity.class.getName(), AppHost.next(0).getComponent().getClassName());
	}

	@Test
	public void anUnknownPackageShowsTheServersAnswerAndAFailedLoadCanBeReloaded() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PackDetailActivity.class);
		intent.putExtra("key_product_id", 99);
		screen = Robolectric.buildActivity(PackDetailActivity.class, intent).setup().get();
		AppHost.next(3000);
		assertEquals("套餐不存在", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.findViewById(R.id.layout_load_fail).isShown());

		// While the stub fails, package 3 never loads and the failure layout shows.
		StubServer.failing(true);
		intent.putExtra("key_product_id", 3);
		screen = Robolectric.buildActivity(PackDetailActivity.class, intent).setup().get();
		AppHost.next(3000);
		assertTrue(screen.findViewById(R.id.layout_load_fail).isShown());
		// a signed-in user's booking waits for the package
		StoreKit.signIn();
		// A tap on reserve before the package has loaded starts nothing, even for a signed-in
		// user.
		screen.findViewById(R.id.reserve).performClick();
		assertNull(shadowOf(screen).getNextStartedActivity());
		StubServer.failing(false);
		// Once the stub answers again, reload loads package 3 and its price of ￥29.0.
		screen.findViewById(R.id.layout_reload).performClick();
		AppHost.next(3000);
		assertFalse(screen.findViewById(R.id.layout_load_fail).isShown());
		assertEquals("￥29.0", text(screen.getWindow().getDecorView(), R.id.price));
	}
}
