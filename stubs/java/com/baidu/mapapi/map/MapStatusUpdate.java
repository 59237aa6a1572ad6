/* Stand-in for the Baidu map SDK: a change of a map's centre or zoom. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    final LatLng target; // null: the centre stays
    final float zoom; // 0: the zoom stays

    MapStatusUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
