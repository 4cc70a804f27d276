/*
 * Holds the fields a web page sends with a webview bridge call, all as strings, filled by JSON
 * parsing in WebViewJsFunc, which reads enabled, title, color, ios, inWebView, fullScreen and
 * androdH5. The nested data type holds two string measurements and is not read by WebViewJsFunc.
 */
package com.torlalia.commonlibrary.jsbridge.webview;

import java.io.Serializable;

public class WebViewJsBean  implements Serializable {
    /**
     * Sent unchanged as the message object with handler code 11 by webview.statusBarInWebView.
     */
    private String inWebView;
    /**
     * Sent unchanged as the message object with handler code 11 by webview.fullScreen.
     */
    private String fullScreen;

    /**
     * Sent as the message object with handler code 17 by webview.androidBack, and only when the
     * bean is not null.
     */
    private String androdH5;

    //enabled 是否支持缩放，0 不支持
    private String enabled;

    //setTitle 标题
    private String title;
    //状态栏文字颜色
    private String ios;
    //状态栏颜色
    private String color;
    private extraDataBean data;

    public String getInWebView() {
        return inWebView;
    }

    public void setInWebView(String inWebView) {
        this.inWebView = inWebView;
    }

    public String getFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(String fullScreen) {
        this.fullScreen = fullScreen;
    }

    public String getAndrodH5() {
        return androdH5;
    }

    public void setAndrodH5(String androdH5) {
        this.androdH5 = androdH5;
    }

    public String getEnabled() {
        return enabled;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIos() {
        return ios;
    }

    public void setIos(String ios) {
        this.ios = ios;
    }

    public extraDataBean getData() {
        return data;
    }

    public void setData(extraDataBean data) {
        this.data = data;
    }
    /**
     * Its two keys match the ones webview.statusBarHeight writes into its reply, but that reply is
     * built as a JSONObject and does not use this type.
     */
    private static class extraDataBean implements Serializable{
        private String statusBarHeight;
        private String safeAreaInsetsBottom;

        public String getStatusBarHeight() {
            return statusBarHeight;
        }

        public void setStatusBarHeight(String statusBarHeight) {
            this.statusBarHeight = statusBarHeight;
        }

        public String getSafeAreaInsetsBottom() {
            return safeAreaInsetsBottom;
        }

        public void setSafeAreaInsetsBottom(String safeAreaInsetsBottom) {
            this.safeAreaInsetsBottom = safeAreaInsetsBottom;
        }
    }
}
