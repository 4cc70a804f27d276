/*
 * Relays a web page's Bluetooth requests to BleUtils and sends the device's results back to the
 * page. process parses the JSON parameter and dispatches on the action name. Init and write store
 * the page's callback name in the static JsConstants.callBackHtmlName. BleUtils later reports
 * through callBack, which builds a JSON reply and sends it under that stored name. The name must
 * be set before results can reach the page, and the latest init or write call decides which
 * callback receives every later result.
 */
package com.torlalia.commonlibrary.jsbridge.device;

import com.alibaba.fastjson.JSONObject;
import com.torlalia.commonlibrary.constant.EventCode;
import com.torlalia.commonlibrary.jsbridge.BaseNativeJsFunc;
import com.torlalia.commonlibrary.jsbridge.JsConstants;
import com.torlalia.commonlibrary.jsbridge.bean.BleResultBean;
import com.torlalia.commonlibrary.utils.BleUtils;
import com.torlalia.commonlibrary.utils.JsonUils;

/**
 * Title: 蓝牙设备与 web通信的接口实现类.
 */

public class BlueJsFunc extends BaseNativeJsFunc implements BleUtils.BleResultCallBack {

    @Override
    public void process(String param) {
        // Parsed for every action, but only the write action reads it.
        BlueParams blueParams = JsonUils.parseStringToGson(param, BlueParams.class);
        switch (getAction()) {

            case "bt.initBluetooth":       // 初始化蓝牙
                // The name is kept in a static field that the QR-scan action in CameraJsFunc also
                // writes, so whichever of them ran last receives the BLE results.
                JsConstants.callBackHtmlName = getCallBack();
                BleUtils.initBle(getJsBridge().getmActivity(), this);

                break;
            case "bt.writeBleCmd":          //  向蓝牙设备发送数据
                JsConstants.callBackHtmlName = getCallBack();
                // bleCMD is passed to BleUtils.writeCMD as the page sent it; any encoding rules
                // belong to BleUtils.
                String cmd = blueParams.getBleCMD();
                BleUtils.writeCMD(getJsBridge().getContext(), cmd);
                break;
            case "bt.closeBluetooth":      // 断开蓝牙
                // Close leaves callBackHtmlName as it was.
                BleUtils.closeBle();
                break;
        }
    }

    /**
     * Target of the JSON parse in process; its only field is the command string for the write
     * action.
     */
    public class BlueParams {
        private String bleCMD;

        public String getBleCMD() {
            return bleCMD;
        }

        public void setBleCMD(String bleCMD) {
            this.bleCMD = bleCMD;
        }
    }

    @Override
    public void callBack(BleResultBean blueData) {

        // Keys not listed here produce no reply to the page.
        switch (blueData.getKey()) {
            case EventCode.KEY_BLE_CONNECT_FAILED:
            case EventCode.KEY_BLE_CONNECTED:
            case EventCode.KEY_BLE_CONNECT_SUCCESS: {
                // For connection events the reply code is the event key written as a string.
                String code = String.valueOf(blueData.getKey());
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", code);
                jsonObj.put("desc", blueData.getMessage());
                getJsBridge().callBackHtmlVaule(JsConstants.callBackHtmlName, jsonObj);
                break;
            }
            case EventCode.KEY_BLE_GET_DATA_SUCCESS: {
                // A data reading replies with a fixed code "1" instead of the event key, and it
                // adds a nested data object.
                String code = "1";
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", code);
                jsonObj.put("desc", blueData.getMessage());
                JSONObject dataObj = new JSONObject();
                dataObj.put("speed", blueData.getSpeed());
                dataObj.put("temperature", blueData.getTemperature());
                dataObj.put("displacement", blueData.getDisplacement());
                jsonObj.put("data", dataObj);
                getJsBridge().callBackHtmlVaule(JsConstants.callBackHtmlName, jsonObj);
                break;

            }
            case EventCode.KEY_BLE_GET_DATA_FAILED:
                // The failed-read reply has the same shape as the connection replies, with code
                // and desc and no data.
                String code = String.valueOf(blueData.getKey());
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("code", code);
                jsonObj.put("desc", blueData.getMessage());
                getJsBridge().callBackHtmlVaule(JsConstants.callBackHtmlName, jsonObj);
                break;
        }

    }

}
