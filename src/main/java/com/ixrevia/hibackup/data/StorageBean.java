/*
 * A plain holder of one volume's description, written through setters: its type, available and
 * total size, mount state as a string, path and a removable flag. No field is checked here or
 * derived from another.
 */
package com.ixrevia.hibackup.data;

/**
 * A mounted storage volume, as StorageHelper.getStorageData lists it.
 */
public class StorageBean {
    private String storageType;
    private long availableSize;
    private long totalSize;
    private String mounted;
    private String path;
    private boolean removable;

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public void setAvailableSize(long availableSize) {
        this.availableSize = availableSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public void setMounted(String mounted) {
        this.mounted = mounted;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setRemovable(boolean removable) {
        this.removable = removable;
    }
}
