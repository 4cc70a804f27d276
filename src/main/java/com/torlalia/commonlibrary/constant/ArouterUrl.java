/*
 * Route path constants for the activities in commonlibrary: code scanning, the light web app
 * transfer page, file opening, camera and the H5 web view.
 */
package com.torlalia.commonlibrary.constant;

public class ArouterUrl {

    /**
     * 扫码页面
     */
    public static final String SCANCODE = "/commonlibrary/ScanQRCodeActivity";

    /**
     * 二维码轻应用中转页
     */
    public static final String LIGHTWEBACURL = "/commonlibrary/LightWebActivity";

    /**
     * h5 浏览器 打开本地文件app
     */
    public static final String OPENFILE = "/commonlibrary/FileDowloadActivity";

    /**
     * 相机app
     */
    public static final String CAMERFORH5 = "/commonlibrary/CameraActivityForH5";

    /**
     * h5 webViewForH5页面
     */
    public static final String WEBVIEWPAGE = "/commonlibrary/WebviewActivty";
}
