/*
 * Stand-in for AMap's UiSettings (the map SDK is not served): the map's control switches.
 */
package com.amap.api.maps;

public class UiSettings {

    private boolean mMyLocationButtonEnabled;

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButtonEnabled = enabled;
    }
}
