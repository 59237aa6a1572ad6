/*
 * Drives XListView with real touch events on a measured 480x800 list of two rows and counts the
 * listener's refresh and load-more calls. The drag helper sends a down, one move every 20 px, then
 * an up. The tests check that a pull must pass the header height before it refreshes. They also
 * check that a refresh or load does not start again until stopRefresh or stopLoadMore, and that
 * load-more stays off until setPullLoadEnable(true).
 */
package com.lanmero.yhzx.widget;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.lanmero.yhzx.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

	private XListView list;
	private int refreshes;
	private int loads;

	@Before
	public void setUp() {
		list = new XListView(RuntimeEnvironment.getApplication(), null);
		list.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
		// Measured and laid out so the header and footer have real sizes; a pull is judged against
		// the header's height.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				refreshes++;
			}

			@Override
			public void onLoadMore() {
				loads++;
			}
		});
	}

	// a finger from fromY to toY in steps of 20 px, then lifted
	private void drag(int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		// For example, drag(100, 160) sends moves at 120, 140 and 160; toY is included in either
		// direction.
		int step = toY > fromY ? 20 : -20;
		for (int y = fromY + step; step > 0 ? y <= toY : y >= toY; y += step) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void pullPastTheHeaderRefreshesOnceUntilStopped() {
		// The header is child 0 and starts at zero height.
		assertEquals("the header row is hidden until pulled", 0, list.getChildAt(0).getHeight());
		drag(100, 160);
		assertEquals("a pull shorter than the header", 0, refreshes);
		drag(100, 500);
		assertEquals(1, refreshes);
		drag(100, 500);
		assertEquals("still refreshing", 1, refreshes);
		list.stopRefresh();
		drag(100, 500);
		assertEquals(2, refreshes);
	}

	@Test
	public void footerClickOrPullUpLoadsMoreOnlyWhenEnabled() {
		View footer = list.findViewById(R.id.xlistview_footer_content);
		footer.performClick();
		drag(500, 100);
		assertEquals("load more disabled", 0, loads);

		list.setPullLoadEnable(true);
		footer.performClick();
		assertEquals(1, loads);
		drag(500, 100);
		assertEquals("still loading", 1, loads);
		// a tap retries a page still shown as loading
		footer.performClick();
		assertEquals(2, loads);
		list.stopLoadMore();
		drag(500, 100);
		// After stopLoadMore a pull-up loads again, and none of these gestures counted as a
		// refresh.
		assertEquals(3, loads);
		assertEquals("a pull-up is no refresh", 0, refreshes);
	}
}
