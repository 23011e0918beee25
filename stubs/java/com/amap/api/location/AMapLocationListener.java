/*
 * Stand-in for AMap's AMapLocationListener (the location SDK is not served): told each answer of
 * an AMapLocationClient.
 */
package com.amap.api.location;

public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
