/*
 * Checks MainActivity's bottom bar and back key. Each tab shows only its own fragment and marks
 * only its own bar item selected, and a second back press soon after the first finishes the
 * activity. The @Before method builds a fresh activity for every test.
 */
package com.lanmero.yhzx.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.lanmero.yhzx.AppHost;
import com.lanmero.yhzx.R;
import com.lanmero.yhzx.found.FoundFragment;
import com.lanmero.yhzx.home.HomeFragment;
import com.lanmero.yhzx.me.MeFragment;
import com.lanmero.yhzx.store.StoreFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity main;

	@Before
	public void open() {
		StubServer.reset();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Only top-level fragments are checked, so child fragments and null entries in the list are
	 * skipped. Each one must be visible exactly when it is of the expected class. Then the first
	 * child of each bar item must be selected exactly when that item is the clicked tab.
	 */
	private void assertShows(int tab, Class<? extends Fragment> fragment) throws Exception {
		main.findViewById(tab).performClick();
		AppHost.next(500);
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f != null && f.getParentFragment() == null) assertEquals(fragment.isInstance(f), f.isVisible());
		}
		ViewGroup bar = (ViewGroup) main.findViewById(R.id.layout_navigation_bar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			ViewGroup t = (ViewGroup) bar.getChildAt(i);
			assertEquals(t.getId() == tab, t.getChildAt(0).isSelected());
		}
	}

	@Test
	public void eachTabShowsItsFragmentAndIsMarkedSelected() throws Exception {
		assertShows(R.id.layout_tab_found, FoundFragment.class);
		assertShows(R.id.layout_tab_store, StoreFragment.class);
		assertShows(R.id.layout_tab_me, MeFragment.class);
		// Home goes last, so switching back to it from another tab is covered too.
		assertShows(R.id.layout_tab_home, HomeFragment.class);
	}

	@Test
	public void oneBackShowsTheExitToastAndASecondWithin2sFinishes() {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// The second press comes straight after the first, with no clock advance, so it falls well
		// inside the 2 s window.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}
}
