/* Stand-in for the Baidu navigation SDK: the planner's own progress display, which the stand-in never shows. */
package com.baidu.navisdk.ui.widget;

import android.app.Activity;

public class RoutePlanObserver {
    /** The second argument is the SDK's offline-data download listener, not used by the stand-in. */
    public RoutePlanObserver(Activity activity, Object downloadListener) {
    }
}
