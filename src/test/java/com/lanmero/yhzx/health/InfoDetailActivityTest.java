/*
 * Opens InfoDetailActivity with an intent naming article 2 of store 1 and drives its BridgeWebView
 * through helpers of CustomWebViewActivityTest. call sends a handler name, JSON data and a
 * callback id to the bridge and returns the answer string, or null when the page gets none. server
 * queries the stub server directly. shared reads the text last shared.
 */
package com.lanmero.yhzx.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.CustomWebViewActivityTest;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.bridgedemo.BridgeWebView;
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

@RunWith(RobolectricTestRunner.class)
public class InfoDetailActivityTest {

	@Before
	public void setUp() {
		StubServer.reset();
	}

	/**
	 * Does not sign in, so the signed-out test can use it as it is. The signed-in test calls
	 * AppHost.signIn before it.
	 */
	private InfoDetailActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InfoDetailActivity.class).putExtra("target_id", 2)
				.putExtra("store_id", 1).putExtra("store_title", "轮胎的保养").putExtra("store_summary", "胎压与换位");
		return Robolectric.buildActivity(InfoDetailActivity.class, intent).setup().get();
	}

	@Test
	public void theArticleLoadsAndItsFavouriteAndFollowCallsAreAnswered() throws Exception {
		AppHost.signIn(1);
		InfoDetailActivity screen = open();
		BridgeWebView web = (BridgeWebView) screen.findViewById(R.id.mywebview);
		// The url carries the article id, the user id and a timestamp that changes every run, so
		// only its start is compared.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://m.yhzx-one.example:8421/getInfoDetail?id=2&uid=1&timstamp="));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.img_loading).getVisibility());
		// the page has loaded
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, screen.findViewById(R.id.img_loading).getVisibility());

		// the seed already holds article 2 among user 1's favourites
		assertTrue(CustomWebViewActivityTest.call(web, "add_favorite", "{}", "a").contains("已收藏"));
		assertTrue(CustomWebViewActivityTest.call(web, "remove_favorite", "{}", "b").contains("已取消收藏"));
		// Adding again after the removal succeeds and sets the key_is_favorites preference.
		assertTrue(CustomWebViewActivityTest.call(web, "add_favorite", "{}", "c").contains("收藏成功"));
		assertTrue(PreferenceUtils.getBoolean("key_is_favorites"));
		// the store comes from the intent, whatever the page sends
		assertTrue(CustomWebViewActivityTest.call(web, "focus_store", "{\"id\":5}", "d").contains("\\\"code\\\":0"));
		assertEquals("关注成功", ShadowToast.getTextOfLatestToast());
		// After the follow call, the server reports user 1 following store 1 but not store 5, the
		// id the page sent.
		assertTrue(CustomWebViewActivityTest.server("isFollowed", 1, 1).contains("\"is_followed\":1"));
		assertTrue(CustomWebViewActivityTest.server("isFollowed", 1, 5).contains("\"is_followed\":0"));

		// the share link carries the user's id; the page gets no answer
		assertNull(CustomWebViewActivityTest.call(web, "shared_news", "{}", "e"));
		assertEquals("胎压与换位#轮胎的保养#http://m.yhzx-one.example:8421/getSharedetail?id=2&uid=1",
				CustomWebViewActivityTest.shared());
	}

	@Test
	public void signedOutAFavouriteOpensTheSignIn() throws Exception {
		InfoDetailActivity screen = open();
		BridgeWebView web = (BridgeWebView) screen.findViewById(R.id.mywebview);
		// Signed out, add_favorite gives the page no answer and starts LoginActivity instead.
		assertNull(CustomWebViewActivityTest.call(web, "add_favorite", "{\"id\":2}", "a"));
		assertEquals(LoginActivity.class.getName(), AppHost.next(0).getComponent().getClassName());
		// removing one has no sign-in check of its own: it opens the sign-in too
		assertNull(CustomWebViewActivityTest.call(web, "remove_favorite", "{\"id\":2}", "b"));
		assertEquals(LoginActivity.class.getName(), AppHost.next(0).getComponent().getClassName());
	}
}
