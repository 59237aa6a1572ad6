/* Stand-in for the Baidu navigation SDK: a subject that tells its day/night observers of each change. */
package com.baidu.navisdk.comapi.base;

import com.baidu.navisdk.comapi.commontool.BNDayNightChangedObserver;

import java.util.ArrayList;
import java.util.List;

public class BNSubject {
    private final List<BNDayNightChangedObserver> mObservers = new ArrayList<BNDayNightChangedObserver>();

    public void addObserver(BNDayNightChangedObserver observer) {
        mObservers.add(observer);
    }

    public void notifyObservers(int type, int event, Object arg) {
        for (BNDayNightChangedObserver observer : new ArrayList<BNDayNightChangedObserver>(mObservers)) {
            observer.update(this, type, event, arg);
        }
    }
}
