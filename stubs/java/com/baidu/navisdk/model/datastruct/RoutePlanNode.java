/* Stand-in for the Baidu navigation SDK: a route node; its coordinates are kept as given (where
 * it comes from and its description are not used by the stand-in). */
package com.baidu.navisdk.model.datastruct;

public class RoutePlanNode {
    private final int mLatitude;
    private final int mLongitude;
    private final String mName;

    public RoutePlanNode(int latitude, int longitude, int from, String name, String description) {
        mLatitude = latitude;
        mLongitude = longitude;
        mName = name;
    }

    public int getLatitudeE6() {
        return mLatitude;
    }

    public int getLongitudeE6() {
        return mLongitude;
    }

    public String getName() {
        return mName;
    }
}
