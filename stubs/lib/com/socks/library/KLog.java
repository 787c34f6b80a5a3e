// Stand-in for the KLog logging library (com.socks.library.KLog), which no registry serves.
// Only the forms the app calls: i/d/e with a tag and any values, or with one value; all go to
// android.util.Log.
package com.socks.library;

import android.util.Log;

public final class KLog {
    private static final String DEFAULT_TAG = "KLog";

    private KLog() {
    }

    public static void i(Object msg) {
        Log.i(DEFAULT_TAG, text(msg));
    }

    public static void i(String tag, Object... msgs) {
        Log.i(tag, text(msgs));
    }

    public static void d(Object msg) {
        Log.d(DEFAULT_TAG, text(msg));
    }

    public static void d(String tag, Object... msgs) {
        Log.d(tag, text(msgs));
    }

    public static void e(Object msg) {
        Log.e(DEFAULT_TAG, text(msg));
    }

    public static void e(String tag, Object... msgs) {
        Log.e(tag, text(msgs));
    }

    // Several values are joined with spaces; null prints as "null".
    private static String text(Object... msgs) {
        if (msgs == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (Object m : msgs) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(m);
        }
        return sb.toString();
    }
}
