/*
 * Stand-in for the APICloud engine's APICloud entry point (the engine is the host of this code and
 * is not served): initialize keeps the application context that the engine's helpers read.
 */
package com.uzmap.pkg.openapi;

import android.content.Context;

public class APICloud {

    private static Context sContext;

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
