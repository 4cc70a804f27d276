package com.torlalia.commonlibrary.jsbridge;

/**
 * js桥共用的常量
 */
public class JsConstants {

    /**
     * 异步结果（蓝牙、NFC、扫码）回调页面的方法名
     */
    public static String callBackHtmlName;
}
