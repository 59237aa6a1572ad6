/*
 * Covers LoginActivity under Robolectric: a reset StubServer and a set-up screen per test,
 * credentials entered through type, and results read from the activity's shadow.
 * 13800000001/123456 has two cars and finishes straight away with 259; 13800000002/654321 has none
 * and is sent to PerfectActivity first, the login screen waiting for its result. One test also
 * builds NotificationService from the intent the login started and waits for a pushed message to
 * become a notification. Password recovery, registration (request code 16), profile completion
 * (32) and WeChat are checked through the intents or toasts they produce.
 */
package com.lanmero.yhzx.me.user;

import static com.lanmero.yhzx.AppHost.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.me.Accounts;
import com.lanmero.yhzx.me.VerifyMobileActivity;
import com.lanmero.yhzx.push.NotificationService;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.widget.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private LoginActivity login;

	@Before
	public void open() {
		StubServer.reset();
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/**
	 * Sets both fields in one call; callers pass an empty string to test a missing field.
	 */
	private void type(String mobile, String password) {
		((EditText) login.findViewById(R.id.edit_mobilePhone)).setText(mobile);
		((EditText) login.findViewById(R.id.edit_password)).setText(password);
	}

	@Test
	public void aLoginWithCarsStoresTheUserStartsPushAndAnswers259() throws Exception {
		type("13800000001", "123456");
		login.findViewById(R.id.btn_login).performClick();
		// The screen finishes only after the login reply, so this wait orders every later check
		// after the server answered.
		await(login::isFinishing);
		assertEquals(259, shadowOf(login).getResultCode());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// The user id, AppLoader's user and two cars, and the XMPP username u1 all come from the
		// login reply for user 1.
		assertEquals(1, PreferenceUtils.getInt("key_user_id"));
		assertEquals("张三", AppLoader.getInstance().getUser_2().getNickname());
		assertEquals(2, AppLoader.getInstance().getCars().size());
		assertEquals("u1", app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).getString("XMPP_USERNAME", ""));

		// push signs in with the stored pair, so a message the server pushes shows as a notification
		ServiceController<NotificationService> service = Robolectric
				.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		try {
			// await retries StubServer.push(1) until it reports true, so the push goes out once it
			// succeeds rather than at a fixed moment.
			await(() -> StubServer.push(1));
			NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			await(() -> !shadowOf(manager).getAllNotifications().isEmpty());
			Notification notification = shadowOf(manager).getAllNotifications().get(0);
			assertEquals("欢迎使用", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		} finally {
			// Destroyed in finally so the service does not outlive the test when an assertion
			// fails.
			service.destroy();
		}
	}

	@Test
	public void aUserWithNoCarCompletesTheProfileFirstThenLoginAnswers259() throws Exception {
		type("13800000002", "654321");
		login.findViewById(R.id.btn_login).performClick();
		Intent perfect = AppHost.next(10000);
		assertEquals(PerfectActivity.class.getName(), perfect.getComponent().getClassName());
		// key_activity_type is 2 on this no-car path, against 0 after a registration; both paths
		// use request code 32.
		assertEquals(2, perfect.getIntExtra("key_activity_type", -1));
		assertEquals(32, shadowOf(login).getNextStartedActivityForResult().requestCode);
		// The user is stored before the profile is completed, while the login screen stays open
		// for the result.
		assertEquals(2, PreferenceUtils.getInt("key_user_id"));
		assertFalse(login.isFinishing());

		// Feeding 259 back from PerfectActivity makes the login screen finish with 259 itself.
		shadowOf(login).receiveResult(perfect, 259, null);
		assertTrue(login.isFinishing());
		assertEquals(259, shadowOf(login).getResultCode());
	}

	@Test
	public void aSecondLoginInTheSameScreenIsStoredToo() throws Exception {
		type("13800000002", "654321");
		login.findViewById(R.id.btn_login).performClick();
		Intent perfect = AppHost.next(10000);
		// A cancelled PerfectActivity leaves the login screen open for another attempt.
		shadowOf(login).receiveResult(perfect, Activity.RESULT_CANCELED, null);
		assertFalse(login.isFinishing());

		// A second login on the same instance must still store user 1 and its 2 cars over user 2
		// stored by the first attempt.
		type("13800000001", "123456");
		login.findViewById(R.id.btn_login).performClick();
		await(login::isFinishing);
		assertEquals(259, shadowOf(login).getResultCode());
		assertEquals(1, PreferenceUtils.getInt("key_user_id"));
		assertEquals(2, AppLoader.getInstance().getCars().size());
	}

	@Test
	public void theInputChecksAWrongPasswordAndAFailedRequestKeepTheScreen() throws Exception {
		View button = login.findViewById(R.id.btn_login);
		assertFalse(button.isEnabled());
		type("13800000001", "");
		assertFalse(button.isEnabled());

		// Any non-empty pair enables the button; the click then checks in order an 11-digit
		// length, digits only, and a password of at least 6.
		type("12345", "123456");
		assertTrue(button.isEnabled());
		button.performClick();
		assertEquals("请输入11位手机号码", ShadowToast.getTextOfLatestToast());
		type("1380000000a", "123456");
		button.performClick();
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());
		type("13800000001", "123");
		button.performClick();
		assertEquals("密码至少6位", ShadowToast.getTextOfLatestToast());

		// 000000 is refused for this account; the refusal arrives asynchronously, hence await, and
		// no user id is stored.
		type("13800000001", "000000");
		button.performClick();
		await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, PreferenceUtils.getInt("key_user_id"));

		// Under Accounts.serverDown the same valid login ends in a CustomDialog, and afterwards
		// the screen is open and no user id is stored.
		Accounts.serverDown(() -> {
			type("13800000001", "123456");
			button.performClick();
			await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
			return null;
		});
		assertFalse(login.isFinishing());
		assertEquals(0, PreferenceUtils.getInt("key_user_id"));
	}

	@Test
	public void forgotPasswordRegisterAndWeChat() throws Exception {
		login.findViewById(R.id.tv_forgetPassword).performClick();
		assertEquals(VerifyMobileActivity.class.getName(), AppHost.next(0).getComponent().getClassName());

		assertEquals("注册", ((android.widget.TextView) login.findViewById(R.id.tv_title_right)).getText().toString());
		login.findViewById(R.id.tv_title_right).performClick();
		ShadowActivity.IntentForResult register = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
		// Registration is started for a result with code 16; answering it with 264 makes login go
		// on to PerfectActivity with type 0 and request code 32.
		assertEquals(16, register.requestCode);
		// a registration goes on to complete the profile (type 0)
		shadowOf(login).receiveResult(register.intent, 264, null);
		ShadowActivity.IntentForResult perfect = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(PerfectActivity.class.getName(), perfect.intent.getComponent().getClassName());
		assertEquals(0, perfect.intent.getIntExtra("key_activity_type", -1));
		assertEquals(32, perfect.requestCode);

		login.findViewById(R.id.imgBtn_weixinLogin).performClick();
		// The test environment has no WeChat app, so the button only shows the not-installed
		// toast.
		assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
	}
}
