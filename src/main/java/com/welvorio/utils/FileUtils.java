/*
 * File helpers for the app's widget folder, its temporary files, recursive copy and delete of
 * folders, and video thumbnails. The widget path comes from external app storage when it is
 * available, otherwise from internal storage. copyFolder and delete walk folders depth-first
 * through listFiles, which returns null for a plain file or a missing path. createVideoThumbnail
 * reads a frame with MediaMetadataRetriever, writes it to a temporary JPEG and returns its path,
 * or null on any failure.
 */
package com.welvorio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import com.welvorio.App;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

public class FileUtils {

    /**
     * The folder that holds the page's widgets, ending with a separator.
     */
    public static String getWidgetPath() {
        Context context = App.getContext();
        // getExternalFilesDir gives null when external storage is unavailable; internal files are
        // used then.
        File dir = context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir();
        return dir.getPath() + File.separator;
    }

    public static File createWidgetFile(String name) throws IOException {
        File file = new File(makeRootDirectory(getWidgetPath()), name);
        // createNewFile keeps an existing file and its contents; the same File is returned either
        // way.
        file.createNewFile();
        return file;
    }

    /**
     * Creates an empty file in the app's temporary folder; null when it can't be made.
     */
    public static File createTempFile(String name) {
        return com.dratalin.utils.FileUtils.createTmpFile(com.dratalin.utils.FileUtils.getTempPath(App.getContext()), name);
    }

    public static boolean fileIsExists(String path) {
        return new File(path).exists();
    }

    public static File makeRootDirectory(String path) {
        File dir = new File(path);
        // The result of mkdirs is ignored, so a folder that already exists is fine, and so is one
        // that could not be made.
        dir.mkdirs();
        return dir;
    }

    /**
     * Copies what the folder oldPath holds into newPath, replacing files of the same name.
     */
    public static void copyFolder(String oldPath, String newPath) {
        // Null when oldPath is not a directory or can't be read; then nothing is copied and no
        // target folder is created.
        File[] files = new File(oldPath).listFiles();
        if (files == null) {
            return;
        }
        makeRootDirectory(newPath);
        for (File file : files) {
            File target = new File(newPath, file.getName());
            if (file.isDirectory()) {
                // Subfolders are copied recursively into a folder of the same name under newPath.
                copyFolder(file.getPath(), target.getPath());
                continue;
            }
            try {
                InputStream in = new FileInputStream(file);
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int len;
                    // Copies in 8 KB chunks until read returns -1 at end of file.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            } catch (IOException e) {
                // A failed file is logged and skipped; the loop goes on with the next file.
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the downloaded widget's folder with all it holds.
     */
    public static void clearDownloadWidgetFile(String path) {
        delete(new File(path));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first, because File.delete does not remove a folder that still holds
                // anything.
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Saves a frame of the video, fitted to width x height, as a JPEG; its path, or null when the
     * platform can't read the video.
     */
    public static String createVideoThumbnail(String url, int width, int height) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // URLs starting with "http" use the overload that takes request headers, here an empty
            // map; everything else is opened as a local path.
            if (url.startsWith("http")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            // With no time given, the platform chooses which frame to return; null means no frame
            // could be decoded.
            Bitmap frame = retriever.getFrameAtTime();
            // The file name comes from the current time in milliseconds, so each call writes a new
            // file.
            File file = createTempFile(System.currentTimeMillis() + "_thumb.jpg");
            if (frame == null || file == null) {
                return null;
            }
            FileOutputStream out = new FileOutputStream(file);
            try {
                // extractThumbnail scales and center-crops the frame to exactly width x height
                // before it is saved at JPEG quality 90.
                ThumbnailUtils.extractThumbnail(frame, width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs on every path, including the early null return and exceptions, and a failed
                // release is only logged.
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
