/*
 * Checks FavoriteActivity, the signed-in user's favourites list, against the stub server. It
 * covers opening an entry, edit mode with tick boxes and delete, the two delete refusals, and
 * paging. setUp signs in user 1 before any activity is built. open waits until rows exist or the
 * edit button is hidden, and returns the activity, so a test can reopen the screen to see what the
 * server holds now.
 */
package com.lanmero.yhzx.health;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.CustomWebViewActivity;
import com.lanmero.yhzx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FavoriteActivityTest {

	/**
	 * Set from open's result; reassigned when a test reopens the screen.
	 */
	private FavoriteActivity screen;

	@Before
	public void setUp() {
		StubServer.reset();
		// User 1's seed holds one favourite, article 2.
		AppHost.signIn(1);
	}

	private FavoriteActivity open() throws Exception {
		// A final local is needed because the wait's lambda reads the activity before screen is
		// assigned.
		final FavoriteActivity opened = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		// the edit button goes when the answer holds no favourite
		AppHost.await(() -> ((HeaderViewListAdapter) ((ListView) opened.findViewById(R.id.heathlistView)).getAdapter()).getWrappedAdapter().getCount() > 0
				|| opened.findViewById(R.id.tv_title_right).getVisibility() == View.INVISIBLE);
		return opened;
	}

	/**
	 * Returns the unwrapped adapter so tests can both count rows and build a row view with
	 * getView.
	 */
	private ListAdapter rows() {
		return ((HeaderViewListAdapter) ((ListView) screen.findViewById(R.id.heathlistView)).getAdapter()).getWrappedAdapter();
	}

	private String editText() {
		return ((TextView) screen.findViewById(R.id.tv_title_right)).getText().toString();
	}

	@Test
	public void theFavouritesListOpensEachAndTickedOnesAreDeleted() throws Exception {
		screen = open();
		assertEquals("我的收藏", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(1, rows().getCount());
		ListView list = (ListView) screen.findViewById(R.id.heathlistView);
		// Position 1 is the first data row, after the pull header.
		list.performItemClick(null, 1, 1);
		Intent article = AppHost.next(500);
		assertEquals(CustomWebViewActivity.class.getName(), article.getComponent().getClassName());
		assertEquals(2, article.getIntExtra("target_id", 0));
		assertEquals("轮胎的保养", article.getStringExtra("store_title"));
		assertEquals(true, article.getBooleanExtra("from_activity", false));

		// The edit button turns into a cancel label and shows the delete bar.
		screen.findViewById(R.id.tv_title_right).performClick();
		assertEquals("取消", editText());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.dellayout).getVisibility());
		// The tick is clicked on a row view built by the adapter for item 0, not on a view laid
		// out on screen.
		View row = rows().getView(0, null, list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.check).getVisibility());
		row.findViewById(R.id.check).performClick();
		// Deleting the ticked favourite empties the list and ends edit mode.
		screen.findViewById(R.id.dellayout).performClick();
		AppHost.await(() -> rows().getCount() == 0);
		assertEquals(0, rows().getCount());
		assertEquals("编辑", editText());
		assertEquals(View.GONE, screen.findViewById(R.id.dellayout).getVisibility());

		// the server no longer holds it
		screen = open();
		assertEquals(0, rows().getCount());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_title_right).getVisibility());
	}

	@Test
	public void deleteNeedsATickAndAFailedDeleteKeepsTheFavourite() throws Exception {
		screen = open();
		screen.findViewById(R.id.tv_title_right).performClick();
		// With nothing ticked, delete only shows a toast.
		screen.findViewById(R.id.dellayout).performClick();
		assertEquals("请选择要删除的收藏", ShadowToast.getTextOfLatestToast());

		ListView list = (ListView) screen.findViewById(R.id.heathlistView);
		rows().getView(0, null, list).findViewById(R.id.check).performClick();
		// A failed delete shows its toast, keeps the row and stays in edit mode.
		StubServer.failing(true);
		screen.findViewById(R.id.dellayout).performClick();
		AppHost.await(() -> "删除失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows().getCount());
		assertEquals("取消", editText());
	}

	@Test
	public void moreFavouritesComeAPageOfTenAtATime() throws Exception {
		// User 3 replaces user 1 and holds 11 favourites: a page of 10, then one more.
		AppHost.signIn(3);
		screen = open();
		assertEquals(10, rows().getCount());
		View more = screen.findViewById(R.id.heathlistView).findViewById(R.id.xlistview_footer_content);
		// a failed page is retried from the footer, and the retry asks for that page again
		StubServer.failing(true);
		more.performClick();
		AppHost.await(() -> ShadowDialog.getLatestDialog() != null);
		StubServer.failing(false);
		more.performClick();
		AppHost.await(() -> rows().getCount() == 11);
		assertEquals(11, rows().getCount());
	}
}
