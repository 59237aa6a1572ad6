/*
 * Puts ExpandTabView in a bare Activity with menu views as its dropdowns and clicks through them.
 * show makes the tab bar the content and gives it one tab for each view, all titled "tab". open
 * clicks a tab and idles the main looper so the popup is shown, and tap clicks a row view inside a
 * menu's list. The select listeners close the dropdown and retitle the tab, so the tests see each
 * pick both reported and shown.
 */
package com.lanmero.yhzx.widget.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.http.resp.Services;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpandTabViewTest {

	/**
	 * Two parent services with children: 保养 (3) holds 31 and 32, and 洗车 (4) holds 41.
	 */
	private static final String SERVICES = "[{\"service_id\":3,\"service_name\":\"保养\",\"children\":"
			+ "[{\"service_id\":31,\"service_name\":\"小保养\"},{\"service_id\":32,\"service_name\":\"大保养\"}]},"
			+ "{\"service_id\":4,\"service_name\":\"洗车\",\"children\":[{\"service_id\":41,\"service_name\":\"精洗\"}]}]";

	/**
	 * These fields are rebuilt for each test, since JUnit makes a new instance for each test
	 * method.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ExpandTabView tabs = new ExpandTabView(activity, null);
	private final List<String> got = new ArrayList<String>();

	@Test
	public void aPickIsReportedAndTitlesItsTab() {
		List<Services> services = Arrays.asList(new Gson().fromJson(SERVICES, Services[].class));
		ViewMiddle middle = new ViewMiddle(activity, services);
		// Each store-type row has a matching id; row 1 gives 5, reported with 综合维修.
		ViewLeft left = new ViewLeft(activity, StoreConsts.store_type, new long[] { 0L, 5L, 2L, 1L, 4L, 3L });
		show(middle, left);
		// as StoreListFragment: close the menu, title the tab with the pick
		middle.setOnSelectListener(new ViewMiddle.OnSelectListener() {
			@Override
			public void getValue(int parent, int position, String showString, long id) {
				got.add(parent + "/" + position + " " + showString + " " + id);
				tabs.onPressBack();
				tabs.setTitle(showString, 0);
			}

			@Override
			public void getParentValue(int position, String showString, long id) {
				got.add(position + " " + showString + " " + id);
			}
		});
		left.setOnSelectListener(new ViewLeft.OnSelectListener() {
			@Override
			public void getValue(long value, String showText) {
				got.add(value + " " + showText);
				tabs.onPressBack();
				tabs.setTitle(showText, 1);
			}
		});

		open(0);
		// Only the child pick reaches got, so getParentValue is never called for the parent row
		// tapped here.
		tap(middle, R.id.listView, 1);
		tap(middle, R.id.listView2, 2);
		assertEquals(Arrays.asList("1/2 大保养 32"), got);
		assertEquals("大保养", tab(0).getText().toString());
		// The main looper is idled so the popup's closing has run before the menu is checked as
		// detached.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(middle.isAttachedToWindow());

		open(1);
		tap(left, R.id.listView, 1);
		assertEquals("5 综合维修", got.get(1));
		assertEquals("综合维修", tab(1).getText().toString());
		// Retitling tab 1 leaves tab 0's title as it was.
		assertEquals("大保养", tab(0).getText().toString());
	}

	@Test
	public void backClosesAnOpenDropdownOnly() {
		ViewLeft left = new ViewLeft(activity, StoreConsts.mIntel_selector, new long[] { 0L, 1L });
		show(left);
		// With nothing open, onPressBack returns false and does not consume the key, so the caller
		// goes on to handle it.
		assertFalse(tabs.onPressBack());

		open(0);
		assertTrue(left.isAttachedToWindow());
		assertTrue(tab(0).isChecked());
		// True means an open dropdown was closed and its tab unchecked; the next back returns
		// false again.
		assertTrue(tabs.onPressBack());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(left.isAttachedToWindow());
		assertFalse(tab(0).isChecked());
		assertFalse(tabs.onPressBack());
	}

	private void show(View... views) {
		activity.setContentView(tabs);
		// One placeholder title for each view; setValue pairs titles and views by index.
		ArrayList<String> titles = new ArrayList<String>();
		for (View view : views) {
			titles.add("tab");
		}
		tabs.setValue(titles, new ArrayList<View>(Arrays.asList(views)), true);
	}

	private void open(int position) {
		tab(position).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ToggleButton tab(int position) {
		return (ToggleButton) tabs.getChildAt(position);
	}

	private static void tap(View menu, int listId, int position) {
		ListView list = (ListView) menu.findViewById(listId);
		list.getAdapter().getView(position, null, list).performClick();
	}
}
