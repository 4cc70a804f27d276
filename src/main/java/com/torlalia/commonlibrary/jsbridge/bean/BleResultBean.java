/*
 * Result of one Bluetooth operation sent back to the page. key and message are fixed at
 * construction. The speed, temperature and displacement readings are text and stay null until
 * their setters are called.
 */
package com.torlalia.commonlibrary.jsbridge.bean;

/**
 * 蓝牙操作结果：0 失败，1 连接成功，2 已连接，3 传感器数据，4 无法解析
 */
public class BleResultBean {
    private int key;
    private String message;
    private String speed;
    private String temperature;
    private String displacement;

    public BleResultBean(int key, String message) {
        this.key = key;
        this.message = message;
    }

    public int getKey() {
        return key;
    }

    public String getMessage() {
        return message;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getDisplacement() {
        return displacement;
    }

    public void setDisplacement(String displacement) {
        this.displacement = displacement;
    }
}
