/*
 * Shows a downsampled copy of a picture in ClipView and maps the user's frame back to the file's
 * full-size pixels. onCreate reads the bounds, picks a power-of-two sample so the longer side fits
 * 2048, and passes the bitmap, the original width and the ratio to the view. ClipView fits the
 * bitmap centred and starts the frame at 80% of the largest frame of that ratio. It clamps moves
 * and resizes to the picture. save scales the frame by original width over shown width, decodes
 * only that region, writes it to the cache and finishes.
 */
package com.welvorio.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.welvorio.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Crops the picture at "path" with a frame of ratio width:height and returns the JPEG's path in
 * "clipPicture".
 */
public class ClipPictureActivity extends AppCompatActivity {

    private String path;
    private ClipView clipView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_picture);
        Bundle bundle = getIntent().getExtras();
        // The caller must pass extras; a missing bundle throws here.
        path = bundle.getString("path");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Read before sampling; getClipRect scales by it to turn view positions into file pixels.
        int imageWidth = options.outWidth;
        // The shown bitmap is sampled down; the crop is cut from the file in its own pixels.
        options.inSampleSize = 1;
        // For example, 5000×3000: 5000 is over 2048, so 2; 2500 is still over, so 4; 1250 fits, so
        // the shown bitmap is about 1250×750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 2048) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Null when the file is missing or not a decodable image; a short message is shown and the
        // activity closes without a result.
        if (bitmap == null) {
            Toast.makeText(this, "图片无法打开", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        clipView = (ClipView) findViewById(R.id.clip_view);
        // The ratio is the width extra over the height extra, each defaulting to 1, so 16 and 9
        // give about 1.78; fixed_ratio defaults to false.
        clipView.setPicture(bitmap, imageWidth, bundle.getFloat("width", 1) / bundle.getFloat("height", 1),
                bundle.getBoolean("fixed_ratio"));
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        try {
            // The region decoder reads just the chosen rectangle at full resolution, so the shown
            // sample size doesn't lower the crop's quality.
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(path, false);
            Bitmap clip = decoder.decodeRegion(clipView.getClipRect(), new BitmapFactory.Options());
            // Freed once its one region is read.
            decoder.recycle();
            // External cache when available, else internal cache.
            File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
            // The millisecond timestamp gives each crop its own file name.
            File file = new File(dir, "clip_" + System.currentTimeMillis() + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            clip.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            Intent intent = new Intent();
            intent.putExtra("clipPicture", file.getPath());
            // The caller receives the JPEG's path, not the pixels.
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "裁剪失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the picture fitted in the view with the frame over it: a drag moves it, a drag of its
     * lower right corner resizes it.
     */
    public static class ClipView extends View {
        /**
         * Smallest frame side, in view pixels, that a resize can reach.
         */
        private static final float MIN_SIZE = 60;
        private Bitmap bitmap;
        /**
         * Width of the file in its own pixels, not of the sampled bitmap.
         */
        private int imageWidth;
        /**
         * Frame width over height; setPicture turns zero or a negative value into 1.
         */
        private float ratio;
        private boolean fixed;
        /**
         * Where the bitmap is drawn, in view coordinates.
         */
        private final RectF image = new RectF();
        /**
         * The crop frame in view coordinates; the touch handler clamps it to image.
         */
        private final RectF frame = new RectF();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Chosen on each touch down: true when the touch starts near the lower right corner.
         */
        private boolean resizing;
        /**
         * Last touch point; moves apply the difference from it.
         */
        private float lastX;
        private float lastY;

        public ClipView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        void setPicture(Bitmap bitmap, int imageWidth, float ratio, boolean fixed) {
            this.bitmap = bitmap;
            this.imageWidth = imageWidth;
            this.ratio = ratio > 0 ? ratio : 1;
            this.fixed = fixed;
            // setPicture runs in onCreate before the first layout, so the first onSizeChanged
            // already sees the bitmap and places image and frame.
            requestLayout();
        }

        /** The frame in the picture file's own pixels. */
        Rect getClipRect() {
            // For example, file width 4000 and shown width 800 give s = 5, so a frame left 50 px
            // right of the image's left edge starts at pixel 250.
            float s = imageWidth / image.width();
            return new Rect(Math.round((frame.left - image.left) * s), Math.round((frame.top - image.top) * s),
                    Math.round((frame.right - image.left) * s), Math.round((frame.bottom - image.top) * s));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            if (bitmap == null) {
                return;
            }
            // For example, a 1080×1920 view and a 1250×750 bitmap give min(0.864, 2.56) = 0.864,
            // so the image is 1080×648, placed from y = 636.
            float fit = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
            float bw = bitmap.getWidth() * fit;
            float bh = bitmap.getHeight() * fit;
            image.set((w - bw) / 2, (h - bh) / 2, (w + bw) / 2, (h + bh) / 2);
            // Largest frame of this ratio inside the image, times 0.8. With 1080×648 and ratio 1
            // the frame is 518.4 square, centred.
            float fw = Math.min(bw, bh * ratio) * 0.8f;
            float fh = fw / ratio;
            frame.set(image.centerX() - fw / 2, image.centerY() - fh / 2, image.centerX() + fw / 2, image.centerY() + fh / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null) {
                return;
            }
            canvas.drawBitmap(bitmap, null, image, null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x99000000);
            // Shades the four bands outside the frame: above, below, left and right.
            canvas.drawRect(image.left, image.top, image.right, frame.top, paint);
            canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, paint);
            canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, paint);
            canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, paint);
            paint.setColor(Color.WHITE);
            // A solid 24 px square marks the resize handle, while the touch zone reaches 60 px on
            // each axis.
            canvas.drawRect(frame.right - 24, frame.bottom - 24, frame.right, frame.bottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            // The frame's outline is drawn last, over the shading edges.
            canvas.drawRect(frame, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Within 60 px of the corner on both axes counts as grabbing the handle;
                    // anything else moves the frame.
                    resizing = Math.abs(x - frame.right) < 60 && Math.abs(y - frame.bottom) < 60;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // lastX and lastY are updated on every event, including the touch down, so the
                    // first move measures from where the touch began.
                    float dx = x - lastX;
                    float dy = y - lastY;
                    if (resizing) {
                        // Free resize: each side grows by its own delta, capped at the picture's
                        // right or bottom edge and kept at least MIN_SIZE.
                        float fw = Math.max(MIN_SIZE, Math.min(frame.width() + dx, image.right - frame.left));
                        float fh = Math.max(MIN_SIZE, Math.min(frame.height() + dy, image.bottom - frame.top));
                        if (fixed) {
                            // The larger move sets the size; the ratio and the picture's edges bound it.
                            fw = frame.width() + (Math.abs(dx) > Math.abs(dy * ratio) ? dx : dy * ratio);
                            // The width is also capped at the height room times the ratio, so the
                            // derived height stays inside the picture.
                            fw = Math.max(MIN_SIZE, Math.min(fw, Math.min(image.right - frame.left, (image.bottom - frame.top) * ratio)));
                            fh = fw / ratio;
                        }
                        // Left and top stay put; only the right and bottom edges move.
                        frame.right = frame.left + fw;
                        frame.bottom = frame.top + fh;
                    } else {
                        // Each delta is clamped between the gap to the near edge and the gap to
                        // the far edge. For example, frame left 105, image left 100 and dx -20
                        // give max(-5, -20) = -5, so the frame stops at the border.
                        dx = Math.max(image.left - frame.left, Math.min(dx, image.right - frame.right));
                        dy = Math.max(image.top - frame.top, Math.min(dy, image.bottom - frame.bottom));
                        frame.offset(dx, dy);
                    }
                    invalidate();
                    break;
            }
            lastX = x;
            lastY = y;
            // Returning true on the touch down keeps the rest of the gesture's events coming to
            // this view.
            return true;
        }
    }
}
