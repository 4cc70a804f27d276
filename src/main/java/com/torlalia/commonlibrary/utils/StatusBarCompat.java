/*
 * Status bar helpers working on the activity's window: switching status bar text between dark and
 * light, and reading the system status bar height.
 */
package com.torlalia.commonlibrary.utils;

import android.app.Activity;
import android.view.View;

/**
 * 状态栏工具
 */
public class StatusBarCompat {

    /**
     * dark 为 true 时状态栏文字为深色
     */
    public static void setAndroidNativeLightStatusBar(Activity activity, boolean dark) {
        View decor = activity.getWindow().getDecorView();
        // Existing flags are read first, so only the light-status-bar bit changes and other UI
        // flags stay as they were.
        int flags = decor.getSystemUiVisibility();
        if (dark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(flags);
    }

    public static int getStatusBarHeight(Activity activity) {
        int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform defines no status_bar_height dimen.
        return resourceId > 0 ? activity.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
