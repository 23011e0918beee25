/*
 * Stand-in for AMap's AMapLocationClientOption (the location SDK is not served): how an
 * AMapLocationClient locates, once or again and again.
 */
package com.amap.api.location;

public class AMapLocationClientOption {

    public enum AMapLocationMode {
        Hight_Accuracy
    }

    private AMapLocationMode mLocationMode = AMapLocationMode.Hight_Accuracy;
    private boolean mOnceLocation;

    public void setLocationMode(AMapLocationMode mode) {
        mLocationMode = mode;
    }

    public void setOnceLocation(boolean once) {
        mOnceLocation = once;
    }

    boolean isOnceLocation() {
        return mOnceLocation;
    }
}
