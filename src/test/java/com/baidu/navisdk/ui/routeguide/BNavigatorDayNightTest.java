/*
 * Initialises BNavigator with an activity and start and end names, then sends day/night
 * notifications through BNDayNightSubject. Type-1 events with values 3 and 2 must set
 * BNMapController's style mode and move the returned view's background off white and back to
 * white. Other type-1 values only set the style, and other types change nothing.
 */
package com.baidu.navisdk.ui.routeguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.baidu.navisdk.comapi.commontool.BNDayNightSubject;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A day/night change reaches the committed BNavigator$4 that the navigator registers. */
@RunWith(RobolectricTestRunner.class)
public class BNavigatorDayNightTest {

    /**
     * Reads the background as a ColorDrawable; any other drawable fails the cast and the test.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void dayNightChangeSetsMapStyleAndNavigatorFlag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle config = new Bundle();
        config.putString("start_name", "我");
        config.putString("end_name", "门店");
        View view = BNavigator.getInstance().init(activity, config);
        BNDayNightSubject subject = BNDayNightSubject.getInstance();
        BNMapController map = BNMapController.getInstance();

        // Value 3 must set style 3 and take the background off white; value 2 below brings white
        // back.
        subject.notifyObservers(1, 3, null);
        assertEquals(3, map.getStyleMode());
        assertNotEquals(Color.WHITE, background(view));

        subject.notifyObservers(1, 2, null);
        assertEquals(2, map.getStyleMode());
        assertEquals(Color.WHITE, background(view));

        // other events set the style only; other types do nothing
        subject.notifyObservers(1, 4, null);
        assertEquals(4, map.getStyleMode());
        assertEquals(Color.WHITE, background(view));
        // Type 2 must leave the style from the previous event (4) in place.
        subject.notifyObservers(2, 3, null);
        assertEquals(4, map.getStyleMode());
        assertEquals(Color.WHITE, background(view));
    }
}
