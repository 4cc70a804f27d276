package com.torlalia.commonlibrary.utils;

/**
 * 版本检查结果回调："fail" 或 AppVersionInfo
 */
public interface UICallBack {
    void callback(Object result);
}
