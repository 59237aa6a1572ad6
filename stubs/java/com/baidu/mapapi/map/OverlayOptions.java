/* Stand-in for the Baidu map SDK: what is drawn over a map. */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
}
