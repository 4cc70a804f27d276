/*
 * Writes Android log lines under the tag commonlibrary unless a tag is passed in.
 */
package com.torlalia.commonlibrary.utils;

import android.util.Log;

/**
 * 日志工具
 */
public class LogUtil {
    private static final String TAG = "commonlibrary";

    public static void e(String msg) {
        // String.valueOf makes a null message print as "null".
        Log.e(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
