/*
 * Static helpers for app identity: the app code set at startup, the installed version name, and
 * comparison of dotted version strings.
 */
package com.torlalia.commonlibrary.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用信息工具
 */
public class AppUtils {

    /**
     * 应用编号，版本检查时上传
     */
    public static String appCode;

    /**
     * 获取当前应用的版本名
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string, not null, when the package lookup fails.
            return "";
        }
    }

    /**
     * 比较版本号：serverVersion 比 current 新返回1，相同返回0，旧返回-1
     */
    public static int versionComparison(String serverVersion, String current) {
        String[] server = serverVersion == null ? new String[0] : serverVersion.split("\\.");
        String[] local = current == null ? new String[0] : current.split("\\.");
        // Compares part by part and treats a missing part as 0. "1.10" vs "1.9" gives 10 > 9, so
        // 1; "1.0" vs "1" gives 0. A null version counts as having no parts.
        for (int i = 0; i < Math.max(server.length, local.length); i++) {
            int s = i < server.length ? toInt(server[i]) : 0;
            int l = i < local.length ? toInt(local[i]) : 0;
            if (s != l) {
                return s > l ? 1 : -1;
            }
        }
        return 0;
    }

    private static int toInt(String part) {
        try {
            // A part that is not a number or is beyond int range, such as "a" in "1.a", counts as
            // 0.
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
