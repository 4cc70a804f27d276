/*
 * Answers the page's call with the absolute path of the app file root from FileUtil.getDisk, and
 * creates that directory if needed.
 */
package com.torlalia.commonlibrary.jsbridge.business.jsLocalcach;

import com.torlalia.commonlibrary.jsbridge.BaseNativeJsFunc;
import com.torlalia.commonlibrary.utils.FileUtil;

/**
 * 本地缓存获取js本地路径：返回本地H5文件所在的目录
 */
public class JsLocalFunc extends BaseNativeJsFunc {

    @Override
    public void process(String data) {
        getJsBridge().callBackHtml(getCallBack(), FileUtil.getDisk(getJsBridge().getContext()));
    }
}
