/*
 * Returns the fine and coarse location permissions as a new array on each call.
 */
package com.baidu.sdk.service;

import android.Manifest;

import androidx.fragment.app.FragmentActivity;

/**
 * 定位需要的权限
 */
public class Utils {

    public static String[] getLocationPermissions(FragmentActivity activity) {
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    }
}
