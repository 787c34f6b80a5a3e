package com.ixrevia.hibackup.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations that also work on the TF card, where apps may not write through File: when the
 * direct way fails they go through the tree URI granted for the card (saveTreeUri).
 */
public class DocumentsUtils {

    /**
     * Stores the tree URI granted for a volume under its root path, in SP's "persistent_data".
     */
    public static void saveTreeUri(Context context, String rootPath, Uri uri) {
        SP.set(rootPath, uri.toString());
    }

    /**
     * True when the file lies on the TF card (StorageHelper.TFCARD).
     */
    public static boolean isOnExtSdCard(File file, Context context) {
        String root = StorageHelper.TFCARD;
        String path = file.getAbsolutePath();
        return !TextUtils.isEmpty(root) && (path.equals(root) || path.startsWith(root + File.separator));
    }

    /**
     * The document of a TF card file, through the granted tree; missing folders on the way, and
     * the file itself, are created. Null off the card or without a grant.
     */
    public static DocumentFile getDocumentFile(File file, boolean isDirectory, Context context) {
        if (!isOnExtSdCard(file, context)) {
            return null;
        }
        String root = StorageHelper.TFCARD;
        String treeUri = SP.get(root, "");
        if (TextUtils.isEmpty(treeUri)) {
            return null;
        }
        DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
        String relative = file.getAbsolutePath().substring(root.length());
        String[] parts = relative.split(File.separator);
        for (int i = 0; i < parts.length && document != null; i++) {
            if (parts[i].isEmpty()) {
                continue;
            }
            DocumentFile next = document.findFile(parts[i]);
            if (next == null) {
                boolean last = i == parts.length - 1;
                next = last && !isDirectory
                        ? document.createFile(FileUtil.getMimeType(parts[i]), parts[i])
                        : document.createDirectory(parts[i]);
            }
            document = next;
        }
        return document;
    }

    /**
     * Deletes a file or a whole folder.
     */
    public static boolean delete(Context context, File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(context, child);
            }
        }
        boolean deleted = file.delete();
        if (!deleted && isOnExtSdCard(file, context)) {
            DocumentFile document = getDocumentFile(file, file.isDirectory(), context);
            deleted = document != null && document.delete();
        }
        return deleted;
    }

    public static boolean mkdirs(Context context, File dir) {
        boolean made = dir.mkdirs();
        if (!made && isOnExtSdCard(dir, context)) {
            DocumentFile document = getDocumentFile(dir, true, context);
            made = document != null && document.isDirectory();
        }
        return made;
    }

    /**
     * Renames src to dest; on the TF card only within the same folder.
     */
    public static boolean renameTo(Context context, File src, File dest) {
        boolean renamed = src.renameTo(dest);
        if (!renamed && isOnExtSdCard(src, context)) {
            DocumentFile document = getDocumentFile(src, src.isDirectory(), context);
            renamed = document != null && document.renameTo(dest.getName());
        }
        return renamed;
    }

    public static InputStream getInputStream(Context context, File file) throws IOException {
        try {
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            DocumentFile document = getDocumentFile(file, false, context);
            if (document == null) {
                throw e;
            }
            return context.getContentResolver().openInputStream(document.getUri());
        }
    }

    public static OutputStream getOutputStream(Context context, File file) throws IOException {
        try {
            return new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            DocumentFile document = getDocumentFile(file, false, context);
            if (document == null) {
                throw e;
            }
            return context.getContentResolver().openOutputStream(document.getUri());
        }
    }
}
