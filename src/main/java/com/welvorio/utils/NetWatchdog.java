/*
 * Classifies the active connection as none, wifi or mobile and reports changes between those
 * states to a listener. startWatch records the current state and registers a connectivity
 * broadcast receiver on the application context. Each broadcast re-reads the state, compares it
 * with the one stored before and calls the listener. Only three transitions are reported: any
 * change to no connection, wifi to mobile, and mobile to wifi, so a return from none to a network
 * only updates the stored state. stopWatch unregisters the receiver and ignores the error raised
 * when it was not registered.
 */
package com.welvorio.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Watches the connection and tells wifi to mobile, mobile to wifi and a lost connection apart.
 */
public class NetWatchdog {

    private static final int NONE = 0;
    private static final int WIFI = 1;
    private static final int MOBILE = 2;

    private final Context context;
    private NetChangeListener netChangeListener;
    private int state;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int last = state;
            // The new state is stored before the listener check, so it stays current even while no
            // listener is set.
            state = currentState();
            if (netChangeListener == null || last == state) {
                return;
            }
            if (state == NONE) {
                netChangeListener.onNetDisconnected();
            } else if (last == WIFI && state == MOBILE) {
                netChangeListener.onWifiTo4G();
            } else if (last == MOBILE && state == WIFI) {
                netChangeListener.on4GToWifi();
            }
        }
    };

    public NetWatchdog(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setNetChangeListener(NetChangeListener netChangeListener) {
        this.netChangeListener = netChangeListener;
    }

    public void startWatch() {
        state = currentState();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stopWatch() {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not watching
        }
    }

    private int currentState() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NONE;
        }
        // Any connected type other than wifi, such as ethernet, counts as mobile here.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? WIFI : MOBILE;
    }

    public interface NetChangeListener {
        void onWifiTo4G();

        void on4GToWifi();

        void onNetDisconnected();
    }
}
