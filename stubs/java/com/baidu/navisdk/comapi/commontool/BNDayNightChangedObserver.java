/* Stand-in for the Baidu navigation SDK: an observer of day/night changes (type 1; event 2 day, 3 night). */
package com.baidu.navisdk.comapi.commontool;

import com.baidu.navisdk.comapi.base.BNSubject;

public interface BNDayNightChangedObserver {
    void update(BNSubject subject, int type, int event, Object arg);
}
