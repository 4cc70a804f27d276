/*
 * Stand-in for Baidu's location client (not served here). It takes a single fix with its address
 * through the same android.location work as the AMap stand-in beside it, and hands it on as a
 * BDLocation.
 */
package com.baidu.location;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class LocationClient {
    private final AMapLocationClient client;
    private BDAbstractLocationListener listener;

    public LocationClient(Context context) {
        client = new AMapLocationClient(context);
        client.setLocationOption(new AMapLocationClientOption().setOnceLocation(true).setNeedAddress(true));
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        this.listener = listener;
    }

    public void start() {
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation location) {
                int type;
                switch (location.getErrorCode()) {
                    case AMapLocation.LOCATION_SUCCESS:
                        type = BDLocation.TypeGpsLocation;
                        break;
                    case AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION:
                        type = BDLocation.TypeServerError;
                        break;
                    default:
                        type = BDLocation.TypeCriteriaException;
                }
                listener.onReceiveLocation(new BDLocation(type, location.getLatitude(), location.getLongitude(), location.getAddress()));
            }
        });
        client.startLocation();
    }

    public void stop() {
        client.stopLocation();
    }
}
