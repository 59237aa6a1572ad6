/*
 * Stand-in for the Baidu navigation SDK's manager. There is no navigation engine: initEngine records its
 * arguments, createNMapView gives a plain view, and launchNavigator hands the route's bundle (the keys of
 * the app's StoreRouteActivity, coordinates in degrees x 1E5) at once to onJumpToNavigator.
 */
package com.baidu.navisdk;

import android.app.Activity;
import android.os.Bundle;

import com.baidu.nplatform.comapi.map.MapGLSurfaceView;

public class BaiduNaviManager {
    private static BaiduNaviManager sInstance;

    private String mSdcardRootPath;

    public interface OnStartNavigationListener {
        void onJumpToNavigator(Bundle configParams);

        void onJumpToDownloader();
    }

    public static synchronized BaiduNaviManager getInstance() {
        if (sInstance == null) {
            sInstance = new BaiduNaviManager();
        }
        return sInstance;
    }

    /** The two listeners of the SDK's engine start are not used by the stand-in. */
    public void initEngine(Activity activity, String sdcardRootPath, Object initListener, Object authListener) {
        mSdcardRootPath = sdcardRootPath;
    }

    public MapGLSurfaceView createNMapView(Activity activity) {
        return new MapGLSurfaceView(activity);
    }

    /** The stand-in's map view holds nothing to free. */
    public void destroyNMapView() {
    }

    public void launchNavigator(Activity activity, BNaviPoint start, BNaviPoint end, int calcMode,
            boolean isRealNavi, int locateMode, OnStartNavigationListener listener) {
        Bundle config = new Bundle();
        config.putInt("routeguide_view_mode", 0);
        config.putInt("calroute_done", 0);
        config.putInt("start_x", (int) (start.longitude * 1E5));
        config.putInt("start_y", (int) (start.latitude * 1E5));
        config.putInt("end_x", (int) (end.longitude * 1E5));
        config.putInt("end_y", (int) (end.latitude * 1E5));
        config.putString("start_name", start.name);
        config.putString("end_name", end.name);
        config.putInt("locate_mode", locateMode);
        config.putInt("calcroute_mode", calcMode);
        listener.onJumpToNavigator(config);
    }
}
