package com.welvorio;

import android.app.Application;
import android.content.Context;

/**
 * The application (named in the manifest); keeps its context for the helpers that take none.
 */
public class App extends Application {

    /**
     * Null until onCreate runs, and getContext returns null before then.
     */
    private static App app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static Context getContext() {
        return app;
    }
}
