/*
 * Holds one image's path, set by LocalDataHelper from File.getPath when it builds albums.
 */
package com.ixrevia.hibackup.data;

/**
 * An image of an album.
 */
public class PhotoUpImageItem {
    private String imagePath;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
