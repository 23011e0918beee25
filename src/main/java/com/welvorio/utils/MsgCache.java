package com.welvorio.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Serializable objects kept under a key, one file each in the app's cache folder.
 */
public class MsgCache {

    private final File dir;

    private MsgCache(File dir) {
        this.dir = dir;
        // The result is not checked. If the folder can't be made, put and getAsObject fail later
        // and catch it there.
        dir.mkdirs();
    }

    public static MsgCache get(Context context) {
        // Each call builds a new instance over the same folder, so all instances see the same
        // entries.
        return new MsgCache(new File(context.getCacheDir(), "MsgCache"));
    }

    public void put(String key, Serializable value) {
        try {
            // The key becomes the file name, so it must be valid as one. A second put under the
            // same key overwrites the file.
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, key)));
            try {
                out.writeObject(value);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            // Write failures are printed and swallowed; the caller is never told.
            e.printStackTrace();
        }
    }

    /**
     * The object kept under key, or null when there is none or it can't be read.
     */
    public Object getAsObject(String key) {
        File file = new File(dir, key);
        // A missing file is the usual "nothing kept" case, answered without touching a stream.
        if (!file.exists()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
