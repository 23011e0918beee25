/*
 * Stand-in for AMap's CameraUpdate (the map SDK is not served): a change of the map's camera,
 * here its zoom level.
 */
package com.amap.api.maps;

public class CameraUpdate {

    final float zoom;

    CameraUpdate(float zoom) {
        this.zoom = zoom;
    }
}
