/*
 * Screen helpers built on the context's resources: a tablet check, pixel sizes, dp and sp
 * conversions and the system navigation bar height. Each call reads the current configuration, so
 * results follow rotation and display changes.
 */
package com.torlalia.commonlibrary.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * 屏幕工具
 */
public class ScreenUtils {

    /**
     * 是否支持平板横屏
     */
    public static boolean isSupportPad = false;

    public static boolean isPad(Context context) {
        // Large and extra-large size classes both count as a pad.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int getWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dip2px(Context context, int dp) {
        // Adding 0.5 rounds to nearest, e.g. 14dp at density 2.75 is 38.5, plus 0.5 gives 39px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float textSize(Context context, int sp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Not rounded, and follows the user's font scale, unlike dip2px.
        return sp * dm.scaledDensity;
    }

    /**
     * 底部导航栏高度（px）
     */
    public static int getNavigationBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // Returns 0 when the system dimen is not defined.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
