/*
 * Robolectric tests of the message list, the web page and the detail screen that show a message's
 * text. Each test resets StubServer, signs in a seed user, builds MyMessageListActivity and waits
 * until the XListView's data rows load. Server state is read and changed through Me.get and
 * Me.post, so the screen can be checked against the server and the data changed behind it. The
 * tests cover pages of ten with load more, a failed page, per-type routing that marks messages
 * read, clear-all, a deleted message, an unknown user, and the screens that show a message's text.
 */
package com.lanmero.yhzx.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.CommonWebViewActivity;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.health.FavoriteActivity;
import com.lanmero.yhzx.http.resp.MyMessageInfo;
import com.lanmero.yhzx.main.MainActivity;
import com.lanmero.yhzx.store.CouponsDetailActivity;
import com.lanmero.yhzx.store.StoreDetailActivity;
import com.lanmero.yhzx.widget.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MyMessageListActivityTest {

	/**
	 * Each call to open replaces both fields, so after a second open they point at the new screen.
	 */
	private MyMessageListActivity screen;
	private XListView list;

	@Before
	public void server() {
		StubServer.reset();
	}

	/**
	 * Signs in before building, because the list starts loading for the signed-in user as the
	 * screen is created.
	 */
	private void open(int uid) {
		AppHost.signIn(uid);
		screen = Robolectric.buildActivity(MyMessageListActivity.class).setup().get();
		list = (XListView) screen.findViewById(R.id.listView_message);
	}

	/**
	 * XListView wraps its adapter in a HeaderViewListAdapter to add its header and footer;
	 * unwrapping counts data rows only.
	 */
	private ListAdapter rows() {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** Message ids of uid on the server that are still unread (status 0). */
	private static int unread(int uid) throws Exception {
		// Counts entries whose status is 0 in the reply's data array. The reply is fetched from
		// the server itself, so it reflects any read marks the screen sent.
		int n = 0;
		for (JsonElement m : Me.get("getMyMessage/" + uid + "/0/50/0").getAsJsonArray("data")) {
			if (m.getAsJsonObject().get("status").getAsInt() == 0) n++;
		}
		return n;
	}

	@Test
	public void pagesOfTenThenLoadMoreAndEachOpenTypeOpensItsScreenMarkingTheMessageRead() throws Exception {
		open(3);
		// User 3 has more than ten messages, so the first page fills exactly ten rows.
		AppHost.await(() -> rows().getCount() == 10);
		assertEquals("金币到账", ((MyMessageInfo) rows().getItem(0)).getTitle());
		assertEquals("养车小贴士", ((MyMessageInfo) rows().getItem(9)).getTitle());
		// a failed next page keeps the loaded messages and stops the footer
		StubServer.failing(true);
		list.findViewById(R.id.xlistview_footer_content).performClick();
		AppHost.next(1500);
		StubServer.failing(false);
		// The failed page leaves the list shown and its progress bar hidden, rather than switching
		// to the failure view.
		assertTrue(list.isShown());
		assertEquals(View.GONE, list.findViewById(R.id.xlistview_footer_progressbar).getVisibility());
		// Called directly after the failure to show that load more still works; it brings the
		// eleventh row.
		screen.onLoadMore();
		AppHost.await(() -> rows().getCount() == 11);
		assertEquals("服务通知", ((MyMessageInfo) rows().getItem(10)).getTitle());
		// Ten of the eleven messages start unread, and each row click below marks one read, ending
		// at 0.
		assertEquals(10, unread(3));

		// rows by position (the header row is position 0): newest first, open_type 1006 down to 1
		Object[][] expected = {
				{ CoinsActivity.class, null, null },
				{ MainActivity.class, "key_msg_type", 1 },
				{ FavoriteActivity.class, null, null },
				{ MyFollowStoreListActivity.class, null, null },
				{ MyOrderListActivity.class, null, null },
				{ MyVouchersListActivity.class, null, null },
				{ MyOrderDetailActivity.class, "key_order_id", 1 },
				{ CouponsDetailActivity.class, "key_coupon_id", 2 },
				{ StoreDetailActivity.class, "key_store_id", 3 },
				{ null, null, null },
				{ CommonWebViewActivity.class, "key_message_content", "您的爱车保养已完成，欢迎再次光临。" } };
		for (int i = 0; i < expected.length; i++) {
			// Position i + 1 skips the header row, so expected[0] matches the first message.
			list.performItemClick(null, i + 1, i + 1);
			// A click first asks the server about the message (a deleted one gives a toast and no
			// screen), hence the long wait.
			Intent started = AppHost.next(5000);
			// A null class means this row opens a web address through ACTION_VIEW instead of an
			// app screen.
			if (expected[i][0] == null) {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals("http://m.yhzx-one.example:8421/getInfoDetail?id=1", started.getDataString());
			} else {
				assertEquals(((Class<?>) expected[i][0]).getName(), started.getComponent().getClassName());
			}
			// An Integer expectation is read with getIntExtra, a String with getStringExtra. The
			// cast keeps both branches as Object, so assertEquals compares the boxed values.
			if (expected[i][1] instanceof String) {
				Object value = expected[i][2];
				assertEquals(value, value instanceof Integer ? (Object) started.getIntExtra((String) expected[i][1], 0)
						: started.getStringExtra((String) expected[i][1]));
			}
		}
		assertEquals(0, unread(3));
	}

	@Test
	public void clearAllAsksThenEmptiesTheListOnTheServerAndOnScreen() throws Exception {
		open(1);
		AppHost.await(() -> rows().getCount() == 3);
		// The title bar's right-hand text is the clear-all action.
		TextView clear = (TextView) screen.findViewById(R.id.tv_title_right);
		assertEquals("清空", clear.getText().toString());

		clear.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("确定要清空所有消息吗？", ((TextView) dialog.findViewById(R.id.tv_dialogMsg)).getText().toString());
		// Clearing happens only once the dialog's positive button confirms it.
		dialog.findViewById(R.id.btn_positive).performClick();
		// Waits for both the empty adapter and the visible empty view, since both change after the
		// server replies.
		AppHost.await(() -> rows().getCount() == 0 && screen.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);

		assertEquals(0, Me.get("getMyMessage/1/0/50/0").getAsJsonArray("data").size());
		// The toast uses a custom layout, so its text is read from its own view rather than with
		// getTextOfLatestToast.
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toastDialog);
		assertEquals("已清除", toast.getText().toString());
		// With nothing left to clear, the action is disabled.
		assertFalse(clear.isEnabled());
	}

	@Test
	public void aMessageTheServerNoLongerHasOpensNothingAndAnUnknownUserGetsTheFailView() throws Exception {
		open(1);
		AppHost.await(() -> rows().getCount() == 3);
		// Deletes message 3 on the server while row 1 still shows it; the tap then gets the
		// server's refusal as a toast and starts nothing.
		Me.post("cleanMyMessage", "{\"uid\":1,\"mids\":[3]}");
		list.performItemClick(null, 1, 1);
		AppHost.await(() -> "消息不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(AppHost.next(0));

		// User 99 is unknown to the server, so the first load fails.
		open(99);
		AppHost.await(() -> screen.findViewById(R.id.layout_load_fail).getVisibility() == View.VISIBLE);
		assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());
		assertFalse(list.isShown());
	}

	@Test
	public void theMessageTextShowsFromAFileAndNoTextClosesTheScreen() throws Exception {
		// The web screen writes the message text to webview.html in the app's files directory and
		// loads that file's URL, which the asserts below check.
		Intent intent = new Intent().putExtra("key_message_content", "您的爱车保养已完成");
		CommonWebViewActivity page = Robolectric.buildActivity(CommonWebViewActivity.class, intent).setup().get();
		File file = new File(page.getFilesDir(), "webview.html");
		AppHost.await(() -> shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl() != null);
		assertEquals("file://" + file.getAbsolutePath(),
				shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("您的爱车保养已完成", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals("汽车养护", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());

		// Without a message text, the web screen finishes at once.
		assertTrue(Robolectric.buildActivity(CommonWebViewActivity.class, new Intent()).setup().get().isFinishing());

		// The detail screen shows its key_content extra as is.
		MyMessageDetailActivity detail = Robolectric.buildActivity(MyMessageDetailActivity.class,
				new Intent().putExtra("key_content", "欢迎注册")).setup().get();
		assertEquals("欢迎注册", ((TextView) detail.findViewById(R.id.tv_messageContent)).getText().toString());
	}
}
