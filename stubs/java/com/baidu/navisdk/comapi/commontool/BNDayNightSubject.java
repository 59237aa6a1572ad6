/*
 * Stand-in for the Baidu navigation SDK: the one subject that tells of day/night changes. There is no
 * light sensor or clock behind it here; a change is whatever its caller notifies.
 */
package com.baidu.navisdk.comapi.commontool;

import com.baidu.navisdk.comapi.base.BNSubject;

public class BNDayNightSubject extends BNSubject {
    private static BNDayNightSubject sInstance;

    public static synchronized BNDayNightSubject getInstance() {
        if (sInstance == null) {
            sInstance = new BNDayNightSubject();
        }
        return sInstance;
    }
}
