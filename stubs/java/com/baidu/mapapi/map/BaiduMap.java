/* Stand-in for the Baidu map SDK's map: it keeps its centre, zoom and overlays; nothing is rendered. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    LatLng target;
    float zoom;
    boolean myLocationEnabled;
    final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();

    BaiduMap() {
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (update.zoom > 0) {
            zoom = update.zoom;
        }
    }

    /** The stand-in does not animate: the change applies at once. */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
    }
}
