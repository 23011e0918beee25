/*
 * Maps a type name to a set of Android permissions, checks whether all of them are granted, and
 * asks for them in one request. permissions treats any name other than CAMERA, including STORAGE
 * and null, as storage.
 */
package com.dratalin.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The permission groups the module asks for, by name.
 */
public class PermissionUtils {

    public static final String STORAGE = "storage";
    public static final String CAMERA = "camera";

    public static final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * The camera set also includes both storage permissions.
     */
    public static final String[] camera = {Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private static String[] permissions(String type) {
        return CAMERA.equals(type) ? camera : storage;
    }

    /**
     * Stops at the first permission not granted, so true means every one passed.
     */
    public static boolean checkPermissionAllGranted(Context context, String type) {
        for (String permission : permissions(type)) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String type, int requestCode) {
        // The answer comes back to the activity's onRequestPermissionsResult under requestCode.
        ActivityCompat.requestPermissions(activity, permissions(type), requestCode);
    }
}
