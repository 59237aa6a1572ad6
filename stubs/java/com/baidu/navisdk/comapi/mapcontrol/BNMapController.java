/* Stand-in for the Baidu navigation SDK's map controller: it keeps the map settings it is given; nothing is rendered. */
package com.baidu.navisdk.comapi.mapcontrol;

public class BNMapController {
    private static BNMapController sInstance;

    private int mLevel;
    private int mLayerMode;
    private int mStyleMode;
    private int mLocateX;
    private int mLocateY;

    public static synchronized BNMapController getInstance() {
        if (sInstance == null) {
            sInstance = new BNMapController();
        }
        return sInstance;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public void setLayerMode(int layerMode) {
        mLayerMode = layerMode;
    }

    public void setStyleMode(int styleMode) {
        mStyleMode = styleMode;
    }

    public int getStyleMode() {
        return mStyleMode;
    }

    /** Centres the map on a position in degrees x 1E5. */
    public void locateWithAnimation(int x, int y) {
        mLocateX = x;
        mLocateY = y;
    }

    /** The stand-in draws no compass. */
    public void resetCompassPosition(int x, int y, int style) {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
