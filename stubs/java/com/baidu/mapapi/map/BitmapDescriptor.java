/* Stand-in for the Baidu map SDK: a marker image, by drawable resource. */
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The stand-in holds no bitmap, so there is nothing to free. */
    public void recycle() {
    }
}
