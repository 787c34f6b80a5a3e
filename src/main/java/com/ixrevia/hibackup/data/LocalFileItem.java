/*
 * Holds a File and its selection flag. img has a getter but no setter in this class.
 * LocalFileFragment.changeToFileItem copies only the file's name and path out of a row.
 */
package com.ixrevia.hibackup.data;

import java.io.File;

/**
 * A row of the phone / TF card browser.
 */
public class LocalFileItem {
    private File file;
    private boolean select;
    private String img;

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public String getImg() {
        return img;
    }
}
