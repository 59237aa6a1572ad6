/*
 * Shows a CustomDialog built by its Builder on a bare Activity and clicks both buttons in turn.
 * The test checks that each listener call receives the dialog itself and the matching
 * DialogInterface button constant, in the order of the clicks.
 */
package com.lanmero.yhzx.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.DialogInterface;

import com.lanmero.yhzx.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {

	@Test
	public void buttonsCallTheirListenersWithTheDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each call records the dialog and then the which value, so four entries mean each button
		// fired exactly once.
		final List<Object> got = new ArrayList<Object>();
		DialogInterface.OnClickListener record = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				got.add(dialog);
				got.add(which);
			}
		};
		// The same listener is set on both buttons, so only the which value tells the two apart.
		CustomDialog dialog = new CustomDialog.Builder(activity).setTitle(R.string.app_name).setMessage("m")
				.setPositiveButton(R.string.app_name, record).setNegativeButton(R.string.app_name, record).create();
		dialog.show();

		dialog.findViewById(R.id.btn_positive).performClick();
		dialog.findViewById(R.id.btn_negative).performClick();

		assertEquals(4, got.size());
		assertSame(dialog, got.get(0));
		assertEquals(DialogInterface.BUTTON_POSITIVE, got.get(1));
		assertSame(dialog, got.get(2));
		assertEquals(DialogInterface.BUTTON_NEGATIVE, got.get(3));
	}
}
