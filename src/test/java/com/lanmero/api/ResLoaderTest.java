/*
 * Checks that ResLoader.loadRes gives the string for ResType.String and a color as its ARGB int
 * for ResType.Color, where opaque black is 0xff000000. A resource id of 0 gives null.
 */
package com.lanmero.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.lanmero.api.view.ResLoader;
import com.lanmero.api.view.ResType;
import com.lanmero.yhzx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResLoaderTest {

	@Test
	public void loadsByTypeAndGivesNullForNoId() {
		Context context = RuntimeEnvironment.getApplication();

		assertEquals("汽车养护", ResLoader.loadRes(ResType.String, context, R.string.app_name));
		assertEquals(0xff000000, ResLoader.loadRes(ResType.Color, context, R.color.black));
		assertNull(ResLoader.loadRes(ResType.String, context, 0));
	}
}
