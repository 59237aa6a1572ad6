/* Stand-in for the Baidu navigation SDK's map controller: nothing is rendered, so only
 * the style mode, which the day/night observer sets, is kept. */
package com.baidu.navisdk.comapi.mapcontrol;

public class BNMapController {
    private static BNMapController sInstance;

    private int mStyleMode;

    public static synchronized BNMapController getInstance() {
        if (sInstance == null) {
            sInstance = new BNMapController();
        }
        return sInstance;
    }

    public void setLevel(int level) {
    }

    public void setLayerMode(int layerMode) {
    }

    public void setStyleMode(int styleMode) {
        mStyleMode = styleMode;
    }

    public int getStyleMode() {
        return mStyleMode;
    }

    /** Centres the map on a position in degrees x 1E5. */
    public void locateWithAnimation(int x, int y) {
    }

    /** The stand-in draws no compass. */
    public void resetCompassPosition(int x, int y, int style) {
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
