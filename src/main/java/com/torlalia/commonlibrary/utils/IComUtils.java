/*
 * Network status helpers that each query ConnectivityManager afresh through getActiveNetworkInfo
 * and hold no state: the local IP address, the network type as text, a connected check and a
 * reachability probe.
 */
package com.torlalia.commonlibrary.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 网络信息工具
 */
public class IComUtils {

    /**
     * 本机IP：连着WiFi时取WiFi地址，否则取第一个非回环的IPv4地址
     */
    public static String getLocalIPAddress(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            // The WiFi service is taken from the application context rather than from the context
            // passed in.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wifiManager.getConnectionInfo().getIpAddress();
            // The int holds the first octet in its lowest byte, so 0x0101A8C0 gives 192.168.1.1.
            return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
        }
        try {
            // Interfaces are tried in the order the system lists them, and the first non-loopback
            // IPv4 address wins, whichever interface it belongs to. A null interface list throws
            // inside the try, and the method then returns an empty string.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e("获取IP失败：" + e.getMessage());
        }
        return "";
    }

    /**
     * 网络类型：WIFI、2G、3G、4G、5G，无网络时为空串
     */
    public static String getCurrentNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return "";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Any connected network other than WiFi is classified by subtype; subtypes not listed
        // here, including unknown, give 3G.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "3G";
        }
    }

    public static boolean isNetworkConnect(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * ping 地址一次，通返回true
     */
    public static boolean pingIpAddress(String ipAddress) {
        try {
            // Blocks for up to 3000 ms. An unresolvable host or any other error gives false.
            return InetAddress.getByName(ipAddress).isReachable(3000);
        } catch (Exception e) {
            return false;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network or no connectivity service.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
