/*
 * Listens for day/night change notifications; for type 1 it passes the event to the map style
 * mode, then calls BNavigator.access$3700 with true for event 2 or false for event 3.
 */
package com.baidu.navisdk.ui.routeguide;

import com.baidu.navisdk.comapi.base.BNSubject;
import com.baidu.navisdk.comapi.commontool.BNDayNightChangedObserver;
import com.baidu.navisdk.comapi.mapcontrol.BNMapController;

class BNavigator$4 implements BNDayNightChangedObserver {
	final BNavigator navigator;

	BNavigator$4(final BNavigator navigator) {
		this.navigator = navigator;
	}

	@Override
	public void update(final BNSubject subject, final int type, final int event, final Object arg) {
		// Notifications of any other type are ignored.
		if (type == 1) {
			BNMapController.getInstance().setStyleMode(event);
			// Events other than 2 and 3 only change the map style.
			if (2 == event) {
				BNavigator.access$3700(this.navigator, true);
			}
			else if (3 == event) {
				BNavigator.access$3700(this.navigator, false);
			}
		}
	}
}
