/*
 * Tests the coins screen, promotion-code entry and the recommend-a-friend screen for seed user 1,
 * checking both what the screens show and what the server holds afterwards. enterCode opens
 * PromotionCodeActivity, types a code and presses its confirm button, returning the screen so its
 * finishing can be checked. status looks a message up by id in the getMyMessage/1/0/50/0 answer.
 * The coins test chains these: a pushed message is opened, a friend's code is used, and a refresh
 * shows the new balance.
 */
package com.lanmero.yhzx.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.widget.CustomDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CoinsAndCodesTest {

	@Before
	public void signIn() {
		StubServer.reset();
		AppHost.signIn(1);
	}

	private static PromotionCodeActivity enterCode(String code) {
		PromotionCodeActivity screen = Robolectric.buildActivity(PromotionCodeActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.ed_code)).setText(code);
		screen.findViewById(R.id.btn_certain).performClick();
		return screen;
	}

	/**
	 * Gives the status of message mid from the answer's data array, or -1 when that id is not
	 * listed. A missing message therefore never satisfies status(2) == 1.
	 */
	private static int status(int mid) throws Exception {
		for (JsonElement m : Me.get("getMyMessage/1/0/50/0").getAsJsonArray("data")) {
			if (m.getAsJsonObject().get("id").getAsInt() == mid) return m.getAsJsonObject().get("status").getAsInt();
		}
		return -1;
	}

	@Test
	public void coinsShowTheBalanceAFriendsCodeAddsToItAPullReloadsItAndAboutOpensThePage() throws Exception {
		// opened from a pushed message, the screen also marks it read
		Intent pushed = new Intent().putExtra("key_notifier_read", true).putExtra("key_message_id", 2);
		CoinsActivity coins = Robolectric.buildActivity(CoinsActivity.class, pushed).setup().get();
		TextView num = (TextView) coins.findViewById(R.id.tv_coins_num);
		// 200 is user 1's seed balance. The count must be both set and shown before the test goes
		// on.
		AppHost.await(() -> "200".equals(num.getText().toString()) && num.isShown());
		// The read mark is a server-side change made by the screen itself, so the test waits on
		// the server's status rather than on any view.
		AppHost.await(() -> status(2) == 1);

		// YH0002 is another user's code. Accepting it shows a success dialog whose positive button
		// finishes the code screen.
		PromotionCodeActivity promotion = enterCode("YH0002");
		AppHost.await(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("验证成功", ((TextView) dialog.findViewById(R.id.tv_dialogTitle)).getText().toString());
		assertEquals("验证成功，获得10个一号币", ((TextView) dialog.findViewById(R.id.tv_dialogMsg)).getText().toString());
		dialog.findViewById(R.id.btn_positive).performClick();
		assertTrue(promotion.isFinishing());

		// onRefresh is called directly in place of a pull gesture. The reload must show 210, that
		// is 200 plus the 10 coins the code gave.
		coins.onRefresh();
		AppHost.await(() -> "210".equals(num.getText().toString()));

		coins.findViewById(R.id.btn_about).performClick();
		Intent about = AppHost.next(0);
		assertEquals(AboutCoinsActivity.class.getName(), about.getComponent().getClassName());
		AboutCoinsActivity page = Robolectric.buildActivity(AboutCoinsActivity.class, about).setup().get();
		assertEquals("file:///android_asset/about.html", shadowOf((WebView) page.findViewById(R.id.tv_about)).getLastLoadedUrl());
		// Opening the asset checks that about.html really ships in assets, not only that the
		// WebView was pointed at it.
		page.getAssets().open("about.html").close();
	}

	@Test
	public void aCodeIsNeededAndTheServersRefusalsShowAsToastsOnAnOpenScreen() throws Exception {
		PromotionCodeActivity screen = Robolectric.buildActivity(PromotionCodeActivity.class).setup().get();
		EditText code = (EditText) screen.findViewById(R.id.ed_code);
		View certain = screen.findViewById(R.id.btn_certain);
		// The confirm button is enabled only while the field holds text, and it is disabled again
		// when the field is cleared.
		assertFalse(certain.isEnabled());
		code.setText("YH");
		assertTrue(certain.isEnabled());
		code.setText("");
		assertFalse(certain.isEnabled());

		// Each refusal toast is awaited in turn. The screen stays open, no CustomDialog appears,
		// and user 1's coins stay at 200. YH0001 is user 1's own code, as the recommend test
		// confirms.
		String[][] refusals = { { "NOPE", "推荐码无效" }, { "YH0001", "不能填写自己的推荐码" } };
		for (String[] refusal : refusals) {
			PromotionCodeActivity tried = enterCode(refusal[0]);
			AppHost.await(() -> refusal[1].equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(tried.isFinishing());
		}
		assertFalse(ShadowDialog.getLatestDialog() instanceof CustomDialog);
		assertEquals(200, Me.get("getUserCoins/1").getAsJsonObject("data").get("coins").getAsInt());
	}

	@Test
	public void recommendShowsMyCodeCopiesItAndSharesItsMessage() throws Exception {
		RecommendActivity screen = Robolectric.buildActivity(RecommendActivity.class).setup().get();
		TextView code = (TextView) screen.findViewById(R.id.tv_recommend_code);
		AppHost.await(() -> "YH0001".equals(code.getText().toString()) && code.isShown());
		assertEquals("好友填写您的推荐码，双方各得10个一号币", ((TextView) screen.findViewById(R.id.tv_msg)).getText().toString());

		screen.findViewById(R.id.btn_copy_recommend_code).performClick();
		ClipboardManager clip = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("YH0001", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());

		screen.findViewById(R.id.btn_share).performClick();
		// The share text is read from the share controller's private mShareContent field by
		// reflection, after the share click has filled it.
		Field content = screen.mController.getClass().getDeclaredField("mShareContent");
		content.setAccessible(true);
		assertEquals("注册后填写我的推荐码YH0001，领取一号币", content.get(screen.mController));

		// no network: only a toast
		shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		screen.findViewById(R.id.btn_share).performClick();
		// With no active network, the second share click only gives the network toast.
		assertEquals("网络未连接，请检查网络设置", ShadowToast.getTextOfLatestToast());
	}
}
