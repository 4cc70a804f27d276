/*
 * Permission helpers for pages and activities. Two static tables map page-facing group names, such
 * as CAMERA or STORAGE, to Android permissions and to display names. The request methods ask only
 * for permissions not yet granted, and the answer comes back through the activity's
 * permission-result callback. The dialog methods send the user to a system settings screen and
 * report back through onActivityResult with the given code.
 */
package com.torlalia.commonlibrary.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.torlalia.commonlibrary.constant.PerssionCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 权限工具：申请权限、页面权限名对照、去设置页的提示框
 */
public class MyPermissUtils {

    /**
     * 存储权限的申请码
     */
    public static final int REQUEST_STORAGE = 46;

    /**
     * Maps a group name to its permissions. getPermissMap hands out this live map and its arrays,
     * so changes made by callers are seen everywhere.
     */
    private static final Map<String, String[]> permissMap = new HashMap<>();
    /**
     * Maps a group name to the text shown to the user.
     */
    private static final Map<String, String> permissionStr = new HashMap<>();

    static {
        permissMap.put("CAMERA", new String[]{Manifest.permission.CAMERA});
        permissMap.put("LOCATION", new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        permissMap.put("STORAGE", new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissMap.put("MICROPHONE", new String[]{Manifest.permission.RECORD_AUDIO});
        permissMap.put("PHONE", new String[]{Manifest.permission.READ_PHONE_STATE});
        permissMap.put("CALL_PHONE", new String[]{Manifest.permission.CALL_PHONE});
        permissionStr.put("CAMERA", "相机权限");
        permissionStr.put("LOCATION", "定位权限");
        permissionStr.put("STORAGE", "存储权限");
        permissionStr.put("MICROPHONE", "麦克风权限");
        permissionStr.put("PHONE", "电话权限");
        permissionStr.put("CALL_PHONE", "拨打电话权限");
    }

    public static Map<String, String[]> getPermissMap() {
        return permissMap;
    }

    public static String getPermissionStr(String name) {
        String str = permissionStr.get(name);
        // An unknown name falls back to the name plus the suffix, so BLUETOOTH gives BLUETOOTH权限.
        return str == null ? name + "权限" : str;
    }

    /**
     * 已有相机权限返回true，否则以 CAMERACODE 申请
     */
    public static boolean requestCamera(Activity activity) {
        return request(activity, new String[]{Manifest.permission.CAMERA}, PerssionCode.CAMERACODE);
    }

    /**
     * 已有存储权限返回true，否则以 46 申请
     */
    public static boolean requestStorage(FragmentActivity activity) {
        return request(activity, permissMap.get("STORAGE"), REQUEST_STORAGE);
    }

    private static boolean request(Activity activity, String[] permissions, int requestCode) {
        List<String> need = new ArrayList<>();
        for (String permission : permissions) {
            // Collects only ungranted permissions: if READ storage is granted but WRITE is not,
            // only WRITE is requested.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                need.add(permission);
            }
        }
        if (need.isEmpty()) {
            // true means there is nothing to ask, and no system dialog is shown.
            return true;
        }
        // The answer arrives later in the activity's onRequestPermissionsResult with requestCode;
        // returning false tells the caller to wait for it.
        ActivityCompat.requestPermissions(activity, need.toArray(new String[0]), requestCode);
        return false;
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or network location counts as on; a missing location service counts as off.
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * 提示开启定位服务，去设置后以 requestCode 返回
     */
    public static void showOpenGPSDialog(final FragmentActivity activity, final int requestCode, final DialogListener listener) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        showDialog(activity, "定位服务未开启，请前往设置开启定位服务", intent, requestCode, listener);
    }

    /**
     * 提示去应用设置页授权，requestCode 为 -1 时不等待返回
     */
    public static void showSettingDialog(Activity activity, String message, int requestCode, DialogListener listener) {
        // The package: URI opens this app's own details screen.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        showDialog(activity, message, intent, requestCode, listener);
    }

    private static void showDialog(final Activity activity, String message, final Intent intent,
                                   final int requestCode, final DialogListener listener) {
        // The dialog is not cancelable, so back and outside taps do nothing and one of the two
        // buttons must be pressed; pressing either button also dismisses it.
        new AlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Settings open before listener.positive runs; the listener may be null
                        // for both buttons.
                        activity.startActivityForResult(intent, requestCode);
                        if (listener != null) {
                            listener.positive();
                        }
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.negative();
                        }
                    }
                })
                .show();
    }
}
