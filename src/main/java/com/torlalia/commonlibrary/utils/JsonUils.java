/*
 * JSON helpers: Gson turns strings into objects, and fastjson turns lists into arrays.
 */
package com.torlalia.commonlibrary.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.google.gson.Gson;

import java.util.List;

/**
 * json解析工具
 */
public class JsonUils {
    /**
     * One Gson instance is shared; Gson is safe to use from several threads.
     */
    private static final Gson gson = new Gson();

    /**
     * 字符串转对象，空串或格式不对时返回null
     */
    public static <T> T parseStringToGson(String json, Class<T> cls) {
        try {
            // Gson returns null for a null or empty string. Malformed input throws, is logged, and
            // gives null.
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            LogUtil.e("json解析失败：" + e.getMessage());
            return null;
        }
    }

    /**
     * 列表转json数组
     */
    public static JSONArray listToJSonArray(List<?> list) {
        return (JSONArray) JSON.toJSON(list);
    }
}
