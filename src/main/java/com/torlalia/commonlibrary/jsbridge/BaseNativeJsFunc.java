/*
 * Base class for native handlers called through a JavaScript bridge. A caller sets up each
 * instance with chained setters (bridge, original string, action, callback name), then calls
 * process with the data, which subclasses implement. It also builds JSON results holding a numeric
 * code and a message: 0 for success, -1 for general failure, and 402 or 403 for the
 * location-service and permission cases.
 */
package com.torlalia.commonlibrary.jsbridge;

import org.json.JSONObject;

/**
 * @Describe js回调功能的基类。子类实现process实现功能
 */
public abstract class BaseNativeJsFunc {
    private String originalStr;
    private String action;
    private String callBack;
    /**
     * Starts at -1, the same value getFailMsg writes as its failure code, and subclasses can
     * reassign it.
     */
    protected int code = -1;

    private BaseJsBridge jsBridge;

    /**
     * Returns this, like the other setters, so setup calls can be chained before process runs.
     */
    public BaseNativeJsFunc setArguments(BaseJsBridge jsBridge) {
        this.jsBridge = jsBridge;
        return this;
    }

    public BaseNativeJsFunc setOriginalStr(String originalStr) {
        this.originalStr = originalStr;
        return this;
    }

    public BaseNativeJsFunc setAction(String action) {
        this.action = action;
        return this;
    }

    public BaseNativeJsFunc setCallBack(String callBack) {
        this.callBack = callBack;
        return this;
    }

    public String getCallBack() {
        return callBack;
    }

    public String getAction() {
        return action;
    }

    public String getOriginalStr() {
        return originalStr;
    }

    /**
     * Each subclass implements this; it receives the data as a string and can read the values
     * stored by the setters through the getters.
     */
    public abstract void process(String data);

    public BaseJsBridge getJsBridge() {
        return jsBridge;
    }

    /**
     * 创建json对象
     */
    public JSONObject creatJSON() {
        return new JSONObject();
    }

    /**
     * 添加参数
     */
    public JSONObject addParams(JSONObject jsonObject, String key, Object value) {
        // Any exception from put is caught and dropped, so that key stays unset, and the same
        // object is still returned for chaining.
        try {
            jsonObject.put(key, value);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * 成功的状态回调
     */
    public JSONObject getSuccess() {
        JSONObject result = creatJSON();
        addParams(result, "code", 0);
        addParams(result, "message", "success");
        return result;
    }

    /**
     * 失败的状态回调
     */
    public JSONObject getFailMsg(String msg) {
        JSONObject result = creatJSON();
        addParams(result, "code", -1);
        addParams(result, "message", msg);
        return result;
    }

    /**
     * 定位服务未开启的失败的状态回调
     */
    public JSONObject getFailLocationService() {
        JSONObject result = new JSONObject();
        addParams(result, "code", 402);
        addParams(result, "message", "\u672a\u5f00\u542f\u5b9a\u4f4d\u670d\u52a1\u529f\u80fd");
        return result;
    }

    /**
     * 权限失败回调
     */
    public JSONObject getFailPermission() {
        JSONObject result = creatJSON();
        addParams(result, "code", 403);
        addParams(result, "message", "\u7528\u6237\u672a\u6388\u6743");
        return result;
    }

    /**
     * 权限失败的状态回调
     */
    public JSONObject getFailPermission(String permission) {
        JSONObject result = creatJSON();
        addParams(result, "code", 403);
        // The permission argument is concatenated unchanged into the middle of the fixed message
        // text.
        addParams(result, "message", "\u4f7f\u7528\u8be5\u529f\u80fd\u9700\u6388\u6743" + permission + "\u6743\u9650\uff0c\u8bf7\u5230\u201c\u8bbe\u7f6e\u201d>\u201c\u5e94\u7528\u201d>\u201c\u6743\u9650\u201d\u4e2d\u914d\u7f6e\u6743\u9650\u3002");
        return result;
    }
}
