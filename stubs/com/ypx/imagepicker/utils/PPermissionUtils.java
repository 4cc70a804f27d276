/*
 * Stand-in for the image picker library's permission helper (not served here): checks the
 * storage permissions, asking for them when they are missing.
 */
package com.ypx.imagepicker.utils;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

public class PPermissionUtils {
    public static final int REQUEST_STORAGE = 0x20;

    public static boolean hasStoragePermissions(FragmentActivity activity) {
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_STORAGE);
                return false;
            }
        }
        return true;
    }
}
