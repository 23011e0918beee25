/*
 * Stand-in for AMap's AMapLocation (the location SDK is not served): a position with its place
 * names, or an error code (not 0) and its text when there is none.
 */
package com.amap.api.location;

import android.location.Address;
import android.location.Location;

public class AMapLocation extends Location {

    private int mErrorCode;
    private String mErrorInfo = "";
    private String mProvince = "";
    private String mCity = "";
    private String mDistrict = "";
    private String mPoiName = "";
    private String mAddress = "";

    AMapLocation(Location fix) {
        super(fix);
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("amap");
        mErrorCode = errorCode;
        mErrorInfo = errorInfo;
    }

    /**
     * Place names come from a platform Address rather than from AMap's own lookup. Address lines
     * are joined with single spaces, and any name the Address lacks becomes an empty string.
     */
    void setPlace(Address place) {
        mProvince = orEmpty(place.getAdminArea());
        mCity = orEmpty(place.getLocality());
        mDistrict = orEmpty(place.getSubLocality());
        mPoiName = orEmpty(place.getFeatureName());
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i <= place.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                lines.append(' ');
            }
            lines.append(place.getAddressLine(i));
        }
        mAddress = lines.toString();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorInfo() {
        return mErrorInfo;
    }

    public String getProvince() {
        return mProvince;
    }

    public String getCity() {
        return mCity;
    }

    public String getDistrict() {
        return mDistrict;
    }

    public String getPoiName() {
        return mPoiName;
    }

    public String getAddress() {
        return mAddress;
    }
}
