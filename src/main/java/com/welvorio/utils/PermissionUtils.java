package com.welvorio.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The permission groups the app asks for, by name.
 */
public class PermissionUtils {

    public static final String STORAGE = "storage";
    public static final String CAMERA = "camera";

    public static final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] camera = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private static String[] permissions(String type) {
        return CAMERA.equals(type) ? camera : storage;
    }

    public static boolean checkPermissionAllGranted(Context context, String type) {
        for (String permission : permissions(type)) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String type, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions(type), requestCode);
    }

    /**
     * Tells the user what to allow, then opens the app's settings page.
     */
    public static void openAppDetails(final Activity activity, String hint) {
        new AlertDialog.Builder(activity)
                .setMessage("请到设置中允许" + hint + "权限")
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }
}
