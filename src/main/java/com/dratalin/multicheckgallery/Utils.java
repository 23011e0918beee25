/*
 * Reads image ids and file paths from the media store, newest first, into unticked models, and
 * reports whether the platform is Honeycomb or later.
 */
package com.dratalin.multicheckgallery;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;

import java.util.ArrayList;

public class Utils {

    /**
     * The device's images from MediaStore, newest first, none ticked.
     */
    public static ArrayList<ImageModel> getImages(Context context) {
        ArrayList<ImageModel> images = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor yields an empty list; the cursor is closed after its last row.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Columns 0 and 1 follow the projection's order: _ID, then DATA.
                images.add(new ImageModel(cursor.getString(0), cursor.getString(1), false));
            }
            cursor.close();
        }
        return images;
    }

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
