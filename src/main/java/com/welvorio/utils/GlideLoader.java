package com.welvorio.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GlideLoader {

    /**
     * Loads an image from a path or URL into the view.
     */
    public static void LoderLoadImage(Context context, String path, ImageView imageView) {
        // The load runs asynchronously; the view is filled once the image arrives.
        Glide.with(context).load(path).into(imageView);
    }
}
