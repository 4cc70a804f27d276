/*
 * Gets one location fix per call from the Baidu location client and hands it to the caller's
 * listener. The singleton holds no state: each getLocation call builds its own client, and that
 * client stops itself on its first result.
 */
package com.baidu.sdk.service;

import android.content.Context;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;

/**
 * 百度定位：每次调用取一次带地址的定位结果
 */
public class BdLocationUtil {

    public interface MyLocationListener {
        void myLocation(BDLocation location);
    }

    private static class BdLocationUtilHolder {
        private static final BdLocationUtil INSTANCE = new BdLocationUtil();
    }

    public static BdLocationUtil getInstance() {
        return BdLocationUtilHolder.INSTANCE;
    }

    private BdLocationUtil() {
    }

    public void getLocation(Context context, final MyLocationListener listener) {
        final LocationClient locationClient = new LocationClient(context);
        locationClient.registerLocationListener(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                // Stopped before notifying, so the client delivers no more fixes. The listener
                // gets the result as it was received, and its error code is not checked.
                locationClient.stop();
                listener.myLocation(location);
            }
        });
        locationClient.start();
    }
}
