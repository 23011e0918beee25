/*
 * Decodes thumbnails on one background thread and posts them to the main thread. loadImage tags
 * the view with its path, clears it and queues a task. Each task first blocks while pause is set,
 * then decodes in two passes and posts the bitmap back. setPauseWork shares mPauseLock with the
 * tasks. Because the single executor runs tasks in order, one waiting task holds up all later
 * ones.
 */
package com.dratalin.multicheckgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.dratalin.utils.BitmapUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads small copies of images into grid cells off the main thread; paused work waits until it is
 * resumed.
 */
public class ImageWork {

    /**
     * Target edge in pixels; the sample size keeps both decoded sides at least this large.
     */
    private static final int THUMB_SIZE = 200;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Object mPauseLock = new Object();
    private boolean mPauseWork = false;

    public ImageWork(Context context) {
    }

    public void setPauseWork(boolean pauseWork) {
        synchronized (mPauseLock) {
            mPauseWork = pauseWork;
            // Only resuming wakes the waiters. Pausing again lets a decode already underway finish
            // and stops the next task at its check.
            if (!mPauseWork) {
                mPauseLock.notifyAll();
            }
        }
    }

    public void loadImage(final String path, final ImageView imageView) {
        // The tag records the path the view wants now. A reused view gets a new tag, so a late
        // result for its old path is dropped.
        imageView.setTag(path);
        imageView.setImageDrawable(null);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mPauseLock) {
                    while (mPauseWork) {
                        try {
                            // Waits on the shared lock; an interrupt ends the task without
                            // decoding.
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, options);
                // For example, a 1600×1200 file: a sample of 2 gives 800×600 and 4 gives 400×300,
                // but 8 would make the height 150, below 200, so 4 is used.
                options.inSampleSize = BitmapUtils.calculateInSampleSize(options, THUMB_SIZE, THUMB_SIZE);
                options.inJustDecodeBounds = false;
                final Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The bitmap is null when the file can't be decoded; the tag check skips
                        // views that now show another path.
                        if (bitmap != null && path.equals(imageView.getTag())) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }
}
