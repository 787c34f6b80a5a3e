package com.ixrevia.hibackup.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.data.Constant;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

public class FileUtil {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Writes the feedback error log, Constant.LOG_PATH + "FeedBackError.log": the device and app
     * versions when withDeviceInfo, then the stack of ex when there is one; appended or anew.
     */
    public static void saveConnectError2File(Throwable ex, boolean withDeviceInfo, boolean append) {
        File file = new File(Constant.LOG_PATH + "FeedBackError.log");
        file.getParentFile().mkdirs();
        try (PrintWriter out = new PrintWriter(new FileWriter(file, append))) {
            if (withDeviceInfo) {
                PackageInfo info = getPackageInfo(HSApplication.mContext);
                out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL);
                out.println("android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
                out.println("app: " + (info == null ? "" : info.versionName));
            }
            if (ex != null) {
                ex.printStackTrace(out);
            }
        } catch (IOException e) {
            Log.e("FileUtil", "saveConnectError2File", e);
        }
    }

    /**
     * The extension without the dot, "" when the name has none.
     */
    public static String getExtensionName(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /**
     * Opens a phone file in another app (through this app's FileProvider), with a chooser when
     * chooser is true.
     */
    public static void openFile(Context context, String path, boolean chooser) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        view(context, uri, getMimeType(path), chooser);
    }

    /**
     * Opens a USB drive file in another app.
     */
    public static void openFile(Activity activity, DocumentFile file) {
        if (activity == null || file == null) {
            return;
        }
        view(activity, file.getUri(), getMimeType(file.getName()), true);
    }

    private static void view(Context context, Uri uri, String type, boolean chooser) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/octet-stream".equals(type) ? "*/*" : type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(chooser ? Intent.createChooser(intent, null) : intent);
    }

    /**
     * A size in bytes as "0.0B", "1.5KB", "2.3MB", ... (one decimal, always a dot).
     */
    public static String formatFromSizeByByte(long bytes) {
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f%s", size, UNITS[unit]);
    }

    /**
     * A file named name in parentPath that does not exist yet: name itself, else
     * "base(1).ext", "base(2).ext", ... Nothing is created on disk.
     */
    public static File createNewFile(String parentPath, String name) {
        File file = new File(parentPath, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; file.exists(); i++) {
            file = new File(parentPath, base + "(" + i + ")" + ext);
        }
        return file;
    }

    /**
     * Tells the media store that the file at path was added, changed or removed.
     */
    public static void updateGallery(String path) {
        MediaScannerConnection.scanFile(HSApplication.mContext, new String[]{path}, null, null);
    }

    /**
     * The MIME type from the extension, "application/octet-stream" when unknown.
     */
    public static String getMimeType(String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtensionName(path).toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * True for pictures and videos, the files the USB list can upload.
     */
    public static boolean isSupportedFile(String name) {
        String type = getMimeType(name);
        return type.startsWith("image/") || type.startsWith("video/");
    }
}
