/*
 * Integer codes for Bluetooth LE connection and data events, each a distinct value from 0 to 4.
 */
package com.torlalia.commonlibrary.constant;

public class EventCode {

    public static final int KEY_BLE_CONNECT_FAILED = 0;
    public static final int KEY_BLE_CONNECT_SUCCESS = 1;
    public static final int KEY_BLE_CONNECTED = 2;
    public static final int KEY_BLE_GET_DATA_SUCCESS = 3;
    public static final int KEY_BLE_GET_DATA_FAILED = 4;
}
