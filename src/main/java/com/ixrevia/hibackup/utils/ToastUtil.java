/*
 * Shows short toasts through the application context, from text or from a string resource, so
 * callers need no activity.
 */
package com.ixrevia.hibackup.utils;

import android.widget.Toast;

import androidx.annotation.StringRes;

import com.ixrevia.hibackup.application.HSApplication;

public class ToastUtil {
    public static void showShortToast(String text) {
        Toast.makeText(HSApplication.mContext, text, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(@StringRes int text) {
        Toast.makeText(HSApplication.mContext, text, Toast.LENGTH_SHORT).show();
    }
}
