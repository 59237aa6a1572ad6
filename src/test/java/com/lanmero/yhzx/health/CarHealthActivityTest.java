/*
 * Opens CarHealthActivity against the stub server and checks its category tabs, paged article
 * lists, search mode and failure handling. open builds the activity and waits until tab views
 * exist and either the article list has rows or the fail layout shows. The helpers then read views
 * of the stored screen field. tabs and tabNames read the tab row, rows unwraps a list's adapter so
 * the header and footer are not counted, and tapRow, drag and search feed input straight into the
 * views.
 */
package com.lanmero.yhzx.health;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CarHealthActivityTest {

	/**
	 * Set by open; every helper reads it, so open must run first in each test.
	 */
	private CarHealthActivity screen;

	@Before
	public void setUp() {
		StubServer.reset();
	}


	private void open() throws Exception {
		screen = Robolectric.buildActivity(CarHealthActivity.class).setup().get();
		AppHost.await(() -> tabs().getChildCount() > 0 && (rows(R.id.heathlistView) > 0
				|| screen.findViewById(R.id.layout_load_fail).getVisibility() == View.VISIBLE));
	}

	/**
	 * The horizontal scroll view holds a single child, the row whose children are the tabs.
	 */
	private ViewGroup tabs() {
		return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.id_horizontalScrollview)).getChildAt(0);
	}

	/**
	 * Collects the texts of every tab in order; a name appearing twice is kept twice.
	 */
	private List<String> tabNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tabs().getChildCount(); i++) names.addAll(AppHost.texts(tabs().getChildAt(i)));
		return names;
	}

	/**
	 * Takes a view id, so the same helper counts both the category list and the search list.
	 */
	private int rows(int list) {
		return ((HeaderViewListAdapter) ((ListView) screen.findViewById(list)).getAdapter()).getWrappedAdapter().getCount();
	}

	/**
	 * Position row + 1 skips the pull header at position 0.
	 */
	private Intent tapRow(int list, int row) throws Exception {
		((ListView) screen.findViewById(list)).performItemClick(null, row + 1, row + 1);
		return AppHost.next(500);
	}

	// a finger from fromY to toY, then lifted
	private static void drag(ListView list, int fromY, int toY) {
		// All events share one timestamp, used for both the down time and the event time.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		// Moves go in 20 px steps at x = 100. drag(list, 100, 500) sends moves at 120, 140, … 500,
		// twenty in all. If toY is less than fromY + 20, no move is sent.
		for (int y = fromY + 20; y <= toY; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	/**
	 * Firing the search IME action directly stands in for the keyboard's search key.
	 */
	private void search(String text) {
		EditText edit = (EditText) screen.findViewById(R.id.edit_search_text);
		edit.setText(text);
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	@Test
	public void categoriesListTheirArticlesPageByPageAndAnArticleOpensItsPage() throws Exception {
		open();
		assertEquals("养车堂", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		assertEquals(2, tabs().getChildCount());
		assertEquals(true, tabNames().contains("用车技巧"));
		// 21 articles in the first category, 20 a page
		assertEquals(20, rows(R.id.heathlistView));
		// a failed page is retried from the footer, and the retry asks for that page again
		StubServer.failing(true);
		// The first footer click fails and raises the dialog. The second asks for page 2 again,
		// which holds the 21st article.
		screen.findViewById(R.id.heathlistView).findViewById(R.id.xlistview_footer_content).performClick();
		AppHost.await(() -> ShadowDialog.getLatestDialog() != null);
		StubServer.failing(false);
		screen.findViewById(R.id.heathlistView).findViewById(R.id.xlistview_footer_content).performClick();
		AppHost.await(() -> rows(R.id.heathlistView) == 21);
		assertEquals(21, rows(R.id.heathlistView));

		// The second tab's category holds a single article, which replaces the first tab's rows.
		tabs().getChildAt(1).performClick();
		AppHost.await(() -> rows(R.id.heathlistView) == 1);
		assertEquals(1, rows(R.id.heathlistView));
		Intent article = tapRow(R.id.heathlistView, 0);
		assertEquals(CustomWebViewActivity.class.getName(), article.getComponent().getClassName());
		// The article opens in CustomWebViewActivity with its id, its title and the from_activity
		// flag.
		assertEquals(3, article.getIntExtra("target_id", 0));
		assertEquals("雨天行车注意", article.getStringExtra("store_title"));
		assertEquals(true, article.getBooleanExtra("from_activity", false));
	}

	@Test
	public void searchChecksItsTextListsTheHitsAndCancelBringsTheCategoriesBack() throws Exception {
		open();
		// The search icon swaps the tab bar for the search bar.
		screen.findViewById(R.id.search_image).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.searchlayout2).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.horizontalayout).getVisibility());

		// Text of spaces only is refused with a toast. Searching the same text again is refused
		// with a different toast.
		search("  ");
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
		search("轮胎");
		AppHost.await(() -> rows(R.id.searchlistView) > 0);
		assertEquals(1, rows(R.id.searchlistView));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.searchlistView).getVisibility());
		search("轮胎");
		assertEquals("搜索内容未改变", ShadowToast.getTextOfLatestToast());
		assertEquals(2, tapRow(R.id.searchlistView, 0).getIntExtra("target_id", 0));
		// pulling the results down searches again: here the server fails
		StubServer.failing(true);
		// A 400 px downward drag on the results triggers the pull-to-refresh search, which fails
		// here and shows the fail layout.
		drag((ListView) screen.findViewById(R.id.searchlistView), 100, 500);
		AppHost.await(() -> screen.findViewById(R.id.layout_load_fail).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_load_fail).getVisibility());
		StubServer.failing(false);

		// Cancel hides the search bar, brings back the tabs and the category list, and empties the
		// search results.
		screen.findViewById(R.id.tv_title_cancel).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.searchlayout2).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.horizontalayout).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.heathlistView).getVisibility());
		assertEquals(0, rows(R.id.searchlistView));
	}

	@Test
	public void withoutTheServerTheBuiltInCategoriesShowAndReloadFetchesTheList() throws Exception {
		// With the server down, the tabs still come from categories built into the screen, while
		// the article list shows the fail layout.
		StubServer.failing(true);
		open();
		assertEquals(true, tabNames().contains("养车宝典"));
		assertEquals(true, tabNames().contains("行车技巧"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_load_fail).getVisibility());

		StubServer.failing(false);
		screen.findViewById(R.id.layout_reload).performClick();
		AppHost.await(() -> rows(R.id.heathlistView) > 0);
		// Reload fetches the first page of 20 articles.
		assertEquals(20, rows(R.id.heathlistView));
		assertEquals(View.GONE, screen.findViewById(R.id.layout_load_fail).getVisibility());
	}
}
