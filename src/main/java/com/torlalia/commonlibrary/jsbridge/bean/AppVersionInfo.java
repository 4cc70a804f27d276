/*
 * Version data for the update check, exposed read-only. With no setters, the fields stay null or
 * false unless filled reflectively, as Gson does.
 */
package com.torlalia.commonlibrary.jsbridge.bean;

/**
 * 服务器返回的应用版本信息
 */
public class AppVersionInfo {
    private String versionCode;
    private String androidFileUrl;
    private boolean itTipsUpdate;
    private boolean itForceUpdate;

    public String getVersionCode() {
        return versionCode;
    }

    public String getAndroidFileUrl() {
        return androidFileUrl;
    }

    public boolean isItTipsUpdate() {
        return itTipsUpdate;
    }

    public boolean isItForceUpdate() {
        return itForceUpdate;
    }
}
