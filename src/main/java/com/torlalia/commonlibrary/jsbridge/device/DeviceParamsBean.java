/*
 * Read-only parameters of device calls: a phone number, a file URL and name, and an IP address.
 * Any field absent from the input stays null.
 */
package com.torlalia.commonlibrary.jsbridge.device;

/**
 * device.* 的参数
 */
public class DeviceParamsBean {
    private String tel;
    private String fileUrl;
    private String fileName;
    private String ipAddress;

    public String getTel() {
        return tel;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
