/*
 * Answers device queries from the web page by action name, replying through the bridge to the
 * callback named by getCallBack. The JSON parameter is parsed once into DeviceParamsBean, and only
 * the call, file-preview and ping actions read it. If file preview lacks storage permission, this
 * object registers itself as the bridge's permission callback, so onRequestPermissionsResult can
 * offer the settings dialog after a denial. The NFC actions store the callback name in a static
 * field and start or stop NFC foreground dispatch.
 */
package com.torlalia.commonlibrary.jsbridge.device;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.torlalia.commonlibrary.jsbridge.BaseJsBridge;
import com.torlalia.commonlibrary.jsbridge.BaseNativeJsFunc;
import com.torlalia.commonlibrary.jsbridge.JsConstants;
import com.torlalia.commonlibrary.utils.EquipUtils;
import com.torlalia.commonlibrary.utils.IComUtils;
import com.torlalia.commonlibrary.utils.JsfuncUtlis;
import com.torlalia.commonlibrary.utils.JsonUils;
import com.torlalia.commonlibrary.utils.MyPermissUtils;
import com.torlalia.commonlibrary.utils.NfcUtils;
import com.torlalia.commonlibrary.utils.ScreenUtils;
import com.torlalia.commonlibrary.view.activity.FileDowloadActivity;

public class DeviceJsFunc extends BaseNativeJsFunc implements BaseJsBridge.PermissionCallBack{
    private static final String PAD = "pad";
    private static final String PHONE = "phone";


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request is handled. allGranted starts true and is ANDed over every
        // result, so [GRANTED, DENIED] ends false and shows the settings dialog, while an empty
        // array stays true and shows nothing. No reply goes to the page from here, because the
        // preview call has already replied with a permission failure.
        if (requestCode == MyPermissUtils.REQUEST_STORAGE) {
            boolean allGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                allGranted = allGranted && (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            }
            if (!allGranted) {
                MyPermissUtils.showSettingDialog(getJsBridge().getmActivity(), "使用该功能需要获取存储权限", -1, null);
            }
        }
    }

    @Override
    public void process(String param) {
        DeviceParamsBean jsBean =  JsonUils.parseStringToGson(param,DeviceParamsBean.class);
        String action = getAction();
        // Actions are matched literally, and any unmatched action falls to default with no reply
        // to the page.
        switch (action) {
            case "device.deviceType": {
                boolean isPad = ScreenUtils.isPad(getJsBridge().getContext());
                // The page receives the string "pad" or "phone".
                getJsBridge().callBackHtml(getCallBack(), isPad ? PAD : PHONE);
                break;
            }
            case "device.getLocalIpAddress":
                getJsBridge().callBackHtml(getCallBack(), IComUtils.getLocalIPAddress(getJsBridge().getContext()));
                break;
            // This key uses the plural prefix "devices.", so the page must send exactly that
            // string.
            case "devices.getEquipId":
                getJsBridge().callBackHtml(getCallBack(), EquipUtils.getAndroidId(getJsBridge().getContext()));
                break;
            case "device.getNetworkType":
                getJsBridge().callBackHtml(getCallBack(), IComUtils.getCurrentNetworkType(getJsBridge().getContext()));
                break;
            case "device.getNetworkConnect":
                // Connectivity is reported as the string "0" when connected and "-1" otherwise.
                getJsBridge().callBackHtml(getCallBack(), IComUtils.isNetworkConnect(getJsBridge().getContext()) ? "0" : "-1");
                break;
            case "device.call":
                if (jsBean == null) {
                    getJsBridge().callBackHtmlVaule(getCallBack(),getFailMsg("参数错误"));
                    return;
                }
                // No reply follows the dial. Only a missing bean produces a callback.
                JsfuncUtlis.goCallPhone(getJsBridge().getContext(),jsBean.getTel());
                break;
            case "device.previewFile":
                if (jsBean == null) {
                    getJsBridge().callBackHtmlVaule(getCallBack(),getFailMsg("参数错误"));
                    return;
                }
                 final String fileUrl = jsBean.getFileUrl();
                 final String fileName = jsBean.getFileName();
                getJsBridge().getmActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When storage is granted, the download activity opens with the URL and
                        // name bundled, and success is returned. Otherwise the page gets a storage
                        // failure at once, and the preview is not retried after a later grant.
                        if (MyPermissUtils.requestStorage(getJsBridge().getmActivity())) {
                            Intent intent = new Intent();
                            intent.setClass(getJsBridge().getmActivity(), FileDowloadActivity.class);
                            Bundle bundle = FileDowloadActivity.getBundle(fileUrl,fileName);
                            intent.putExtras(bundle);
                            getJsBridge().getmActivity().startActivity(intent);
                            getJsBridge().callBackHtmlVaule(getCallBack(),getSuccess());
                        }else {
                            // 存储权限以 46 申请，结果由 onRequestPermissionsResult 处理
                            getJsBridge().setPermissionCallBack(DeviceJsFunc.this);
                            getJsBridge().callBackHtmlVaule(getCallBack(),getFailPermission("存储"));
                        }
                    }
                });
                break;
            case "device.pingIpAddress":
                if (jsBean == null) {
                    getJsBridge().callBackHtmlVaule(getCallBack(),getFailMsg("参数错误"));
                    return;
                }
                String ipAddress = jsBean.getIpAddress();
                // An empty or null address sends no reply. Otherwise the ping result is turned
                // into a string with +"".
                if (!TextUtils.isEmpty(ipAddress)){
                    getJsBridge().callBackHtml(getCallBack(), IComUtils.pingIpAddress(ipAddress)+"");
                }
                break;
            case "device.openNFC":
                // 开启NFC读取卡功能
                JsConstants.callBackHtmlName = getCallBack();
                NfcUtils.init(getJsBridge().getmActivity());
                NfcUtils.enableForegroundDispatch(getJsBridge().getmActivity());
                break;
            case "device.closeNFC":
                NfcUtils.closeNfc(getJsBridge().getmActivity());
                break;
            default:

        }
    }

}
