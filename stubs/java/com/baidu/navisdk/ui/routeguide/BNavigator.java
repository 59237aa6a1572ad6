/*
 * Stand-in for the Baidu navigation SDK's route-guidance navigator. There is no guidance: init gives a
 * plain view naming the route of its config bundle. The navigator creates one of the app's
 * BNavigator$4 (src/main/java) and registers it with the day/night subject; through it a day/night
 * change sets the map's style mode and this navigator's day flag, which colours the view.
 */
package com.baidu.navisdk.ui.routeguide;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.baidu.navisdk.comapi.commontool.BNDayNightSubject;

public class BNavigator {
    private static BNavigator sInstance;

    private boolean mIsDay = true;
    private TextView mView;

    private BNavigator() {
        BNDayNightSubject.getInstance().addObserver(new BNavigator$4(this));
    }

    public static synchronized BNavigator getInstance() {
        if (sInstance == null) {
            sInstance = new BNavigator();
        }
        return sInstance;
    }

    public View init(Activity activity, Bundle config) {
        mView = new TextView(activity);
        mView.setGravity(Gravity.CENTER);
        mView.setText(config.getString("start_name") + " → " + config.getString("end_name"));
        applyDayNight();
        return mView;
    }

    /** Sets the day flag (the name is the one the app's BNavigator$4 calls). */
    static void access$3700(BNavigator navigator, boolean isDay) {
        navigator.mIsDay = isDay;
        navigator.applyDayNight();
    }

    private void applyDayNight() {
        if (mView != null) {
            mView.setBackgroundColor(mIsDay ? Color.WHITE : Color.rgb(0x20, 0x24, 0x30));
            mView.setTextColor(mIsDay ? Color.BLACK : Color.WHITE);
        }
    }
}
