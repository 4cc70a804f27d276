/*
 * Gets a single location fix with address through the AMap location SDK and hands it to the
 * caller's listener. A lazily created singleton exposes getLocation, which builds a new client on
 * each call, so overlapping calls run separate clients.
 */
package com.torlalia.commonlibrary.utils;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

//高德地图获取位置信息

public class AMapLocationUtil {

    public interface MyLocationListener {
        void onLocationChanged(AMapLocation amapLocation);
    }

    /**
     * The JVM initialises this holder on the first getInstance call, which gives lazy, thread-safe
     * creation without locking.
     */
    private static class LocationHolder {
        private static final AMapLocationUtil INSTANCE = new AMapLocationUtil();
    }

    public static AMapLocationUtil getInstance() {
        return LocationHolder.INSTANCE;
    }

    private AMapLocationUtil() {
    }

    public void getLocation(Context context,MyLocationListener listener){
        final AMapLocationClient locationClient = new AMapLocationClient(context);
        AMapLocationClientOption option = new AMapLocationClientOption();
        // Once-location mode asks for one result; the listener still stops the client after
        // delivering it.
        option.setOnceLocation(true);
        option.setNeedAddress(true);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation amapLocation) {
                // The caller gets whatever AMapLocation the SDK delivers and must check it; the
                // client is stopped only after the listener returns.
                listener.onLocationChanged(amapLocation);
                locationClient.stopLocation();
            }
        });
        locationClient.startLocation();
    }

}
