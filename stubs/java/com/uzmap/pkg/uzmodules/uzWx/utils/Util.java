/*
 * Stand-in for the helpers of APICloud's WeChat module (not served): getAppId reads the WeChat app
 * id from the app's own settings, the manifest's meta-data "wx_app_id".
 */
package com.uzmap.pkg.uzmodules.uzWx.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class Util {

    public static String getAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("wx_app_id");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
