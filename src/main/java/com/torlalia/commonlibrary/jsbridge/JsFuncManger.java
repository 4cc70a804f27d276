/*
 * Routes JavaScript bridge actions to native handler classes. A singleton holds a table from
 * action names or dot-separated prefixes to handler class names, filled once when the instance is
 * first created. getClassByName resolves an action by trying the full name and then ever-shorter
 * prefixes, and builds a fresh handler by reflection. addFunc and replaceFunc let callers extend
 * or override the table at runtime.
 */
package com.torlalia.commonlibrary.jsbridge;

import android.text.TextUtils;

import com.torlalia.commonlibrary.jsbridge.business.jsLocalcach.JsLocalFunc;
import com.torlalia.commonlibrary.jsbridge.device.BlueJsFunc;
import com.torlalia.commonlibrary.jsbridge.device.CameraJsFunc;
import com.torlalia.commonlibrary.jsbridge.device.DeviceJsFunc;
import com.torlalia.commonlibrary.jsbridge.device.LocationJsFunc;
import com.torlalia.commonlibrary.jsbridge.device.OpenPermissionJsFunc;
import com.torlalia.commonlibrary.jsbridge.system.SaveImageJsFunc;
import com.torlalia.commonlibrary.jsbridge.system.SystemJsFunc;
import com.torlalia.commonlibrary.jsbridge.system.UploadJsFun;
import com.torlalia.commonlibrary.jsbridge.webview.WebViewJsFunc;

import java.util.Hashtable;

/**
 * Description: js桥的功能转发类
 */
public class JsFuncManger {

    /**
     * Created lazily under the class lock, so the table is filled once even if several threads
     * call getInstance together.
     */
    private static JsFuncManger instance;
    /**
     * Keys are action names or prefixes such as "device"; values are fully qualified class names.
     * Hashtable rejects null keys and values with a NullPointerException.
     */
    private static Hashtable<String, String> jsFuncList;

    public static synchronized JsFuncManger getInstance() {
        if (null == instance) {
            instance = new JsFuncManger();
            initFunc();
        }
        return instance;
    }

    private JsFuncManger() {

    }

    /**
     * 初始化功能栈类
     * 键为js调用的action（或其前缀），值为处理类的类名
     */
    private static void initFunc() {
        // More specific keys like "device.getLocation" take priority over broader ones like
        // "device" because lookup tries the longest prefix first.
        jsFuncList = new Hashtable<String, String>();
        //本地缓存获取js本地路径
        jsFuncList.put("business.getJslocalPath", JsLocalFunc.class.getName());
        //蓝牙相关js接口
        jsFuncList.put("bt", BlueJsFunc.class.getName());
        //选择、拍摄照片js接口
        jsFuncList.put("device.selectPhotos", CameraJsFunc.class.getName());
        //扫描二维码js接口
        jsFuncList.put("device.scanQRCode", CameraJsFunc.class.getName());
        //选择、拍摄视频js接口
        jsFuncList.put("device.media", CameraJsFunc.class.getName());
        //获取地址位置js接口
        jsFuncList.put("device.getLocation", LocationJsFunc.class.getName());
        //获取设备信息js接口
        jsFuncList.put("devices.getEquipId", DeviceJsFunc.class.getName());
        //上传js接口
        jsFuncList.put("system.upload", UploadJsFun.class.getName());
        //系统js接口
        jsFuncList.put("system", SystemJsFunc.class.getName());
        //webview js接口
        jsFuncList.put("webview", WebViewJsFunc.class.getName());
        //设备js接口
        jsFuncList.put("device", DeviceJsFunc.class.getName());
        //保存图片
        jsFuncList.put("system.saveImages", SaveImageJsFunc.class.getName());
        //打开手机权限界面
        jsFuncList.put("device.openPermission", OpenPermissionJsFunc.class.getName());
    }

    /**
     * 添加新的功能转发
     * @param key action名称
     * @param clsName 处理类的类名
     */
    public void addFunc(String key, String clsName) {
        if (null == jsFuncList) {
            initFunc();
        }

        // A duplicate key silently overwrites the earlier handler, including the protected base
        // keys that replaceFunc refuses to change.
        jsFuncList.put(key, clsName);
    }

    /**
     * 替换已存在的功能转发
     * @param key action名称
     * @param clsName 处理类的类名
     */
    public void replaceFunc(String key, String clsName) {
        if (null == jsFuncList) {
            initFunc();
        }

        // Empty or null keys are ignored rather than stored.
        if (TextUtils.isEmpty(key)) return;
        //系统接口和设备接口以及Webview接口不准许替换
        if (key.equals("system")
                || key.equals("webview")
                || key.equals("device")) {
            return;
        }

        jsFuncList.remove(key);
        jsFuncList.put(key, clsName);
    }

    /**
     * Returns a new handler instance on every call, so handlers keep no state between requests;
     * any reflection failure is logged and yields null.
     */
    public BaseNativeJsFunc getClassByName(String action) {
        if (null != jsFuncList) {
            String className = searchClassPath(action);
            if (null != className) {
                try {
                    Class cls = Class.forName(className);
                    if (null != cls) {
                        // Needs a public no-argument constructor and a type that is a
                        // BaseNativeJsFunc; otherwise the exception is caught below.
                        return (BaseNativeJsFunc) cls.newInstance();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    // 从完整action开始逐级去掉最后一段查找，直到找到对应的类名
    private String searchClassPath(String action) {
        String className = null;

        // Example: "device.selectPhotos.x" misses, is cut to "device.selectPhotos", which hits
        // CameraJsFunc and ends the loop. "device.foo" misses, is cut to "device", and the loop
        // stops because no dot remains.
        while (TextUtils.isEmpty(className) && action.contains(".")) {
            className = jsFuncList.get(action);
            int lastIndex = action.lastIndexOf(".");
            action = action.substring(0, lastIndex);
        }

        if (TextUtils.isEmpty(className)) {
            // Covers the final segment left after trimming, or an action with no dot at all:
            // "device" finds DeviceJsFunc.
            className = jsFuncList.get(action);
        }
        return className;
    }

    /**
     * 通过路径名称构造类实例
     * @param cls 类名
     * @return 类实例，失败时为null
     */
    public Object createInstance(String cls) {
        // Unlike getClassByName, this applies no cast, so any class with a no-argument constructor
        // works.
        try {
            return (Class.forName(cls)).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
