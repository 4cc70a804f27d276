/*
 * Saves images requested from JS into the DCIM gallery after asking for write storage permission.
 * Remote URLs in images take precedence over base64Images. Each list is processed one item at a
 * time by messages to an internal Handler: arg1 carries the index just finished (-1 to start), and
 * the handler either moves to the next index or sends the callback after the last. Downloads are
 * copied into DCIM, while base64 items are decoded and written on a worker thread. Saved paths
 * collect in saveFiles, and failStr keeps the latest error.
 */
package com.torlalia.commonlibrary.jsbridge.system;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.torlalia.commonlibrary.jsbridge.BaseNativeJsFunc;
import com.torlalia.commonlibrary.utils.BitmapUtil;
import com.torlalia.commonlibrary.utils.FileDowloadManger;
import com.torlalia.commonlibrary.utils.FileDownloadFun;
import com.torlalia.commonlibrary.utils.ImageUtil;
import com.torlalia.commonlibrary.utils.JsonUils;
import com.tbruyelle.rxpermissions3.RxPermissions;
import com.ypx.imagepicker.bean.MimeType;
import com.ypx.imagepicker.bean.UriPathInfo;
import com.ypx.imagepicker.utils.PBitmapUtils;

import io.reactivex.rxjava3.functions.Consumer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SaveImageJsFunc extends BaseNativeJsFunc {

    /**
     * Parsed request, replaced on each process call and read by the handler while stepping through
     * the lists.
     */
    private SavaImageParams jsBean;
    /**
     * Message what codes that tell the handler which list to advance.
     */
    private static final int DOWNLOADFILE=1;
    private static final int SAVEBASE64IMAGE=2;
    /**
     * Absolute paths of images written so far. It is appended from the download listener and from
     * SaveThread, and sendH5CallBack treats a non-empty list as success.
     */
    private List<String> saveFiles = new ArrayList<>();

    /**
     * Latest failure message; each failure overwrites it, so only the most recent reaches JS, and
     * only when nothing was saved.
     */
    private String failStr;

    @Override
    public void process(String data) {

        jsBean = JsonUils.parseStringToGson(data,SavaImageParams.class);

        // Runs the permission request through the bridge handler, with RxPermissions bound to the
        // bridge activity.
        getJsBridge().getmHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    RxPermissions rxPermissions = new RxPermissions(getJsBridge().getmActivity());
                    rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean granted) throws Throwable {
                                    if(granted){

                                        //执行保存图片
                                        if(jsBean!=null){

                                            // Starting with -1 makes the handler's +1 step begin
                                            // at index 0.
                                            if(jsBean.getImages()!=null && jsBean.getImages().length>0){
                                                //下载远程图片
                                                startDownload(-1);
                                            }else if(jsBean.getBase64Images()!=null && jsBean.getBase64Images().length>0){
                                                startSaveBase64(-1);
                                            }else{
                                                failStr = "参数错误，无数据源";
                                                sendH5CallBack();
                                            }
                                        }else{
                                            failStr = "参数错误，无数据源";
                                            sendH5CallBack();
                                        }
                                    }else{

                                        failStr = "获取存储权限失败，保存相册功能无法使用";
                                        // Sets the inherited code, which sendH5CallBack uses as
                                        // the status because 403 is non-negative.
                                        code = 403;
                                        sendH5CallBack();
                                    }
                                }
                            });
                }catch(Exception ex){
                    failStr = "发生异常错误";
                    sendH5CallBack();
                }

            }
        });
    }

    private void startDownload(int i){

        // i is the index just completed, not the next one; the handler adds one before using it.
        Message message = handler.obtainMessage();
        message.what = DOWNLOADFILE;
        message.arg1 = i;
        message.sendToTarget();

    }
    private void startSaveBase64(int i){
        Message message = handler.obtainMessage();
        message.what = SAVEBASE64IMAGE;
        message.arg1 = i;
        message.sendToTarget();
    }

    /**
     * Built with no Looper argument, so it posts to the Looper of the thread that constructs this
     * object. SaveThread's messages therefore come back to that thread.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case DOWNLOADFILE:
                    // Example with two URLs: -1 becomes 0 and downloads index 0, then
                    // startDownload(0) gives 1 and downloads index 1, then startDownload(1) gives
                    // 2, which equals the length and sends the callback.
                    int position = msg.arg1+1;
                    if(jsBean!=null && jsBean.getImages()!=null && jsBean.getImages().length>0){
                        if(position==jsBean.getImages().length){
                            //退出，发送成功信息到h5
                            sendH5CallBack();
                        }else{
                            downloadImage(position,jsBean.getImages()[position]);
                        }
                    }

                    break;
                case SAVEBASE64IMAGE:
                    int base64Position = msg.arg1+1;
                    if(jsBean!=null && jsBean.getBase64Images()!=null && jsBean.getBase64Images().length>0){
                        if(base64Position==jsBean.getBase64Images().length){
                            sendH5CallBack();
                        }else{
                            saveBase64File(base64Position,jsBean.getBase64Images()[base64Position]);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Success wins if at least one file was saved, even when others failed; the paths go out as a
     * JSON array under "data".
     */
    private void sendH5CallBack(){

        JSONObject object = creatJSON();

        if(saveFiles!=null && saveFiles.size()>0){
            addParams(object,"code",0);
            addParams(object,"message","success");
            addParams(object,"data",new org.json.JSONArray(saveFiles));
        }else{
            // The status defaults to -1 and takes the inherited code when that is non-negative,
            // for example 403 after a permission denial.
            int status = -1;
            if(code>=0){
                status = code;
            }
            addParams(object,"code",status);
            addParams(object,"message",failStr);
        }
        getJsBridge().callBackHtmlVaule(getCallBack(),object);
    }

    private void downloadImage(int position,String netImage){

        FileDowloadManger.getInstance().isCompleteDownloadFile(getJsBridge().getContext(),
                netImage, new Date().getTime() + ".jpg", new FileDownloadFun.DownloadListener() {
                    @Override
                    public void progress(String url, int progress) {

                    }

                    @Override
                    public void downloadSuccess(String url, String filePath) {

                        UriPathInfo info = PBitmapUtils.copyFileToDCIM(getJsBridge().getmActivity(), filePath,
                                filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf(".")),
                                MimeType.JPEG);

                        saveFiles.add(info.absolutePath);
                        startDownload(position);

                    }

                    @Override
                    public void downloadFail(String url, String msg) {
                        failStr = msg;
                        // The toast shows a 1-based index. Advancing anyway means one bad URL does
                        // not stop the remaining downloads.
                        Toast.makeText(getJsBridge().getContext(),"第"+(position+1)+"张下载失败，原因："+msg,Toast.LENGTH_SHORT).show();
                        startDownload(position);
                    }

                    @Override
                    public void getFileSize(String url, String fileSize) {

                    }
                });
    }

    private void saveBase64File(int position,String base64){

        // Each base64 item gets its own thread, but the next thread only starts after this one
        // posts back, so items are saved strictly in order.
        SaveThread saveThread = new SaveThread(position,base64);
        saveThread.start();

    }

    private class SaveThread extends  Thread{

        private  int position;
        private String data;

        public SaveThread(int position,String data){
            this.position = position;
            this.data = data;
        }

        @Override
        public void run() {
            super.run();
            Bitmap image = BitmapUtil.base64ToBitmap(data);
            // An undecodable item records failStr and still advances to the next item.
            if(image!=null){
                String path = ImageUtil.saveBitmapToDCIM(getJsBridge().getContext(), image, new Date().getTime()+"", Bitmap.CompressFormat.JPEG);
                saveFiles.add(path);
            }else{
                failStr = "base64数据无法转成图片";
            }
            startSaveBase64(position);
        }
    }


    /**
     * Payload shape: remote image URLs in images and encoded image data in base64Images. Either
     * array may be null or empty.
     */
    public class SavaImageParams implements Serializable {

        private String[] images;
        private String[] base64Images;

        public String[] getImages() {
            return images;
        }

        public void setImages(String[] images) {
            this.images = images;
        }

        public String[] getBase64Images() {
            return base64Images;
        }

        public void setBase64Images(String[] base64Images) {
            this.base64Images = base64Images;
        }
    }
}
