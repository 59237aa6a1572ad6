/*
 * Robolectric check that the pick-up screen, once set up, shows its title in the title bar and a
 * visible back button that closes it.
 */
package com.lanmero.yhzx.pickcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.lanmero.yhzx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickUpCarActivityTest {

	@Test
	public void thePageOpensUnderItsTitleAndBackClosesIt() {
		PickUpCarActivity screen = Robolectric.buildActivity(PickUpCarActivity.class).setup().get();
		assertEquals("代驾与维修", ((TextView) screen.findViewById(R.id.tv_title)).getText().toString());
		View back = screen.findViewById(R.id.btn_back);
		assertEquals(View.VISIBLE, back.getVisibility());
		// isFinishing turns true as soon as finish has been called, so the check needs no further
		// lifecycle steps after the click.
		back.performClick();
		assertTrue(screen.isFinishing());
	}
}
