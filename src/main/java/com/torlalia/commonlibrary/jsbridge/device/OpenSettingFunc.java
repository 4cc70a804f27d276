/*
 * Checks whether all of the storage and phone-state permissions below are granted, and reports
 * success to the JS callback if they are. Otherwise it shows a dialog that cannot be closed by
 * touching outside it. One branch records the request in preferences and asks for the permissions
 * with request code 1. The other opens the app's system details page with request code 2. Neither
 * branch sends a JS callback from process itself.
 */
package com.torlalia.commonlibrary.jsbridge.device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torlalia.commonlibrary.jsbridge.BaseNativeJsFunc;

/**
 * 判断核心权限，并去授权或系统设置
 */
public class OpenSettingFunc extends BaseNativeJsFunc {

    /**
     * Order matters: only permissions[0] (write storage) is used for the rationale check, while
     * all entries are requested together.
     */
    private final String[] permissions = {
            // 写入权限
            "android.permission.WRITE_EXTERNAL_STORAGE",
            // 获取手机状态
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_EXTERNAL_STORAGE",
    };


    /**
     * Holds the dialog most recently shown, so the button handler can dismiss it. Each non-granted
     * call replaces it.
     */
    private AlertDialog mDialog;

    @Override
    public void process(String data) {
        boolean granted = true;
        for (String permission : permissions) {
            // AND-accumulates the results, so a single denied entry leaves granted false; later
            // checks cannot set it back to true.
            granted = granted && ContextCompat.checkSelfPermission(getJsBridge().getmActivity(), permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            getJsBridge().callBackHtmlVaule(getCallBack(), getSuccess());
            return;
        }
        // 从未申请过时系统也不要求说明理由，此时先申请；申请过且不再弹出系统授权框时才去设置
        final SharedPreferences preferences = getJsBridge().getContext().getSharedPreferences("OpenSettingFunc", 0);
        // The "requested" flag lives in the private preferences file "OpenSettingFunc". On a
        // first-ever call, rationale is false and the flag is false, so the request branch runs.
        // After a denial with "don't ask again", rationale is false and the flag is true, so the
        // settings branch runs.
        if(ActivityCompat.shouldShowRequestPermissionRationale(getJsBridge().getmActivity(), permissions[0])
                || !preferences.getBoolean("requested", false)){
            AlertDialog.Builder builder = new AlertDialog.Builder(getJsBridge().getmActivity());
            builder.setTitle("授权");
            builder.setMessage("需要允许授权才可使用");
            builder.setPositiveButton("去允许", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if(mDialog!=null && mDialog.isShowing()){
                        mDialog.dismiss();
                    }
                    // The flag is written before requesting, so the next call can tell a refused
                    // request from one never made.
                    preferences.edit().putBoolean("requested", true).apply();
                    ActivityCompat.requestPermissions(getJsBridge().getmActivity(), permissions, 1);
                }
            });
            mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();

        }else{
            AlertDialog.Builder builder = new AlertDialog.Builder(getJsBridge().getmActivity());
            builder.setTitle("授权");
            builder.setMessage("需要允许授权才可使用");
            builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(mDialog!=null && mDialog.isShowing()){
                        mDialog.dismiss();
                    }
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    // Targets this app's own details page through a "package:" URI built from the
                    // activity's package name.
                    intent.setData(Uri.fromParts("package",  getJsBridge().getmActivity().getPackageName(), null));
                    getJsBridge().getmActivity().startActivityForResult(intent, 2);
                }
            });
            mDialog = builder.create();
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }
    }

}
