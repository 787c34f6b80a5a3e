/*
 * A mutable row holder: a DocumentFile handle plus stored copies of a name, path, kind, date and
 * length, and the row's selection flag. No getter reads through usbFile. Whoever builds the row
 * sets each value, and nothing here keeps those values in step with the handle. Since equals is
 * not overridden, contains and remove on a list of rows match only the same object.
 */
package com.ixrevia.hibackup.data;

import androidx.documentfile.provider.DocumentFile;

/**
 * A row of the USB drive browser. Lists compare rows by identity.
 */
public class USBFileItem {
    /**
     * Null until set. The name, path, directory flag, date and length below are separate fields
     * and are not read from this handle.
     */
    private DocumentFile usbFile;
    private String name;
    private String path;
    private boolean directory;
    private long lastModified;
    private long length;
    private String pinyinName;
    private boolean select;

    public DocumentFile getUsbFile() {
        return usbFile;
    }

    public void setUsbFile(DocumentFile usbFile) {
        this.usbFile = usbFile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public String getPinyinName() {
        return pinyinName;
    }

    public void setPinyinName(String pinyinName) {
        this.pinyinName = pinyinName;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
