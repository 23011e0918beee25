/*
 * Serializable record of an image folder's fields, all public and mutable, with pisNum starting at
 * zero.
 */
package com.welvorio.image;

import java.io.Serializable;

public class ImageFolderBean implements Serializable {
    private static final long serialVersionUID = 6645873496414509455L;

    public int _id;
    public String path;
    public String fileName;
    public int pisNum = 0;
    public String thumbnailsPath;
    public int position;
    public int selectPosition;
}
