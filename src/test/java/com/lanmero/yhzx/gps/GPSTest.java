/*
 * Checks that GPS.requestLocation delivers exactly one MyLocation to its listener once the main
 * looper has idled, with the fixed latitude, longitude and city, and that syncRequestLocation
 * afterwards reports the same latitude.
 */
package com.lanmero.yhzx.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPSTest {

	@Test
	public void deliversTheDevicePositionToTheListener() {
		final List<MyLocation> got = new ArrayList<MyLocation>();
		GPS.getInstance().requestLocation(new GPS.MyLocationListener() {
			@Override
			public void onReceiveLocation(MyLocation loc) {
				got.add(loc);
			}
		}, true);
		// Idling runs any work posted to the main looper, so a listener call queued there has
		// happened before got is counted.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, got.size());
		// A delta of 1e-9 makes the double comparisons effectively exact.
		assertEquals(39.915, got.get(0).getBdLoc().getLatitude(), 1e-9);
		assertEquals(116.404, got.get(0).getBdLoc().getLongitude(), 1e-9);
		assertEquals("北京市", got.get(0).getBdLoc().getCity());
		assertEquals(39.915, GPS.getInstance().syncRequestLocation().getBdLoc().getLatitude(), 1e-9);
	}
}
