package com.welvorio.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The permission groups the app asks for, by name: those of the moduleDemo module, and the
 * settings page to send the user to when they are refused.
 */
public class PermissionUtils extends com.dratalin.utils.PermissionUtils {

    /**
     * Tells the user what to allow, then opens the app's settings page.
     */
    public static void openAppDetails(final Activity activity, String hint) {
        // hint is spliced into the message. The positive button opens settings; the negative one
        // only closes the dialog.
        new AlertDialog.Builder(activity)
                .setMessage("请到设置中允许" + hint + "权限")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI selects which app's details page opens: this one.
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
