/*
 * Reads the system ANDROID_ID setting on every call, with no caching.
 */
package com.torlalia.commonlibrary.utils;

import android.content.Context;
import android.provider.Settings;

/**
 * 设备标识
 */
public class EquipUtils {

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
