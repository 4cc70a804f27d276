/*
 * Grants a named permission group for the web page. The JSON names a key such as "CAMERA",
 * MyPermissUtils.getPermissMap turns that key into Android permission strings, and openPermission
 * checks, requests or explains them. The fields permissions and permissionCode carry this lookup
 * across the asynchronous steps, so process must set them before any callback runs. For LOCATION
 * with location services off, the GPS dialog is shown with code 48, and onActivityResult resumes
 * with openPermission. Runtime requests use code 46 and finish in onRequestPermissionsResult,
 * replying code 0 on success, code 1 when the user goes to settings, or a permission failure.
 */
package com.torlalia.commonlibrary.jsbridge.device;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torlalia.commonlibrary.jsbridge.BaseJsBridge;
import com.torlalia.commonlibrary.jsbridge.BaseNativeJsFunc;
import com.torlalia.commonlibrary.utils.DialogListener;
import com.torlalia.commonlibrary.utils.JsonUils;
import com.torlalia.commonlibrary.utils.MyPermissUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OpenPermissionJsFunc extends BaseNativeJsFunc implements BaseJsBridge.ActivityCallBack, BaseJsBridge.PermissionCallBack {

    /**
     * Android permission strings for the requested key. openPermission and reCheckPermission read
     * them again later.
     */
    private String[] permissions;
    /**
     * The key as the page sent it, used in the settings dialog text.
     */
    private String permissionCode;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 48 is the GPS dialog code from process. After the settings screen returns, location
        // services are checked again before the location permissions are requested.
        if (requestCode == 48) {
            getJsBridge().removeCallBack(this);
            if (MyPermissUtils.isLocationEnabled(getJsBridge().getContext())) {
                openPermission("LOCATION");
            } else {
                getJsBridge().callBackHtmlVaule(getCallBack(),getFailLocationService());
            }
            getJsBridge().removeCallBack(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 46 matches requestPermissions in openPermission. All entries must be granted; an
        // empty array (an interrupted request) grants nothing.
        if (requestCode == 46) {
            boolean allGranted = grantResults.length > 0;
            for (int i = 0; i < grantResults.length; i++) {
                allGranted = allGranted && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }

            if (allGranted) {
                sendH5CallBack();
            } else {
                MyPermissUtils.showSettingDialog(getJsBridge().getmActivity(), "使用该功能需要获取您的" + MyPermissUtils.getPermissionStr(permissionCode), -1, new DialogListener() {
                    @Override
                    public void positive() {
                        // 去系统设置页面
                        JSONObject js = creatJSON();
                        // code 1 tells the page the user chose the settings page. The grant is not
                        // rechecked afterwards.
                        addParams(js,"code",1);
                        addParams(js,"message","跳转至权限设置页面");
                        getJsBridge().callBackHtmlVaule(getCallBack(), js);
                    }

                    @Override
                    public void negative() {
                        // 拒绝权限做的处理
                        getJsBridge().callBackHtmlVaule(getCallBack(),getFailPermission());
                    }
                });
            }

            // The callback is unregistered for both outcomes, so a later request result is not
            // routed here.
            getJsBridge().removePermissionCallBack(this);
        }
    }


    @Override
    public void process(String param) {
        // A null body is rejected before parsing.
        if (param == null) {
            getJsBridge().callBackHtmlVaule(getCallBack(),getFailMsg("参数错误"));
            return;
        }
        PermissionJsParams jsBean = JsonUils.parseStringToGson(param,PermissionJsParams.class);
        if (jsBean == null || jsBean.getPermission() == null) {
            getJsBridge().callBackHtmlVaule(getCallBack(),getFailMsg("参数错误"));
            return;
        }

        // For a key missing from the map, permissions is null and the request ends with an
        // unsupported-permission failure. permissionCode is recorded either way.
        permissions = MyPermissUtils.getPermissMap().get(jsBean.getPermission());
        permissionCode = jsBean.getPermission();
        if (permissions == null) {
            getJsBridge().callBackHtmlVaule(getCallBack(),getFailMsg("暂不支持该权限获取"));
            return;
        }

        // Only LOCATION needs location services on. The dialog's positive button sends nothing,
        // because the result arrives through onActivityResult.
        if (jsBean.getPermission().equals("LOCATION") && !MyPermissUtils.isLocationEnabled(getJsBridge().getContext())) {
            getJsBridge().setActivityCallBack(this);
            MyPermissUtils.showOpenGPSDialog(getJsBridge().getmActivity(), 48, new DialogListener() {
                @Override
                public void negative() {
                    // 拒绝权限做的处理
                    getJsBridge().callBackHtmlVaule(getCallBack(),getFailPermission());
                }

                @Override
                public void positive() {

                }
            });
        } else {
            openPermission(permissionCode);
        }
    }

    private void openPermission(String permission){
        // Before Android 6.0, permissions are granted at install time, so success is sent without
        // a check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            sendH5CallBack();
            return;
        }

        boolean needNeverAskTip = false;
        List<String> needApplyPermissions = new ArrayList<>();
        // Each missing permission is queued. needNeverAskTip turns true if any missing permission
        // has a rationale flag, for example CAMERA denied once earlier, and the settings dialog
        // then replaces the system request.
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(getJsBridge().getmActivity(), permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                needNeverAskTip = needNeverAskTip || ActivityCompat.shouldShowRequestPermissionRationale(getJsBridge().getmActivity(), permissions[i]);
                needApplyPermissions.add(permissions[i]);
            }
        }

        // 之前拒绝过的权限不再申请，直接弹框告知用户
        if (needNeverAskTip) {
            MyPermissUtils.showSettingDialog(getJsBridge().getmActivity(), "使用该功能需要获取您的" + MyPermissUtils.getPermissionStr(permission) , -1, new DialogListener() {
                @Override
                public void positive() {
                    // 去系统设置页面
                    JSONObject js = creatJSON();
                    addParams(js,"code",1);
                    addParams(js,"message","跳转至权限设置页面");
                    getJsBridge().callBackHtmlVaule(getCallBack(), js);
                }

                @Override
                public void negative() {
                    // 拒绝权限做的处理
                    getJsBridge().callBackHtmlVaule(getCallBack(),getFailPermission());
                }
            });
        } else if (needApplyPermissions.isEmpty()) {
            sendH5CallBack();
        } else {
            // This object is registered before the request, so the result with code 46 reaches
            // onRequestPermissionsResult. Only the missing permissions are asked for.
            getJsBridge().setPermissionCallBack(this);
            ActivityCompat.requestPermissions(getJsBridge().getmActivity(), needApplyPermissions.toArray(new String[]{}), 46);
        }
    }


    /**
     * 区分不同权限后，在判断
     */
    private void reCheckPermission() {

        // Success is sent only when every permission in the group is granted now. A null group or
        // any missing permission gets a permission failure.
        if (permissions != null) {
            boolean hasAllPermissions = true;
            for (int i = 0; i < permissions.length; i++) {
                hasAllPermissions = hasAllPermissions && ContextCompat.checkSelfPermission(getJsBridge().getmActivity(), permissions[i]) == PackageManager.PERMISSION_GRANTED;
            }
            if (hasAllPermissions) {
                sendH5CallBack();
                return;
            }
        }
        getJsBridge().callBackHtmlVaule(getCallBack(),getFailPermission());
    }

    /**
     * Success reply shared by all granting paths, with code 0 and the message success.
     */
    private void sendH5CallBack() {
        JSONObject js = creatJSON();
        addParams(js,"code",0);
        addParams(js,"message","success");
        getJsBridge().callBackHtmlVaule(getCallBack(), js);
    }

    /**
     * Gson target for the request JSON, where permission holds the map key.
     */
    public class PermissionJsParams implements Serializable {

        /**
         * permission : CAMERA
         */

        private String permission;

        public String getPermission() {
            return permission;
        }

        public void setPermission(String permission) {
            this.permission = permission;
        }
    }
}
