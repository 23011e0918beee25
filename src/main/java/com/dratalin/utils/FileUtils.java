package com.dratalin.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * The module's folder for temporary images, in the app's cache.
     */
    public static String getTempPath(Context context) {
        // The external cache is null when shared storage is unavailable; the internal cache is
        // used then.
        File cache = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        return cache.getPath() + File.separator + "temp";
    }

    /**
     * Creates the folder and an empty file in it; null when it can't be made.
     */
    public static File createTmpFile(String dir, String name) {
        File folder = new File(dir);
        // A folder that already exists is fine; one that can't be made shows up as createNewFile
        // failing.
        folder.mkdirs();
        File file = new File(folder, name);
        try {
            // An existing file is kept as it is and still returned.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    /**
     * Writes bmp as a JPEG, lowering the quality until it is at most maxKb kilobytes.
     */
    public static void compressBmpToFile(Bitmap bmp, File file, int maxKb) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int quality = 100;
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        // Quality goes down in steps of 10 and stops at 10, so the result may still exceed maxKb.
        // Sizes are whole kilobytes: 1535 bytes counts as 1.
        while (baos.size() / 1024 > maxKb && quality > 10) {
            baos.reset();
            quality -= 10;
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        }
        // Only the last attempt is written.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            baos.writeTo(fos);
        } finally {
            fos.close();
        }
    }
}
