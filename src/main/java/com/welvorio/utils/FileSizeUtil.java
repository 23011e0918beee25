package com.welvorio.utils;

import java.io.File;

public class FileSizeUtil {

    public static final int SIZETYPE_B = 1;
    public static final int SIZETYPE_KB = 2;
    public static final int SIZETYPE_MB = 3;
    public static final int SIZETYPE_GB = 4;

    /**
     * The size of a file, or of all files in a folder, in the unit sizeType names.
     */
    public static double getFileOrFilesSize(String filePath, int sizeType) {
        double size = getSize(new File(filePath));
        // Divides by 1024 once per step above bytes: 5,242,880 bytes as SIZETYPE_MB is 5.0. A
        // sizeType of 1 or less gives bytes.
        for (int i = SIZETYPE_B; i < sizeType; i++) {
            size /= 1024;
        }
        return size;
    }

    private static long getSize(File file) {
        File[] children = file.listFiles();
        // listFiles is null for a plain file and for a missing or unreadable path. A missing path
        // counts as 0.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }
}
