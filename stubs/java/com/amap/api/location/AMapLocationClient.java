/*
 * Stand-in for AMap's AMapLocationClient (the location SDK is not served): it takes the device's
 * position from LocationManager (the newest last known fix of an enabled provider) and its place
 * names from Geocoder, off the main thread, and answers its listener on the main thread; once per
 * start with setOnceLocation(true), else every two seconds until stopped.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

public class AMapLocationClient {

    private static final long INTERVAL = 2000;
    private static final int ERROR_NO_PERMISSION = 12;
    private static final int ERROR_NO_FIX = 13;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener mListener;
    private AMapLocationClientOption mOption = new AMapLocationClientOption();
    private volatile Thread mWorker;

    public AMapLocationClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public void setLocationListener(AMapLocationListener listener) {
        mListener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        mOption = option;
    }

    public synchronized void startLocation() {
        stopLocation();
        final boolean once = mOption.isOnceLocation();
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                final Thread self = Thread.currentThread();
                while (mWorker == self) {
                    final AMapLocation location = locate();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mWorker == self && mListener != null) {
                                mListener.onLocationChanged(location);
                            }
                        }
                    });
                    if (once) {
                        return;
                    }
                    try {
                        Thread.sleep(INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        mWorker.start();
    }

    public synchronized void stopLocation() {
        if (mWorker != null) {
            mWorker.interrupt();
            mWorker = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        mListener = null;
    }

    private AMapLocation locate() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) {
                    best = fix;
                }
            }
        } catch (SecurityException e) {
            return new AMapLocation(ERROR_NO_PERMISSION, "no permission to read the position");
        }
        if (best == null) {
            return new AMapLocation(ERROR_NO_FIX, "no enabled provider has a position");
        }
        AMapLocation location = new AMapLocation(best);
        try {
            List<Address> places = new Geocoder(mContext).getFromLocation(best.getLatitude(), best.getLongitude(), 1);
            if (places != null && !places.isEmpty()) {
                location.setPlace(places.get(0));
            }
        } catch (IOException e) {
            // no place names: the position still holds
        }
        return location;
    }
}
