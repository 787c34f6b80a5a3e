package com.ixrevia.hibackup.utils;

import com.ixrevia.hibackup.logger.XLog;

/**
 * Stand-in for the analytics SDK's custom events, which cannot be had here: each event is
 * written to the app log (XLog, tag "UmAppUtil") instead of being sent.
 */
public class UmAppUtil {
    private static final String TAG = "UmAppUtil";

    public static void onPrivacyEvent(String event) {
        XLog.i(TAG, "privacy: " + event);
    }

    public static void onAboutUsEvent(String event) {
        XLog.i(TAG, "about_us: " + event);
    }

    public static void feedBackEvent(String event) {
        XLog.i(TAG, "feedback: " + event);
    }
}
