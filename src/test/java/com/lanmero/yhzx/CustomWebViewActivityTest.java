/*
 * Drives CustomWebViewActivity under Robolectric, with StubServer answering the app's server
 * calls. The tests check the URL each screen loads, its title, and what each bridge handler does.
 * open builds the screen and keeps its BridgeWebView. call and post invoke the page-side
 * JavaScript interface by reflection, as the bridge script would, and call then waits for the
 * answer evaluated back into the page. server reads server state directly, so a test can see that
 * a bridge call changed it, and shared reads the last share text.
 */
package com.lanmero.yhzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import com.lanmero.yhzx.bridgedemo.BridgeWebView;
import com.lanmero.yhzx.http.url.UrlUtils;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.preferential.DealsDetailActivity;
import com.lanmero.yhzx.store.CouponsDetailActivity;
import com.lanmero.yhzx.store.PackDetailActivity;
import com.lanmero.yhzx.store.StoreDetailActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.umeng.socialize.controller.UMServiceFactory;
import com.zbar.lib.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CustomWebViewActivityTest {

	/**
	 * Host of the app's own pages. The tests show the bridge answering pages on it and ignoring
	 * pages on other hosts.
	 */
	static final String WEB = "http://m.yhzx-one.example:8421";

	private BridgeWebView web;
	/**
	 * Numbers the callbacks cb_1, cb_2 and so on, so each answer can be matched to its own call.
	 */
	private int calls;

	@Before
	public void setUp() {
		// StubServer is reset before each test, because the tests assert on favorites and follows
		// that their own calls create on the server.
		StubServer.reset();
	}

	/** GET of a server call, as the app sends it; the reply's text. */
	public static String server(String name, Object... args) throws Exception {
		// Builds the URL with the app's own UrlUtils, so it matches what the app sends, and adds
		// the current user id as u.
		InputStream in = new URL(UrlUtils.getUrl(name, args) + "?u=" + UrlUtils.getUserId()).openStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0; ) out.write(b);
		return out.toString("UTF-8");
	}

	private CustomWebViewActivity open(Intent intent) {
		// setup takes the activity through create, start and resume, so the page URL has been
		// loaded before the test reads it.
		CustomWebViewActivity screen = Robolectric.buildActivity(CustomWebViewActivity.class, intent).setup().get();
		web = (BridgeWebView) screen.findViewById(R.id.webView);
		return screen;
	}

	private static Intent article(int id) {
		return new Intent(RuntimeEnvironment.getApplication(), CustomWebViewActivity.class).putExtra("target_id", id)
				.putExtra("store_icon", "http://127.0.0.1:8421/img/article-1.png").putExtra("store_title", "机油多久换一次")
				.putExtra("store_summary", "按里程还是按时间？").putExtra("from_activity", true);
	}

	/**
	 * What the bridge script does for window.WebViewJavascriptBridge.callHandler(name, data, cb); the answer given
	 * to cb within 2 s (a server call's time here), or null.
	 */
	public static String call(BridgeWebView web, String name, String data, String cb) throws Exception {
		// The interface is registered as AppBridge. setAccessible is set because its callHandler
		// may not be public.
		Object page = shadowOf(web).getJavascriptInterface("AppBridge");
		Method callHandler = page.getClass().getDeclaredMethod("callHandler", String.class, String.class, String.class);
		callHandler.setAccessible(true);
		callHandler.invoke(page, name, data, cb);
		String answer = null;
		// Up to 30 rounds of a 20 ms sleep plus 50 ms of looper time give a server round trip time
		// to finish. An answer is recognised by the quoted callback name in the last evaluated
		// script, as in _answer('cb_1',...).
		for (int i = 0; i < 30 && answer == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			String js = shadowOf(web).getLastEvaluatedJavascript();
			if (js != null && js.contains("'" + cb + "'")) answer = js;
		}
		return answer;
	}

	/** The text last set on the app's share service. */
	public static Object shared() throws Exception {
		// Reads the private mShareContent field of the share service that UMServiceFactory returns
		// for this descriptor.
		Field content = UMServiceFactory.getUMSocialService("com.umeng.share").getClass().getDeclaredField("mShareContent");
		content.setAccessible(true);
		return content.get(UMServiceFactory.getUMSocialService("com.umeng.share"));
	}

	private String call(String name, String data) throws Exception {
		return call(web, name, data, "cb_" + (++calls));
	}

	/** A call whose handler gives no answer. */
	private void post(String name, String data) throws Exception {
		Object page = shadowOf(web).getJavascriptInterface("AppBridge");
		Method callHandler = page.getClass().getDeclaredMethod("callHandler", String.class, String.class, String.class);
		callHandler.setAccessible(true);
		// An empty callback name means no answer is awaited; one idle runs whatever the handler
		// posted.
		callHandler.invoke(page, name, data, "");
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anArticlePageLoadsAndItsBridgeCallsDoTheirWork() throws Exception {
		AppHost.signIn(1);
		CustomWebViewActivity screen = open(article(1));
		assertEquals("详情", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		String url = shadowOf(web).getLastLoadedUrl();
		// The article id and the signed-in uid come first in the query, then timstamp, and the URL
		// ends with is_app_installed=1.
		assertTrue(url, url.startsWith(WEB + "/getInfoDetail?id=1&uid=1&timstamp="));
		assertTrue(url, url.endsWith("&is_app_installed=1"));

		assertTrue(call("add_favorite", "{\"id\":1}").contains("收藏成功"));
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(PreferenceUtils.getBoolean("key_is_favorites"));
		// Checks that the server stored the favorite, not just that the toast appeared.
		assertTrue(server("getFavorites", 1, 10, 1, "").contains("\"target_id\":1"));
		// A second add of the same id gets the already-favorited answer instead of adding it
		// again.
		assertTrue(call("add_favorite", "{\"id\":1}").contains("已收藏"));
		assertTrue(call("remove_favorite", "{\"id\":1}").contains("已取消收藏"));
		assertFalse(server("getFavorites", 1, 10, 1, "").contains("\"target_id\":1"));

		// The answer carries the server's JSON as an escaped string, so code 0 appears with
		// backslash-escaped quotes.
		assertTrue(call("focus_store", "{\"id\":1}").contains("\\\"code\\\":0"));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		assertTrue(server("isFollowed", 1, 1).contains("\"is_followed\":1"));

		post("shared_news", "{}");
		// The share text is the summary, then the title between # marks, then the share page URL
		// with the article id and uid, all taken from the intent extras and the signed-in user.
		assertEquals("按里程还是按时间？#机油多久换一次#" + WEB + "/getSharedetail?id=1&uid=1", shared());

		post("scan_code", "");
		// next(0) looks for a started activity and idles the looper for at most one 50 ms round.
		assertEquals(CaptureActivity.class.getName(), AppHost.next(0).getComponent().getClassName());
		post("go_storedetail", "{\"id\":1,\"source\":0}");
		Intent store = AppHost.next(0);
		assertEquals(StoreDetailActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(1, store.getIntExtra("key_store_id", 0));
		post("go_couponsdetail", "{\"id\":1,\"source\":0}");
		Intent coupon = AppHost.next(0);
		assertEquals(CouponsDetailActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals(1, coupon.getIntExtra("key_coupon_id", 0));
		post("go_packdetail", "{\"id\":1,\"source\":0}");
		Intent pack = AppHost.next(0);
		assertEquals(PackDetailActivity.class.getName(), pack.getComponent().getClassName());
		assertEquals(1, pack.getIntExtra("key_product_id", 0));
		post("go_grabsdetail", "{\"id\":3,\"source\":0}");
		// The grabs page opens DealsDetailActivity, which gets its id under key_coupon_id, the
		// same key the coupon page uses.
		Intent deal = AppHost.next(0);
		assertEquals(DealsDetailActivity.class.getName(), deal.getComponent().getClassName());
		assertEquals(3, deal.getIntExtra("key_coupon_id", 0));
	}

	@Test
	public void theBridgeAnswersNoPageOnAnotherHostAndAsksForASignIn() throws Exception {
		open(article(1));
		// not signed in: the sign-in screen instead of a request
		assertNull(call("add_favorite", "{\"id\":1}"));
		// Without a sign-in, add_favorite gives no answer and opens LoginActivity, and focus_store
		// shows a toast and does the same.
		assertEquals(LoginActivity.class.getName(), AppHost.next(0).getComponent().getClassName());
		post("focus_store", "{\"id\":1}");
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), AppHost.next(0).getComponent().getClassName());
		post("go_storedetail", "{}");
		// go_storedetail without an id ends in the generic error toast.
		assertEquals("未知的异常", ShadowToast.getTextOfLatestToast());

		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		post("shared_news", "{}");
		// With no active network, shared_news stops at the no-network toast.
		assertEquals("网络未连接，请检查网络设置", ShadowToast.getTextOfLatestToast());

		AppHost.signIn(1);
		// On a page from another host the bridge ignores calls even when signed in: no answer, no
		// scanner started and no favorite stored.
		web.loadUrl("http://pages.other.example/getInfoDetail?id=1");
		assertNull(call("add_favorite", "{\"id\":1}"));
		post("scan_code", "");
		assertNull(AppHost.next(0));
		assertFalse(server("getFavorites", 1, 10, 1, "").contains("\"target_id\":1"));
	}

	@Test
	public void aWebPageLoadsItsUrlWithTheAppsParametersUnderItsTitle() throws Exception {
		AppHost.signIn(1);
		CustomWebViewActivity screen = open(new Intent(RuntimeEnvironment.getApplication(), CustomWebViewActivity.class)
				.putExtra("key_title", "违章查询").putExtra("key_url", "http://m.cheshouye.com/api/weizhang/"));
		assertEquals("违章查询", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://m.cheshouye.com/api/weizhang/?timstamp="));
		// An outside page still gets the app's parameters: timstamp, uid, the location as signed
		// decimals, and then is_app_installed=1.
		assertTrue(url, url.matches(".*&uid=1&lng=[-0-9.]+&lat=[-0-9.]+&is_app_installed=1"));
		// that host is not one the bridge serves
		assertNull(call("add_favorite", "{\"id\":1}"));

		CustomWebViewActivity page = open(new Intent(RuntimeEnvironment.getApplication(), CustomWebViewActivity.class)
				.putExtra("key_url", WEB + "/getSharedetail?id=2"));
		// Without key_title, the title falls back to the app name.
		assertEquals(page.getString(R.string.app_name), ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(WEB + "/getSharedetail?id=2&timstamp="));
		// A page on WEB gets bridge answers even when it is opened by URL instead of by article
		// extras.
		assertTrue(call("add_favorite", "{\"id\":3}").contains("收藏成功"));
	}
}
