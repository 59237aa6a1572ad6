/* Stand-in for the Baidu navigation SDK: what route planning reports. */
package com.baidu.navisdk.comapi.routeplan;

public interface IRouteResultObserver {
    void onRoutePlanYawingSuccess();

    void onRoutePlanYawingFail();

    void onRoutePlanSuccess();

    void onRoutePlanStart();

    void onRoutePlanFail();

    void onRoutePlanCanceled();
}
