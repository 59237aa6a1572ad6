/*
 * Opens WXEntryActivity with WeChat answer extras (errCode, code and state) and checks what it
 * does with them. A cancel, a denial or a share only shows a toast. A known account signs in, an
 * unknown one is handed to RegisterActivity, and a bad code or an unreachable server ends with a
 * toast. Codes come from WeChatStandIn.authorize. LoginActivity.TMP_RESULT_STATE is a static
 * shared with the login screen and is reset before each test.
 */
package com.lanmero.yhzx.wxapi;

import static com.lanmero.yhzx.AppHost.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.http.resp.WXUserInfo;
import com.lanmero.yhzx.me.Accounts;
import com.lanmero.yhzx.me.user.LoginActivity;
import com.lanmero.yhzx.me.user.RegisterActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import stubserver.WeChatStandIn;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	@Before
	public void server() {
		StubServer.reset();
		// The field is static, so without this reset a sign-in's RELOAD_INFO would carry into
		// later tests.
		LoginActivity.TMP_RESULT_STATE = LoginActivity.ResultState.DEFAULT;
	}

	/** WXEntryActivity opened by WeChat with a sign-in answer. */
	private static WXEntryActivity answer(int errCode, String code, String state) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
				.putExtra("errCode", errCode).putExtra("code", code).putExtra("state", state);
		return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
	}

	@Test
	public void aCancelADenialAndAShareAnswerJustSaySo() {
		// A share answer is told apart by its state, not its code.
		WXEntryActivity entry = answer(-2, null, "wechat_login_state");
		assertTrue(entry.isFinishing());
		assertEquals("已取消微信授权", ShadowToast.getTextOfLatestToast());
		entry = answer(-4, null, "wechat_login_state");
		assertTrue(entry.isFinishing());
		assertEquals("微信授权被拒绝", ShadowToast.getTextOfLatestToast());
		entry = answer(0, null, "share");
		assertTrue(entry.isFinishing());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
		// key_user_id stays 0 because none of these answers signs anyone in.
		assertEquals(0, PreferenceUtils.getInt("key_user_id"));
	}

	@Test
	public void aKnownWeChatAccountSignsInAndLoginClosesWithIt() throws Exception {
		// the user tapped the WeChat button on the login screen
		ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup().pause();
		WXEntryActivity entry = answer(0, WeChatStandIn.authorize("wx-union-3", "王五"), "wechat_login_state");
		// await polls until the entry screen finishes its sign-in.
		await(entry::isFinishing);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(3, PreferenceUtils.getInt("key_user_id"));
		assertEquals("王五", AppLoader.getInstance().getUser_2().getNickname());
		// Sign-in also stores the XMPP user name in the client_preferences file.
		assertEquals("u3", RuntimeEnvironment.getApplication().getSharedPreferences("client_preferences", Context.MODE_PRIVATE)
				.getString("XMPP_USERNAME", ""));
		assertEquals(LoginActivity.ResultState.RELOAD_INFO, LoginActivity.TMP_RESULT_STATE);
		// back on the login screen, which closes with 259
		login.resume();
		assertTrue(login.get().isFinishing());
		assertEquals(259, shadowOf(login.get()).getResultCode());
		assertEquals(LoginActivity.ResultState.DEFAULT, LoginActivity.TMP_RESULT_STATE);
	}

	@Test
	public void anUnknownAccountRegistersAndABadCodeOrAFailedLoginEndsIt() throws Exception {
		WXEntryActivity entry = answer(0, WeChatStandIn.authorize("wx-union-new", "新用户"), "wechat_login_state");
		// Waits up to 10000 for the register intent, which also means the unknown account was not
		// signed in.
		Intent register = AppHost.next(10000);
		assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
		// The WeChat profile reaches registration under key_weixin_userinfo.
		assertEquals("wx-union-new", ((WXUserInfo) register.getSerializableExtra("key_weixin_userinfo")).getUnionid());
		assertTrue(entry.isFinishing());

		// A code the server never issued; the server's error message is shown as the toast.
		WXEntryActivity bad = answer(0, "not-issued", "wechat_login_state");
		await(bad::isFinishing);
		assertEquals("invalid code", ShadowToast.getTextOfLatestToast());

		// The block runs while Accounts keeps the server down, so even a known account ends with
		// the generic failure toast.
		Accounts.serverDown(() -> {
			WXEntryActivity failed = answer(0, WeChatStandIn.authorize("wx-union-3", "王五"), "wechat_login_state");
			await(failed::isFinishing);
			return null;
		});
		assertEquals("微信授权失败，请稍后重试", ShadowToast.getTextOfLatestToast());
		assertEquals(0, PreferenceUtils.getInt("key_user_id"));
	}
}
