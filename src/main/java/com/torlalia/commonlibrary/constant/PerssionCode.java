/*
 * Request codes for runtime permission requests: location is 2, camera 16.
 */
package com.torlalia.commonlibrary.constant;

public class PerssionCode {

    /**
     * 请求位置权限
     */
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 0x0002;

    /**
     * 相机权限
     */
    public static final int CAMERACODE = 0x0010;

}
