/*
 * Stand-in for AMap's CameraUpdateFactory (the map SDK is not served): makes camera updates.
 */
package com.amap.api.maps;

public class CameraUpdateFactory {

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(zoom);
    }
}
