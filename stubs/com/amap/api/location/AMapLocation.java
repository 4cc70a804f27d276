/*
 * Stand-in for AMap's location result (not served here): a fix from android.location, its
 * address, and an error code (0 success, 12 no location permission, 4 no fix).
 */
package com.amap.api.location;

import android.location.Location;

import org.json.JSONException;
import org.json.JSONObject;

public class AMapLocation extends Location {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION = 4;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;
    private int errorCode;
    private String address = "";

    public AMapLocation(Location location) {
        super(location);
    }

    public AMapLocation(String provider, int errorCode) {
        super(provider);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * The fields of this result; level 3 holds them all.
     */
    public JSONObject toJson(int level) {
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", errorCode);
            json.put("latitude", getLatitude());
            json.put("longitude", getLongitude());
            json.put("accuracy", getAccuracy());
            json.put("provider", getProvider());
            json.put("time", getTime());
            if (level >= 2) {
                json.put("address", address);
            }
        } catch (JSONException e) {
            return json;
        }
        return json;
    }
}
