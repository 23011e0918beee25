/*
 * Stand-in for the Aliyun player's VcPlayerLog (the player is not served): writes to the Android log.
 */
package com.alivc.player;

import android.util.Log;

public class VcPlayerLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
