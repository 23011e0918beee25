package com.dratalin.utils;

import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * The largest power of two that keeps the decoded image at least reqWidth by reqHeight.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // Example: for 1000×800 with 200×200 wanted, 500×400 fits and 250×200 fits, but 125×100
        // does not, so the result is 4.
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }
}
