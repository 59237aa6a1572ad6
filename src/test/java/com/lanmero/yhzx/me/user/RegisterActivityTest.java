/*
 * Tests RegisterActivity under Robolectric. Each test resets StubServer and
 * LoginActivity.TMP_RESULT_STATE, builds a fresh screen, and hands it to AppHost.stopCountdown
 * afterwards. sendCode types a mobile, asks for an SMS code, waits for the sent toast and reads
 * the issued code back from StubServer. A plain registration answers 264 and signs the new user
 * in; a WeChat registration, opened with a WXUserInfo extra, reports through the static
 * TMP_RESULT_STATE instead, which is why that static is reset before each test.
 */
package com.lanmero.yhzx.me.user;

import static com.lanmero.yhzx.AppHost.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.*;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.WXUserInfo;
import com.lanmero.yhzx.me.Accounts;
import com.lanmero.yhzx.me.UserAgreementActivity;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.widget.CustomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	/**
	 * Unregistered after a reset, so it can get a code and register; 13800000001 is the registered
	 * mobile used for the refusal.
	 */
	private static final String NEW_MOBILE = "13900000009";

	private RegisterActivity reg;

	@Before
	public void open() {
		StubServer.reset();
		// TMP_RESULT_STATE is static and outlives a test, so it goes back to DEFAULT to keep the
		// WeChat test's REG_SUCCESS check from passing on an earlier value.
		LoginActivity.TMP_RESULT_STATE = LoginActivity.ResultState.DEFAULT;
		reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
	}

	@After
	public void stopCountdown() throws Exception {
		AppHost.stopCountdown(reg);
	}

	private void type(int field, String text) {
		((EditText) reg.findViewById(field)).setText(text);
	}

	private Button sendButton() {
		return (Button) reg.findViewById(R.id.btn_sendVerifyCode);
	}

	/** Sends the code for the mobile typed and gives the code the server stand-in issued. */
	private String sendCode(String mobile) throws Exception {
		type(R.id.edit_mobilePhone, mobile);
		sendButton().performClick();
		// Only the toast is awaited here; the test that checks the countdown waits for the button
		// label itself.
		await(() -> "验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		return StubServer.authCode(Long.parseLong(mobile));
	}

	@Test
	public void theSmsCodeCountsDownAndARegistrationSignsTheUserInAndAnswers264() throws Exception {
		assertEquals("注册", ((TextView) reg.findViewById(R.id.tv_title)).getText().toString());
		String code = sendCode(NEW_MOBILE);
		// the countdown: "120秒后重发", "119秒后重发", ...
		await(() -> sendButton().getText().toString().matches("1[0-2][0-9]秒后重发"));
		// The send button stays disabled while the countdown runs.
		assertFalse(sendButton().isEnabled());

		type(R.id.edit_verifyCode, code);
		type(R.id.edit_password, "abc123");
		reg.findViewById(R.id.btn_register).performClick();
		await(reg::isFinishing);
		// The new user id is not known in advance, so it is read from preferences; the XMPP
		// username is u plus that id, e.g. u7 for id 7.
		assertEquals(264, shadowOf(reg).getResultCode());
		int uid = PreferenceUtils.getInt("key_user_id");
		assertEquals(NEW_MOBILE, AppLoader.getInstance().getUser_2().getMobile());
		assertEquals(NEW_MOBILE, Accounts.data("getUserInfo/" + uid).getAsJsonObject().get("mt").getAsString());
		assertEquals("u" + uid, RuntimeEnvironment.getApplication()
				.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).getString("XMPP_USERNAME", ""));
		// The last toast after a plain registration asks the user to complete the car information.
		assertEquals("请完善您的车辆信息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theInputChecksAndTheServersRefusals() throws Exception {
		((CheckBox) reg.findViewById(R.id.chk_userAgreement)).setChecked(false);
		// The agreement is checked before any field, so with it unticked the click stops there
		// even though every field is empty.
		reg.findViewById(R.id.btn_register).performClick();
		assertEquals("请先阅读并同意用户协议", ShadowToast.getTextOfLatestToast());
		((CheckBox) reg.findViewById(R.id.chk_userAgreement)).setChecked(true);

		type(R.id.edit_mobilePhone, "1390000");
		reg.findViewById(R.id.btn_register).performClick();
		assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
		// The send button applies the same 11-digit rule before asking for a code.
		sendButton().performClick();
		assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
		type(R.id.edit_mobilePhone, NEW_MOBILE);
		type(R.id.edit_verifyCode, "12");
		reg.findViewById(R.id.btn_register).performClick();
		assertEquals("请输入6位数字验证码", ShadowToast.getTextOfLatestToast());
		type(R.id.edit_verifyCode, "123456");
		// Checks run in the order agreement, mobile, code, password, each click reporting only the
		// first failure.
		type(R.id.edit_password, "123");
		reg.findViewById(R.id.btn_register).performClick();
		assertEquals("密码至少6位", ShadowToast.getTextOfLatestToast());

		// a registered mobile gets no code, and the button comes back
		type(R.id.edit_mobilePhone, "13800000001");
		sendButton().performClick();
		await(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> sendButton().isEnabled());
		assertEquals("重新发送", sendButton().getText().toString());

		// a wrong code
		String code = sendCode(NEW_MOBILE);
		// Chooses a code that cannot equal the issued one, so the refusal does not depend on which
		// code was sent.
		type(R.id.edit_verifyCode, code.equals("000000") ? "111111" : "000000");
		type(R.id.edit_password, "abc123");
		reg.findViewById(R.id.btn_register).performClick();
		await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());

		// a failed request
		Accounts.serverDown(() -> {
			reg.findViewById(R.id.btn_register).performClick();
			await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
			return null;
		});
		assertFalse(reg.isFinishing());
		assertEquals(0, PreferenceUtils.getInt("key_user_id"));
	}

	@Test
	public void theUserAgreementOpensFromItsLink() throws Exception {
		reg.findViewById(R.id.tv_userAgreement).performClick();
		Intent intent = AppHost.next(0);
		assertEquals(UserAgreementActivity.class.getName(), intent.getComponent().getClassName());
		// The agreement screen is built from the intent the link started, so whatever that intent
		// carries reaches it.
		Activity agreement = Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
		assertEquals("用户协议", ((TextView) agreement.findViewById(R.id.tv_title)).getText().toString());
		String text = ((TextView) agreement.findViewById(R.id.tv_userAgreementContent)).getText().toString();
		// The text doubles as the failure message so a mismatch shows what was loaded.
		assertTrue(text, text.contains("账号注册与使用"));
	}

	@Test
	public void aWeChatUserRegistersWithTheirWeChatAccount() throws Exception {
		WXUserInfo wx = new Gson().fromJson("{\"unionid\":\"wx-union-9\",\"nickname\":\"微信用户\",\"headimgurl\":\"\"}",
				WXUserInfo.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
				.putExtra("key_weixin_userinfo", wx);
		reg = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		// With the WeChat extra the same screen shows another title and button label.
		assertEquals("完善登录信息", ((TextView) reg.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("提交", ((Button) reg.findViewById(R.id.btn_register)).getText().toString());

		type(R.id.edit_verifyCode, sendCode(NEW_MOBILE));
		type(R.id.edit_password, "abc123");
		reg.findViewById(R.id.btn_register).performClick();
		await(reg::isFinishing);
		// This path reports through TMP_RESULT_STATE while the result code stays RESULT_CANCELED.
		assertEquals(LoginActivity.ResultState.REG_SUCCESS, LoginActivity.TMP_RESULT_STATE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(reg).getResultCode());
		JsonObject user = Accounts.data("getUserInfo/" + PreferenceUtils.getInt("key_user_id")).getAsJsonObject();
		// The new account is tied to the WeChat union id and takes the WeChat nickname.
		assertEquals("wx-union-9", user.get("open_web_uid").getAsString());
		assertEquals("微信用户", user.get("nickname").getAsString());
		assertNotNull(AppLoader.getInstance().getUser_2());
	}
}
