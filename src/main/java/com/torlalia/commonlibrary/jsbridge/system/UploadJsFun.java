package com.torlalia.commonlibrary.jsbridge.system;

import android.text.TextUtils;

import com.torlalia.commonlibrary.jsbridge.BaseNativeJsFunc;
import com.torlalia.commonlibrary.utils.FileUploadFun;

import org.json.JSONObject;

/**
 * 由JS 向Native 发起 文件上传任务
 */
public class UploadJsFun extends BaseNativeJsFunc {

    /**
     * 上传路径
     */
    private String uploadUrl;

    /**
     * 文件在本地的地址
     */
    private String path;

    /**
     * 上传进度监听
     */
    private String progressListener;

    /**
     * 随文件一起上传的附加数据
     */
    private String data;

    @Override
    public void process(String data) {

        try{
            JSONObject jsonObject = new JSONObject(data);

            if(!jsonObject.has("path")){
                getJsBridge().callBackHtmlVaule(getCallBack(),getResopnse(false,"参数错误，文件地址为空"));
                return ;
            }
            if(!jsonObject.has("uploadUrl")){
                getJsBridge().callBackHtmlVaule(getCallBack(),getResopnse(false,"参数错误，服务器地址为空"));
                return;
            }

            path = (String) jsonObject.get("path");
            uploadUrl = (String) jsonObject.get("uploadUrl");

            if(jsonObject.has("callback")){
                progressListener = (String) jsonObject.get("callback");
            }

            if(jsonObject.has("data")){
                this.data = jsonObject.get("data").toString();
            }

            new FileUploadFun(uploadUrl, this.data, path
                    ,new FileUploadFun.UploadListener() {
                                @Override
                                public void progress(int progress) {
                                    if(!TextUtils.isEmpty(progressListener)){
                                        getJsBridge().callBackHtmlVaule(progressListener,progress);
                                    }
                                }

                                @Override
                                public void success(boolean isComplete, String response) {
                                    if(!TextUtils.isEmpty(response)){
                                        getJsBridge().callBackHtmlVaule(getCallBack(),getResopnse(isComplete,response));
                                    }
                                }
                            });

        }catch (Exception ex){

        }

    }

    private JSONObject getResopnse(boolean isComplete,String errMsg){
        String str = "0";
        if(!isComplete){
            str = "1";
        }
        JSONObject result = new JSONObject();
        try{
            result.put("isComplete",str);
            if(isComplete){
                result.put("response",errMsg);
            }else{
                result.put("errMsg",errMsg);
            }
        }catch (Exception ex){

        }
        return result;
    }
}
