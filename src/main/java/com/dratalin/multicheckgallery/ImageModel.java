/*
 * Pairs an image's id and file path with a tick flag that can change after construction; the id is
 * stored but, unlike path and the flag, has no getter.
 */
package com.dratalin.multicheckgallery;

/**
 * One image of the gallery and whether it is ticked.
 */
public class ImageModel {

    private String id;
    private String path;
    private boolean isChecked;

    public ImageModel(String id, String path, boolean isChecked) {
        this.id = id;
        this.path = path;
        this.isChecked = isChecked;
    }

    public String getPath() {
        return path;
    }

    public boolean getIsChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }
}
