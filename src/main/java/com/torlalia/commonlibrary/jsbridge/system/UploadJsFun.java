/*
 * Uploads a local file on request from JS. It parses the payload, requires path and uploadUrl, and
 * only accepts paths inside the app disk folder or the parent of the public DCIM folder. It then
 * hands the path, URL and optional extra data to FileUploadFun. Progress goes to an optional
 * second JS callback, and completion and every error go to the main callback as the JSON built by
 * getResponse.
 */
package com.torlalia.commonlibrary.jsbridge.system;

import android.os.Environment;
import android.text.TextUtils;

import com.torlalia.commonlibrary.jsbridge.BaseNativeJsFunc;
import com.torlalia.commonlibrary.utils.FileUploadFun;
import com.torlalia.commonlibrary.utils.FileUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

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

        // Any exception here, such as malformed JSON, a non-string path or an IOException from
        // path resolution, ends in the generic "参数错误" reply.
        try{
            JSONObject jsonObject = new JSONObject(data);

            if(!jsonObject.has("path")){
                getJsBridge().callBackHtmlVaule(getCallBack(),getResponse(false,"参数错误，文件地址为空"));
                return ;
            }
            if(!jsonObject.has("uploadUrl")){
                getJsBridge().callBackHtmlVaule(getCallBack(),getResponse(false,"参数错误，服务器地址为空"));
                return;
            }

            // The casts need string values; a number throws ClassCastException, which the catch
            // below handles.
            path = (String) jsonObject.get("path");
            uploadUrl = (String) jsonObject.get("uploadUrl");
            // 只上传应用文件目录（getDisk）和共享存储（DCIM 所在目录）中的文件，应用私有目录等处的文件不上传
            if (!isInside(path, FileUtil.getDisk(getJsBridge().getContext()))
                    && !isInside(path, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParent())) {
                getJsBridge().callBackHtmlVaule(getCallBack(),getResponse(false,"参数错误，该文件不允许上传"));
                return;
            }

            if(jsonObject.has("callback")){
                // Left unchanged when the key is absent, so the value from an earlier request on
                // this instance still applies.
                progressListener = (String) jsonObject.get("callback");
            }

            if(jsonObject.has("data")){
                // The value may be any JSON type; toString serialises objects and arrays into JSON
                // text.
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
                                    // An empty response sends nothing to the main callback.
                                    if(!TextUtils.isEmpty(response)){
                                        getJsBridge().callBackHtmlVaule(getCallBack(),getResponse(isComplete,response));
                                    }
                                }
                            });

        }catch (Exception ex){
            getJsBridge().callBackHtmlVaule(getCallBack(),getResponse(false,"参数错误"));
        }

    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The added separator stops
     * sibling matches: with folder /a/b, the path /a/bc/x does not start with "/a/b/". A path
     * equal to the folder itself is not counted as inside.
     */
    private static boolean isInside(String path, String folder) throws IOException {
        return new File(path).getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator);
    }

    /**
     * isComplete is encoded as the string "0" for true and "1" for false. The message goes under
     * "response" on success and under "errMsg" otherwise.
     */
    private JSONObject getResponse(boolean isComplete,String errMsg){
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
