package com.dratalin.utils;

public class CommonUtil {

    /**
     * True for null, "" and text of only white space.
     */
    public static boolean isBlank(String str) {
        // trim drops every char up to U+0020, so control characters count as blank.
        return str == null || str.trim().length() == 0;
    }
}
