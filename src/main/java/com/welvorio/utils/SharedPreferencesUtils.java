/*
 * Stores and reads the path of a downloaded widget in the private "welvorio" preferences file,
 * reached through the app's global context.
 */
package com.welvorio.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvorio.App;

public class SharedPreferencesUtils {

    private static final String DOWNLOAD_WIDGET = "download_widget";

    private static SharedPreferences preferences() {
        return App.getContext().getSharedPreferences("welvorio", Context.MODE_PRIVATE);
    }

    /**
     * The folder of a downloaded widget not yet installed, or "".
     */
    public static String getDownloadWidget() {
        return preferences().getString(DOWNLOAD_WIDGET, "");
    }

    public static void setDownloadWidget(String path) {
        // apply writes to disk in the background, while reads right after it already see the new
        // value.
        preferences().edit().putString(DOWNLOAD_WIDGET, path).apply();
    }
}
