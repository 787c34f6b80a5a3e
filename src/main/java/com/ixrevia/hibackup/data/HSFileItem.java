/*
 * A plain mutable holder in which each private field has exactly one getter and one setter, with
 * no checks. A new item therefore has a null path and name, selected false, and zero size and date
 * until a caller fills it.
 */
package com.ixrevia.hibackup.data;

/**
 * A phone file shown in the media lists and pickers, and the playlist entry handed to the players.
 */
public class HSFileItem {
    private String filePath;
    private String fileName;
    private boolean selected;
    /**
     * In bytes: LocalDataHelper fills it from File.length, and FileListAdapter formats it by byte.
     */
    private long size;
    /**
     * Milliseconds from File.lastModified as LocalDataHelper fills it, shown by FileListAdapter as
     * yyyy-MM-dd HH:mm.
     */
    private long modifyDate;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(long modifyDate) {
        this.modifyDate = modifyDate;
    }
}
