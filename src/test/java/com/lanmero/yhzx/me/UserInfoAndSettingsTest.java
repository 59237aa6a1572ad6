/*
 * Exercises the profile screen and the settings screen under Robolectric, with StubServer reset
 * before each test. The logout test seeds a signed-in user plus the push credentials, then checks
 * each place it expects logout to clear: the stored user id, AppLoader's user, the XMPP entries in
 * client_preferences and NotificationService. The update test runs the check twice, the second
 * time with AppLoader.versionCode lowered to reach the dialog, and the cache test seeds a file
 * under Constants.IMG_CACHE_PATH before opening the screen.
 */
package com.lanmero.yhzx.me;

import static com.lanmero.yhzx.AppHost.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.AppLoader;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.common.Constants;
import com.lanmero.yhzx.me.settings.SettingsActivity;
import com.lanmero.yhzx.push.NotificationService;
import com.lanmero.yhzx.utils.PreferenceUtils;
import com.lanmero.yhzx.widget.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserInfoAndSettingsTest {

	/**
	 * Robolectric's application, used to read shared preferences and the services it saw started
	 * and stopped.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void server() {
		StubServer.reset();
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void theProfileShowsAndLogoutSignsOutAndAnswers257() throws Exception {
		Accounts.signIn(1);
		// The XMPP pair is written by hand so the later contains check proves logout removed it
		// rather than that it was never there.
		app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit()
				.putString("XMPP_USERNAME", "u1").putString("XMPP_PASSWORD", "x1pw").commit();
		UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		assertEquals("个人信息", text(info, R.id.tv_title));
		assertEquals("张三", text(info, R.id.tv_nickName));
		assertEquals("13800000001", text(info, R.id.tv_mobilePhone));

		info.findViewById(R.id.btn_logout).performClick();
		assertTrue(info.isFinishing());
		// The result code is read from the shadow because finish has already been called by the
		// click.
		assertEquals(257, shadowOf(info).getResultCode());
		assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
		assertEquals(0, PreferenceUtils.getInt("key_user_id"));
		assertNull(AppLoader.getInstance().getUser_2());
		assertFalse(app.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).contains("XMPP_USERNAME"));
		// getNextStoppedService shows logout asked for NotificationService to be stopped.
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void settingsShowTheVersionAndCheckForANewerOne() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("设置", text(settings, R.id.tv_title));
		assertEquals("1.0", text(settings, R.id.tv_currentVersion));

		settings.findViewById(R.id.layout_checkUpdate).performClick();
		// With the installed versionCode the check ends in the already-latest toast and isUpgrade
		// stays false.
		await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(AppLoader.getInstance().isUpgrade());

		int installed = AppLoader.versionCode;
		// Lowering versionCode to 0 makes the same check end in the update dialog; finally
		// restores the real value so later tests see it even if the wait fails.
		AppLoader.versionCode = 0;
		try {
			settings.findViewById(R.id.layout_checkUpdate).performClick();
			await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
		} finally {
			AppLoader.versionCode = installed;
		}
		// Read after versionCode was restored, showing the flag set during the check stays set.
		assertTrue(AppLoader.getInstance().isUpgrade());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("版本更新", ((TextView) dialog.findViewById(R.id.tv_dialogTitle)).getText().toString());
		assertEquals("修复已知问题", ((TextView) dialog.findViewById(R.id.tv_dialogMsg)).getText().toString());
		// The positive button starts a view intent for the download page, which AppHost.next(0)
		// returns for checking.
		dialog.findViewById(R.id.btn_positive).performClick();
		Intent download = AppHost.next(0);
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://m.yhzx-one.example:8421/shareApp", download.getDataString());
	}

	@Test
	public void clearingTheCacheDeletesTheCachedImages() throws Exception {
		File dir = new File(Constants.IMG_CACHE_PATH);
		// mkdirs first because the cache directory need not exist in a fresh environment; an empty
		// file is enough since only its existence is checked.
		dir.mkdirs();
		File image = new File(dir, "cached.png");
		new FileOutputStream(image).close();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.btn_clearCache).performClick();
		// Checked without await, so the deletion has already happened when performClick returns.
		assertFalse(image.exists());
		assertEquals("已清除", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toastDialog)).getText().toString());
	}
}
