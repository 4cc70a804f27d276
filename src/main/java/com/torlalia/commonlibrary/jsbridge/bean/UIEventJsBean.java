/*
 * Holds the names of the page functions to call when the back key is intercepted; both are plain
 * strings and are null until set.
 */
package com.torlalia.commonlibrary.jsbridge.bean;

/**
 * 页面拦截返回键的回调：callback 只回调一次，globalCallBack 每次都回调
 */
public class UIEventJsBean {
    private String callback;
    private String globalCallBack;

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    public String getGlobalCallBack() {
        return globalCallBack;
    }

    public void setGlobalCallBack(String globalCallBack) {
        this.globalCallBack = globalCallBack;
    }
}
