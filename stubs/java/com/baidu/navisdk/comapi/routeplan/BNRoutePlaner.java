/*
 * Stand-in for the Baidu navigation SDK's route planner. There are no roads here: planning answers at
 * once, storing a RoutePlanModel of the first and last node in NaviDataEngine and telling the observer.
 */
package com.baidu.navisdk.comapi.routeplan;

import com.baidu.navisdk.model.NaviDataEngine;
import com.baidu.navisdk.model.RoutePlanModel;
import com.baidu.navisdk.model.datastruct.RoutePlanNode;
import com.baidu.navisdk.ui.widget.RoutePlanObserver;

import java.util.ArrayList;

public class BNRoutePlaner {
    private static BNRoutePlaner sInstance;

    private IRouteResultObserver mRouteResultObserver;
    private int mCalcMode;

    public static synchronized BNRoutePlaner getInstance() {
        if (sInstance == null) {
            sInstance = new BNRoutePlaner();
        }
        return sInstance;
    }

    /** The stand-in shows no planning progress, so the observer is not kept. */
    public void setObserver(RoutePlanObserver observer) {
    }

    public void setCalcMode(int calcMode) {
        mCalcMode = calcMode;
    }

    public int getCalcMode() {
        return mCalcMode;
    }

    public void setRouteResultObserver(IRouteResultObserver observer) {
        mRouteResultObserver = observer;
    }

    /** False when there are not two nodes to plan between. */
    public boolean setPointsToCalcRoute(ArrayList<RoutePlanNode> nodes, int preference) {
        if (nodes == null || nodes.size() < 2) {
            return false;
        }
        NaviDataEngine.getInstance().putModel("RoutePlanModel",
                new RoutePlanModel(nodes.get(0), nodes.get(nodes.size() - 1)));
        if (mRouteResultObserver != null) {
            mRouteResultObserver.onRoutePlanStart();
            mRouteResultObserver.onRoutePlanSuccess();
        }
        return true;
    }
}
