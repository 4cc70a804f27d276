/*
 * Gets the device position for the web page from either the AMap or the Baidu location SDK and
 * replies with a JSON object. process parses the requested provider, stores it in mapType and, on
 * the bridge handler, checks that location services are on. If they are off, it registers this
 * object as the activity callback and shows the GPS dialog with request code 48. onActivityResult
 * then retries with the stored mapType or reports a location-service failure. getLocation asks for
 * runtime location permissions and calls the chosen SDK, or replies with code 403 when they are
 * denied.
 */
package com.torlalia.commonlibrary.jsbridge.device;

import android.content.Intent;

import com.amap.api.location.AMapLocation;
import com.baidu.location.BDLocation;
import com.baidu.sdk.service.BdLocationUtil;
import com.baidu.sdk.service.Utils;
import com.torlalia.commonlibrary.jsbridge.BaseJsBridge;
import com.torlalia.commonlibrary.jsbridge.BaseNativeJsFunc;
import com.torlalia.commonlibrary.utils.AMapLocationUtil;
import com.torlalia.commonlibrary.utils.DialogListener;
import com.torlalia.commonlibrary.utils.JsonUils;
import com.torlalia.commonlibrary.utils.LogUtil;
import com.torlalia.commonlibrary.utils.MyPermissUtils;
import com.tbruyelle.rxpermissions3.RxPermissions;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationJsFunc extends BaseNativeJsFunc implements BaseJsBridge.ActivityCallBack {

    /**
     * Provider chosen by the last process call: 0 means AMap and any other value means Baidu. It
     * is kept in a field so the retry in onActivityResult still has it after the settings screen
     * returns.
     */
    private int mapType;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 48 is the code passed to showOpenGPSDialog in process, and other codes are ignored. The
        // callback is removed before the retry, so a later result is not handled again.
        if (requestCode == 48) {
            getJsBridge().removeCallBack(this);
            if (MyPermissUtils.isLocationEnabled(getJsBridge().getContext())) {
                getLocation(mapType);
            } else {
                getJsBridge().callBackHtmlVaule(getCallBack(),getFailLocationService());
            }
            getJsBridge().removeCallBack(this);
        }
    }

    @Override
    public void process(final String param) {
        final LocationParamsBean jsBean = JsonUils.parseStringToGson(param,LocationParamsBean.class);
        // The work is posted to the bridge handler, so the dialog and the permission request run
        // on that handler's thread.
        getJsBridge().getmHandler().post(new Runnable() {
            @Override
            public void run() {
                // A null bean defaults to AMap (0). Stored first, so the retry after the GPS
                // prompt uses the same provider.
                mapType = jsBean == null ? 0 : jsBean.getMapType();
                if (!MyPermissUtils.isLocationEnabled(getJsBridge().getContext())) {
                    getJsBridge().setActivityCallBack(LocationJsFunc.this);
                    MyPermissUtils.showOpenGPSDialog(getJsBridge().getmActivity(), 48, new DialogListener() {
                        // The positive button sends nothing, because the outcome arrives through
                        // onActivityResult with code 48.
                        @Override
                        public void positive() {

                        }

                        @Override
                        public void negative() {
                            getJsBridge().callBackHtmlVaule(getCallBack(),getFailLocationService());
                        }
                    });
                    return;
                }
                getLocation(mapType);
            }
        });
    }


    /**
     * 获取位置
     * @param mapType
     *      0:高德 其他:百度
     */
    private void getLocation(final int mapType) {
        try {
            // RxPermissions emits one Boolean for the whole request, which is true only when every
            // requested location permission is granted.
            new RxPermissions(getJsBridge().getmActivity())
                    .request(Utils.getLocationPermissions(getJsBridge().getmActivity()))
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean granted) {
                            if (granted) {
                                // 进行业务操作
                                if (mapType == 0){
                                    AMapLocationUtil.getInstance().getLocation(getJsBridge().getContext(), new AMapLocationUtil.MyLocationListener() {
                                        @Override
                                        public void onLocationChanged(AMapLocation aMapLocation) {
                                            LogUtil.i("高德位置：" + aMapLocation.getAddress());
                                            try {
                                                JSONObject js = new JSONObject();
                                                // toJson(3) gives a JSON form of the fix, and only
                                                // its accuracy string is read. A JSONException here
                                                // is only printed, and the page then gets no reply.
                                                JSONObject accuracy = aMapLocation.toJson(3);
                                                // code 0 marks a delivered fix, and the SDK's own
                                                // result code goes separately in errorCode.
                                                js.put("code",0);
                                                js.put("errorCode", aMapLocation.getErrorCode()); // 错误码
                                                js.put("latitude", aMapLocation.getLatitude());//获取纬度
                                                js.put("longitude", aMapLocation.getLongitude());//获取经度
                                                js.put("address", aMapLocation.getAddress()); //地址
                                                js.put("accuracy", accuracy.getString("accuracy"));
                                                getJsBridge().callBackHtmlVaule(getCallBack(), js);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });
                                }else {
                                    BdLocationUtil.getInstance().getLocation(getJsBridge().getContext(), new BdLocationUtil.MyLocationListener() {
                                        @Override
                                        public void myLocation(BDLocation location) {
                                            LogUtil.i("百度位置：" + location.getAddrStr());
                                            try {
                                                JSONObject js = new JSONObject();
                                                js.put("code",0);
                                                // For Baidu, errorCode carries getLocType(), and no
                                                // accuracy key is sent.
                                                js.put("errorCode", location.getLocType()); // 错误码
                                                js.put("latitude", location.getLatitude());//获取纬度
                                                js.put("longitude", location.getLongitude());//获取经度
                                                js.put("address", location.getAddress().address); //地址
                                                getJsBridge().callBackHtmlVaule(getCallBack(), js);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }

                            } else {
                                // 拒绝权限做的处理
                                JSONObject js = new JSONObject();
                                // Denied permissions get code 403 and a message, with no settings
                                // dialog.
                                addParams(js, "code", 403);
                                addParams(js, "message", "未授权定位权限，无法使用定位服务功能");
                                getJsBridge().callBackHtmlVaule(getCallBack(), js);
                            }
                        }
                    });
        } catch (Exception e) {
            // Exceptions thrown while building the permission request are only printed, and the
            // page gets no reply.
            e.printStackTrace();
        }
    }

    /**
     * Gson target for the request JSON. mapType stays 0 (AMap) when the field is absent.
     */
    public class LocationParamsBean implements Serializable {

        private int mapType = 0;

        public int getMapType() {
            return mapType;
        }

        public void setMapType(int mapType) {
            this.mapType = mapType;
        }
    }
}
