/*
 * Stand-in for the camera library's CameraActivity (the device's camera screen, not served): a
 * plain camera. Type 0x101 "takes" a picture: a small JPEG of one solid colour (the given color)
 * and its thumbnail; type 0x102 "records": a one-second motion-JPEG stream of that frame and its
 * cover JPEG. The files go under the app's files dir ("camera"), and the screen finishes at once
 * with RESULT_OK and type "capture" + picturePath, thumbnailPath, or type "record" + coverPath,
 * videoPath.
 */
package com.cjt2325.cameralibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraActivity extends Activity {

    private static final int TYPE_RECORD = 0x102;
    private static final int WIDTH = 320;
    private static final int HEIGHT = 240;
    private static final int THUMBNAIL_WIDTH = 80;
    private static final int THUMBNAIL_HEIGHT = 60;
    private static final int FRAMES_PER_SECOND = 5;

    public static void startCameraActivity(Activity activity, int minTime, int maxTime, String color, int type,
                                           int requestCode) {
        Intent intent = new Intent(activity, CameraActivity.class);
        intent.putExtra("minTime", minTime);
        intent.putExtra("maxTime", maxTime);
        intent.putExtra("color", color);
        intent.putExtra("type", type);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        frame.eraseColor(parseColor(getIntent().getStringExtra("color")));
        File dir = new File(getFilesDir(), "camera");
        String name = String.valueOf(System.currentTimeMillis());
        Intent result = new Intent();
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot make " + dir);
            }
            byte[] jpeg = jpeg(frame);
            if (getIntent().getIntExtra("type", 0) == TYPE_RECORD) {
                File cover = new File(dir, "cover_" + name + ".jpg");
                File video = new File(dir, "video_" + name + ".mjpeg");
                write(cover, jpeg, 1);
                write(video, jpeg, FRAMES_PER_SECOND);
                result.putExtra("type", "record");
                result.putExtra("coverPath", cover.getAbsolutePath());
                result.putExtra("videoPath", video.getAbsolutePath());
            } else {
                File picture = new File(dir, "picture_" + name + ".jpg");
                File thumbnail = new File(dir, "thumbnail_" + name + ".jpg");
                write(picture, jpeg, 1);
                write(thumbnail, jpeg(Bitmap.createScaledBitmap(frame, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT, true)), 1);
                result.putExtra("type", "capture");
                result.putExtra("picturePath", picture.getAbsolutePath());
                result.putExtra("thumbnailPath", thumbnail.getAbsolutePath());
            }
            setResult(RESULT_OK, result);
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.GRAY;
        }
    }

    private static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] data, int times) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            for (int i = 0; i < times; i++) {
                out.write(data);
            }
        } finally {
            out.close();
        }
    }
}
