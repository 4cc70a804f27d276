/*
 * Read-only parameters of system calls, covering page close, navigation, text saved by appId and
 * key, and toolbar and full-screen display.
 */
package com.torlalia.commonlibrary.jsbridge.system;

/**
 * system.* 的参数
 */
public class SystemParamsBean {
    /**
     * close and showWebViewToolbar are ints, not booleans, so they default to 0 when absent.
     */
    private int close;
    /**
     * When Gson fills this object, JSON keys follow the field names, so the page must send
     * isGlobal and isFullScreen, not global or fullScreen.
     */
    private boolean isGlobal;
    private String refer;
    private String url;
    private String text;
    private String appId;
    private String key;
    private String title;
    private String toolbarBgColor;
    private int showWebViewToolbar;
    private boolean isFullScreen;

    public int getClose() {
        return close;
    }

    public boolean isGlobal() {
        return isGlobal;
    }

    public String getRefer() {
        return refer;
    }

    public String getUrl() {
        return url;
    }

    public String getText() {
        return text;
    }

    public String getAppId() {
        return appId;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getToolbarBgColor() {
        return toolbarBgColor;
    }

    public int getShowWebViewToolbar() {
        return showWebViewToolbar;
    }

    public boolean isFullScreen() {
        return isFullScreen;
    }
}
