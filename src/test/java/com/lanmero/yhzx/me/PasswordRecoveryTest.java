/*
 * Drives the password-recovery screens under Robolectric against StubServer. Each test starts from
 * a reset server and a freshly set-up VerifyMobileActivity, types into its fields and clicks, then
 * waits with await for the toasts and finishing that follow the server's replies. sendCode is the
 * shared path: it asks for an SMS code, waits until both the sent toast and the running countdown
 * show, and reads the issued code back from StubServer so it can be typed. Each success is checked
 * end to end by logging in with the new password through Accounts.login.
 */
package com.lanmero.yhzx.me;

import static com.lanmero.yhzx.AppHost.await;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.*;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PasswordRecoveryTest {

	/**
	 * Rebuilt by open before every test; stopCountdown hands the same instance to AppHost
	 * afterwards.
	 */
	private VerifyMobileActivity verify;

	@Before
	public void open() {
		// Resetting first keeps passwords changed by an earlier test from leaking in; the check
		// that 654321 still logs in depends on it.
		StubServer.reset();
		verify = Robolectric.buildActivity(VerifyMobileActivity.class).setup().get();
	}

	@After
	public void stopCountdown() throws Exception {
		AppHost.stopCountdown(verify);
	}

	private static void type(android.app.Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** The text of the centred toast (ToastUtils.showCenter) shown last. */
	private static String centerToast() {
		// Reads the toast's custom view rather than getTextOfLatestToast, because the centred
		// toast puts its text in tv_toastDialog; gives null when no toast or no view exists.
		Toast toast = ShadowToast.getLatestToast();
		View view = toast == null ? null : toast.getView();
		return view == null ? null : ((TextView) view.findViewById(R.id.tv_toastDialog)).getText().toString();
	}

	private String sendCode(String mobile) throws Exception {
		type(verify, R.id.edit_mobilePhone, mobile);
		verify.findViewById(R.id.btn_sendVerifyCode).performClick();
		// Both waits are needed: the toast shows the server accepted the request, and the label
		// (e.g. "120秒后重发") only matches 1[0-2][0-9], that is 100 to 129 seconds, while the
		// countdown is running.
		await(() -> "验证码已发送，请注意查收".equals(ShadowToast.getTextOfLatestToast()));
		await(() -> ((TextView) verify.findViewById(R.id.btn_sendVerifyCode)).getText().toString().matches("1[0-2][0-9]秒后重发"));
		// StubServer.authCode takes the mobile as a long, so "13800000002" becomes 13800000002L.
		return StubServer.authCode(Long.parseLong(mobile));
	}

	@Test
	public void aCodeBySmsSetsANewPassword() throws Exception {
		assertEquals("找回密码", ((TextView) verify.findViewById(R.id.tv_title)).getText().toString());
		String code = sendCode("13800000002");
		type(verify, R.id.edit_verifyCode, code);
		type(verify, R.id.edit_newPwd, "newpw1");
		verify.findViewById(R.id.btn_certain).performClick();
		// The screen finishes only after the server accepts the change, so this wait orders the
		// toast and login checks after the reply.
		await(verify::isFinishing);
		assertEquals("修改成功", centerToast());
		// Logging in with the new password proves the server stored it, not only that the screen
		// closed.
		assertEquals("登录成功", Accounts.login("13800000002", "newpw1"));
	}

	@Test
	public void theButtonTheInputChecksAndTheServersRefusals() throws Exception {
		View certain = verify.findViewById(R.id.btn_certain);
		assertFalse(certain.isEnabled());
		type(verify, R.id.edit_mobilePhone, "1380000");
		type(verify, R.id.edit_verifyCode, "12");
		type(verify, R.id.edit_newPwd, "12345");
		// Going from 12345 to 123456 is the only change between the two checks, so in this
		// sequence the 6-character password is what enables the button.
		assertFalse(certain.isEnabled());
		type(verify, R.id.edit_newPwd, "123456");
		assertTrue(certain.isEnabled());
		// Enabled is not valid: the click still checks the 7-digit mobile, then the 2-digit code,
		// each with its own toast.
		certain.performClick();
		assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
		type(verify, R.id.edit_mobilePhone, "13800000002");
		certain.performClick();
		assertEquals("请输入6位数字验证码", ShadowToast.getTextOfLatestToast());

		// an unknown mobile gets no code; a wrong code changes nothing
		type(verify, R.id.edit_mobilePhone, "13900000009");
		verify.findViewById(R.id.btn_sendVerifyCode).performClick();
		await(() -> "该手机号未注册".equals(ShadowToast.getTextOfLatestToast()));
		// the refusal ends the countdown, so a code can be asked for again
		await(() -> verify.findViewById(R.id.btn_sendVerifyCode).isEnabled());
		assertEquals("重新发送", ((TextView) verify.findViewById(R.id.btn_sendVerifyCode)).getText().toString());
		type(verify, R.id.edit_mobilePhone, "13800000002");
		// Picks a code that differs from whatever StubServer reports for this mobile, so the
		// refusal is certain whichever code it holds.
		type(verify, R.id.edit_verifyCode, "000000".equals(StubServer.authCode(13800000002L)) ? "111111" : "000000");
		certain.performClick();
		await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// A refused code leaves the screen open, and the old password 654321 still works, showing
		// nothing was changed.
		assertFalse(verify.isFinishing());
		assertEquals("登录成功", Accounts.login("13800000002", "654321"));
	}

	@Test
	public void resetPasswordSetsItWithTheCodeItIsGiven() throws Exception {
		String code = sendCode("13800000003");
		// Builds ResetPasswordActivity directly, giving it the mobile and the real code through
		// the key_mobile and key_verification_code extras.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class)
				.putExtra("key_mobile", "13800000003").putExtra("key_verification_code", code);
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
		assertEquals("重设密码", ((TextView) reset.findViewById(R.id.tv_title)).getText().toString());

		View certain = reset.findViewById(R.id.btn_certain);
		assertFalse(certain.isEnabled());
		// performClick calls the listener even on a disabled view, so this checks the screen's own
		// rejection of an empty password.
		certain.performClick();
		assertEquals("密码至少6位", ShadowToast.getTextOfLatestToast());

		type(reset, R.id.edit_newPwd, "pw3333");
		assertTrue(certain.isEnabled());
		certain.performClick();
		await(reset::isFinishing);
		assertEquals("修改成功", centerToast());
		assertEquals("登录成功", Accounts.login("13800000003", "pw3333"));
	}
}
