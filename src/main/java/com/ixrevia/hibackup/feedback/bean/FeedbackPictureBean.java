package com.ixrevia.hibackup.feedback.bean;

/** A picture chosen for a feedback: its path and its size in bytes. */
public class FeedbackPictureBean {
    private String path;
    private long size;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
