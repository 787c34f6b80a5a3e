/*
 * Checks runtime permissions through ContextCompat.checkSelfPermission. The arrays name the groups
 * that callers check or request, and hasStoragePermission picks between all-files access and the
 * storage pair by API level.
 */
package com.ixrevia.hibackup.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

public class PermissionUtil {
    public static final String[] storagePermssion = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] contactPermssion = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
    /** Asked for on the home page: the media sizes and the contact count. */
    public static final String[] appPermssion = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    /**
     * Returns false at the first permission that is not granted, so the order of the array only
     * changes how early the check stops; an empty array yields true.
     */
    public static boolean hasPermission(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Storage access: the runtime permissions, or from API 33 on all-files access.
     */
    public static boolean hasStoragePermission(Context context) {
        // Below 33 the answer rests only on the two storage runtime permissions in
        // storagePermssion.
        if (Build.VERSION.SDK_INT >= 33) {
            return Environment.isExternalStorageManager();
        }
        return hasPermission(context, storagePermssion);
    }
}
