/*
 * Receives JSON messages from page JavaScript, looks up a handler for the message's action and
 * passes the handler this bridge, the callback name, the action, the raw text and the params. When
 * no handler is found, it sends an error back through the callback.
 */
package com.torlalia.commonlibrary.jsbridge;

import android.webkit.JavascriptInterface;

import com.torlalia.commonlibrary.utils.LogUtil;

import org.json.JSONObject;

/**
 * Description: js桥的接口类
 */
public class JsInterface extends BaseJsBridge {

    @JavascriptInterface
    public void android_js(String jsonStr) {
        LogUtil.e("js传过来的参数值=" + jsonStr);
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Both "action" and "callback" are required; if either is missing, get throws, the
            // catch below logs it, and no reply is sent.
            String action = (String) jsonObject.get("action");
            String callback = (String) jsonObject.get("callback");
            String data = "";

            if (jsonObject.has("params")) {
                // toString yields JSON text for an object or array; when params is absent,
                // handlers receive an empty string.
                data = jsonObject.get("params").toString();
            }

            BaseNativeJsFunc jsFunc = JsFuncManger.getInstance().getClassByName(action);
            if (jsFunc == null) {
                // Code -1 tells the page the action is not supported.
                callBackHtmlVaule(callback, new JSONObject().put("code", -1).put("message", "暂不支持该功能"));
                return;
            }
            jsFunc.setArguments(this)
                    .setCallBack(callback)
                    .setAction(action)
                    .setOriginalStr(jsonStr)
                    .process(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
