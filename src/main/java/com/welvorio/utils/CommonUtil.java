package com.welvorio.utils;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

public class CommonUtil {

    /**
     * True for null and for a value whose text is empty or only white space.
     */
    public static boolean isBlank(Object obj) {
        // Works on any object through toString, so an EditText's Editable is tested too. "  " is
        // blank.
        return obj == null || obj.toString().trim().length() == 0;
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before truncating rounds positive values half up: 5dp at density 1.5 gives
        // 7.5 + 0.5, so 8px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The screen's width in dp.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Truncates: 1080px at density 2.75 is 392.7, so 392dp.
        return (int) (dm.widthPixels / dm.density);
    }

    /**
     * The screen's height in dp.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dm.heightPixels / dm.density);
    }

    /**
     * The picked image's content uri; a file uri is looked up in the media store.
     */
    public static Uri getPictureUri(Intent data, Context context) {
        Uri uri = data.getData();
        // Content and other non-file uris are returned as they are.
        if (!"file".equals(uri.getScheme())) {
            return uri;
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?",
                new String[]{uri.getPath()}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Appends the row's _ID to the images content uri. When no row matches the
                    // path, the file uri comes back unchanged.
                    return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getString(0));
                }
            } finally {
                cursor.close();
            }
        }
        return uri;
    }
}
