package com.ixrevia.hibackup.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.ixrevia.hibackup.R;
import com.ixrevia.hibackup.application.HSApplication;
import com.ixrevia.hibackup.data.Constant;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ToolUtils {
    private static final long FAST_CLICK_MS = 500;
    private static long lastClickTime;

    /**
     * True for a click that comes within 500 ms of the last one let through.
     */
    public static boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < FAST_CLICK_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }

    public static String formatTime(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
    }

    /**
     * A size in bytes as "0.0B", "1.5KB", "2.3MB", ...
     */
    public static String formatSize(Context context, float size) {
        return FileUtil.formatFromSizeByByte((long) size);
    }

    /**
     * The size of everything under dir; "0.0B" when it is empty or missing.
     */
    public static String getCacheSize(Context context, File dir) {
        return formatSize(context, folderSize(dir));
    }

    private static long folderSize(File file) {
        if (file == null) {
            return 0;
        }
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += folderSize(child);
        }
        return size;
    }

    /**
     * Clears Glide's memory cache at once and its disk cache on a worker thread.
     */
    public static void clearImageAllCache(Context context) {
        Glide.get(context).clearMemory();
        new Thread(() -> Glide.get(context).clearDiskCache()).start();
    }

    /**
     * True with storage access. Otherwise asks for it and returns false: all-files access in the
     * settings from API 30, the runtime permissions below (answered under requestCode).
     */
    public static boolean hasStoragePermission(Activity activity, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                return true;
            }
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), requestCode);
            return false;
        }
        if (PermissionUtil.hasPermission(activity, PermissionUtil.storagePermssion)) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, PermissionUtil.storagePermssion, requestCode);
        return false;
    }

    /**
     * The path of the app's cache folder: "external" for the one on shared storage (the internal
     * one when that is not mounted), anything else for the internal one.
     */
    public static String getCacheDirectory(String type) {
        Context context = HSApplication.mContext;
        File dir = "external".equals(type) ? context.getExternalCacheDir() : null;
        return (dir != null ? dir : context.getCacheDir()).getPath();
    }

    /**
     * Sort key of a name: each Chinese character as its toneless pinyin, all in lower case.
     */
    public static String getPingYin(String name) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder key = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] pinyin = null;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination ignored) {
            }
            key.append(pinyin != null && pinyin.length > 0 ? pinyin[0] : String.valueOf(c).toLowerCase(Locale.ROOT));
        }
        return key.toString();
    }

    /**
     * Flashes a row: its background fades from the highlight colour to clear.
     */
    public static void itemBgAnim(View view) {
        int highlight = ContextCompat.getColor(view.getContext(), R.color.c_51A3FF) & 0x55FFFFFF;
        ValueAnimator animator = ValueAnimator.ofArgb(highlight, Color.TRANSPARENT);
        animator.setDuration(1000);
        animator.addUpdateListener(a -> view.setBackgroundColor((int) a.getAnimatedValue()));
        animator.start();
    }

    public static boolean isConnectNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * File name of a feedback report part, stamped with the time: Feedback_20240131_120000.log or .zip.
     */
    public static String getLogName(Constant.ReportType type) {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return "Feedback_" + time + (type == Constant.ReportType.FEEDBACK_ZIP ? ".zip" : ".log");
    }
}
