/*
 * A mutable holder that LocalDataHelper fills in its IMAGE_BUCKET pass, one bucket per folder, in
 * the order of each folder's newest image.
 */
package com.ixrevia.hibackup.data;

import java.util.List;

/**
 * An image album (MediaStore bucket) with its images.
 */
public class PhotoUpImageBucket {
    /**
     * The folder's path: LocalDataHelper sets it from File.getParent, and for IMAGE with buckets
     * it opens this path as a folder again.
     */
    private String bucketId;
    private String bucketName;
    /**
     * LocalDataHelper sets this to imageList's size after each image it adds.
     */
    private int count;
    private List<PhotoUpImageItem> imageList;

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<PhotoUpImageItem> getImageList() {
        return imageList;
    }

    public void setImageList(List<PhotoUpImageItem> imageList) {
        this.imageList = imageList;
    }
}
