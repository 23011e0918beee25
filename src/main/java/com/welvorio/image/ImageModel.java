/*
 * Carries one image path or URL across Parcel boundaries, for example in a gallery intent;
 * instances are made only through Builder or CREATOR.
 */
package com.welvorio.image;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of the gallery, by its path or URL.
 */
public class ImageModel implements Parcelable {

    private String path;

    /**
     * Private, so outside code must go through Builder; a null path is allowed.
     */
    private ImageModel(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The only field is written here and read back by createFromParcel in the same order.
        dest.writeString(path);
    }

    public static final Creator<ImageModel> CREATOR = new Creator<ImageModel>() {
        @Override
        public ImageModel createFromParcel(Parcel in) {
            return new ImageModel(in.readString());
        }

        @Override
        public ImageModel[] newArray(int size) {
            return new ImageModel[size];
        }
    };

    public static class Builder {
        private String path;

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public ImageModel build() {
            return new ImageModel(path);
        }
    }
}
