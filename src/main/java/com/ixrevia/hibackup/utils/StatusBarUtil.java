/*
 * Sets the status bar colour from a colour resource and, for light colours on API 23 and up, adds
 * the light-status-bar flag so the icons draw dark.
 */
package com.ixrevia.hibackup.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

public class StatusBarUtil {
    /**
     * Colours the status bar; on a light colour its icons turn dark (API 23+).
     */
    public static void setStatusBarColor(Activity activity, @ColorRes int color) {
        int argb = ContextCompat.getColor(activity, color);
        activity.getWindow().setStatusBarColor(argb);
        // Luminance runs from 0 to 1, and above 0.5 counts as light. The flag is only ever added
        // here, never cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ColorUtils.calculateLuminance(argb) > 0.5) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
}
