/*
 * Stand-in for AMap's AMap (the map SDK is not served): a plain map that draws nothing. It keeps
 * its zoom within the zoom range, and turning on the my-location layer activates the location
 * source at once, whose positions the map keeps as its own.
 */
package com.amap.api.maps;

import android.location.Location;

public class AMap {

    public static final int LOCATION_TYPE_LOCATE = 1;

    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;

    private final UiSettings mUiSettings = new UiSettings();
    private LocationSource mLocationSource;
    private boolean mMyLocationEnabled;
    private int mMyLocationType = LOCATION_TYPE_LOCATE;
    private Location mMyLocation;
    private float mMinZoom = MIN_ZOOM;
    private float mZoom = 10f;

    private final LocationSource.OnLocationChangedListener mLocationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (mMyLocationEnabled) {
                        mMyLocation = location;
                    }
                }
            };

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setLocationSource(LocationSource source) {
        if (mLocationSource != null && mMyLocationEnabled) {
            mLocationSource.deactivate();
        }
        mLocationSource = source;
        if (source != null && mMyLocationEnabled) {
            source.activate(mLocationListener);
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == mMyLocationEnabled) {
            return;
        }
        mMyLocationEnabled = enabled;
        if (mLocationSource != null) {
            if (enabled) {
                mLocationSource.activate(mLocationListener);
            } else {
                mLocationSource.deactivate();
                mMyLocation = null;
            }
        }
    }

    public void setMyLocationType(int type) {
        mMyLocationType = type;
    }

    public void setMinZoomLevel(float zoom) {
        mMinZoom = Math.max(MIN_ZOOM, Math.min(zoom, MAX_ZOOM));
        mZoom = Math.max(mZoom, mMinZoom);
    }

    public void moveCamera(CameraUpdate update) {
        mZoom = Math.max(mMinZoom, Math.min(update.zoom, MAX_ZOOM));
    }

    public void resetMinMaxZoomPreference() {
        mMinZoom = MIN_ZOOM;
    }
}
