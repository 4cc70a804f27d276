/*
 * Serves a web page's photo, gallery, video and QR-scan requests and returns the chosen media as
 * JSON. process parses the parameters into jsBean and dispatches on the action, doing the UI work
 * on the bridge handler or the UI thread. Results come back either through ImagePicker listeners
 * or through onActivityResult. The custom camera and the watermark preview both use the same
 * request and result codes, so onActivityResult handles them alike. handleImgs turns images into
 * base64 strings, paths or objects according to imgStrAndPath, and the callbacks send the reply
 * under getCallBack() and then clear jsBean. A gallery pick that needs watermarks moves through
 * markQueue, markedImages and pickedVideos, one preview at a time.
 */
package com.torlalia.commonlibrary.jsbridge.device;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.torlalia.commonlibrary.jsbridge.BaseJsBridge;
import com.torlalia.commonlibrary.jsbridge.BaseNativeJsFunc;
import com.torlalia.commonlibrary.jsbridge.JsConstants;
import com.torlalia.commonlibrary.utils.BitmapUtil;
import com.torlalia.commonlibrary.utils.FileUtil;
import com.torlalia.commonlibrary.utils.JsonUils;
import com.torlalia.commonlibrary.utils.MyPermissUtils;
import com.torlalia.commonlibrary.utils.TakePhotoPopWin;
import com.torlalia.commonlibrary.utils.WeChatPresenter;
import com.torlalia.commonlibrary.view.activity.WaterImagePreActivity;
import com.torlalia.commonlibrary.view.component.cameral.CameraActivity;
import com.ypx.imagepicker.ImagePicker;
import com.ypx.imagepicker.bean.ImageItem;
import com.ypx.imagepicker.bean.MimeType;
import com.ypx.imagepicker.bean.UriPathInfo;
import com.ypx.imagepicker.data.OnImagePickCompleteListener;
import com.ypx.imagepicker.utils.PBitmapUtils;
import com.ypx.imagepicker.utils.PPermissionUtils;
import com.ypx.imagepicker.utils.PSingleMediaScanner;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Title: 拍照，打开相册功能的实现类
 */

public class CameraJsFunc extends BaseNativeJsFunc implements BaseJsBridge.ActivityCallBack, BaseJsBridge.PermissionCallBack {

    private TakePhotoPopWin takePhotoPopWin;
    /**
     * These tokens are compared against the comma-separated entries of the page's menu parameter.
     */
    public static String PHOTO = "selectFile";//相片
    public static String VIDEO = "video";         //视频
    public static String camera = "camera";       //相机
    /**
     * Only the device.media action assigns this. device.selectPhotos leaves it as the last
     * device.media call set it.
     */
    private WaterMarker mWaterMarker;
    /**
     * handleImgs treats any value other than 2 or 3 as 1.
     */
    private int imgStrAndPath;                  //1-调用Compressor返回压缩后的 base64 字符串 2-返回本地路径 3-返回包含 img 和 filePath 的对象数组
    private CameraParamsBean jsBean;
    /**
     * 相册多选需要水印时：待预览的图片、预览后已加水印的图片、同时选中的视频（非 null 表示正在逐张预览）
     */
    private ArrayList<ImageItem> markQueue = new ArrayList<>();
    /**
     * Collects the images returned from each watermark preview until markQueue is empty.
     */
    private ArrayList<ImageItem> markedImages = new ArrayList<>();
    private List<String> pickedVideos;

    /**
     * REQUEST_CODE_CAMERA is only checked in onRequestPermissionsResult. The custom camera and the
     * watermark preview share REQUEST_CODE_CUSTOM_CAMERA and RESULT_CODE_CUSTOM_CAMERA.
     */
    private static final int REQUEST_CODE_CAMERA = 46;
    private static final int REQUEST_CODE_CUSTOM_CAMERA = 43;
    private static final int RESULT_CODE_CUSTOM_CAMERA = 44;
    /**
     * Sent as an empty message to the bridge handler for the QR-scan action.
     */
    private static final int TO_SCANNER_CODE = 19;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // This branch receives results from both CameraActivity and WaterImagePreActivity,
        // distinguished only by the isImage extra.
        if (requestCode == REQUEST_CODE_CUSTOM_CAMERA) {
            if (resultCode == RESULT_CODE_CUSTOM_CAMERA) {
                // When the result code matches, the intent must carry extras, because they are
                // read without a null check.
                Bundle bundle = data.getExtras();
                boolean isImage = bundle.getBoolean("isImage");
                String filePath = bundle.getString("filePath");
                boolean isCopyInDCIM = bundle.getBoolean("isCopyInDCIM", false);

                ArrayList<ImageItem> images = new ArrayList<>();
                ImageItem imageItem = new ImageItem();
                if (isCopyInDCIM) {
                    // The base name lies between the last slash and the last dot, e.g.
                    // "/a/b/IMG_1.jpg" gives "IMG_1".
                    String fileName = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf("."));
                    // Images are copied with the type from getPhotoType; videos are always copied
                    // as MPEG.
                    UriPathInfo uriPathInfo = PBitmapUtils.copyFileToDCIM(getJsBridge().getmActivity(), filePath, fileName, isImage ? getPhotoType() : MimeType.MPEG);
                    uriPathInfo.absolutePath = getRealFilePath(uriPathInfo.absolutePath);
                    imageItem.setPath(uriPathInfo.absolutePath);
                    // The original file is deleted once the DCIM copy exists, and the media scan
                    // lets the gallery list the copy.
                    FileUtil.delFile(filePath);
                    PSingleMediaScanner.refresh(getJsBridge().getmActivity(), uriPathInfo.absolutePath, null);
                } else {
                    imageItem.setPath(filePath);
                }
                images.add(imageItem);

                // A non-null pickedVideos means a gallery watermark sequence is running, so this
                // result joins it instead of being reported alone.
                if (isImage && pickedVideos != null) {
                    // 相册多选：下一张进入水印预览，全部预览后与视频一起回调
                    markedImages.addAll(images);
                    if (!markQueue.isEmpty()) {
                        // Returning here skips removeCallBack below, which keeps this object
                        // registered for the next preview's result.
                        WaterImagePreActivity.startActivity(getJsBridge().getmActivity(), markQueue.remove(0).getPath(), mWaterMarker.getText(), REQUEST_CODE_CUSTOM_CAMERA, RESULT_CODE_CUSTOM_CAMERA);
                        return;
                    }
                    // An empty video list is passed as null, so the reply then has no "video" key.
                    getJsBridge().callBackHtmlVaule(getCallBack(), getJsonObject(new JSONObject(), handleImgs(markedImages),
                            pickedVideos.isEmpty() ? null : JsonUils.listToJSonArray(pickedVideos)));
                    jsBean = null;
                } else if (isImage) {
                    doCallBack(images, true);
                } else {
                    doCallBack4Video(images);
                }
            }
            // Reached for every result with this request code, including a cancelled one whose
            // result code differs, so the callback is removed.
            getJsBridge().removeCallBack(this);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        /*权限未全部授予时，提示用户去设置界面打开*/
        if (requestCode == REQUEST_CODE_CAMERA) {
            // success ends up as the AND of all grant codes, so an empty grantResults array leaves
            // it true and shows no dialog.
            boolean success = true;
            for (int code : grantResults) {
                success = success && (code == PackageManager.PERMISSION_GRANTED);
            }
            if (!success) {
                MyPermissUtils.showSettingDialog(getJsBridge().getmActivity(), "使用该功能需要获取存储和相机权限", -1, null);
            }
        }

    }

    @Override
    public void process(final String param) {
        // jsBean is replaced on every call and read later by asynchronous paths (getPhotoType,
        // getCompressFormat, the mime type in takePhoto). The callbacks set it to null after
        // reporting, after which output falls back to JPEG.
        jsBean = JsonUils.parseStringToGson(param, CameraParamsBean.class);
        switch (getAction()) {
            case "device.media":           //使用照相机拍照 或者 从相册选取
                getJsBridge().getmHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (param == null || jsBean == null || jsBean.getMenu() == null) {
                            Toast.makeText(getJsBridge().getmActivity(), "参数不对", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // amount and imgStrAndPath default to 1; a non-numeric string makes
                        // Integer.parseInt throw NumberFormatException.
                        int amount = 1;
                        if (!TextUtils.isEmpty(jsBean.getAmount())) {
                            amount = Integer.parseInt(jsBean.getAmount());
                        }

                        mWaterMarker = jsBean.getWaterMarker();
                        if (!TextUtils.isEmpty(jsBean.getImgStrAndPath())) {
                            imgStrAndPath = Integer.parseInt(jsBean.getImgStrAndPath());
                        } else {
                            imgStrAndPath = 1;
                        }
                        // For example "camera" opens the camera directly, while
                        // "camera,selectFile" has two entries and shows the popup. A single
                        // unknown token does nothing.
                        String[] menus = jsBean.getMenu().split(",");
                        if (menus.length == 1) {
                            if (menus[0].equals(camera)) {
                                takePhoto(true, jsBean);
                            } else if (menus[0].equals(PHOTO)) {
                                // A gallery-only menu never offers videos, because hasVideo is
                                // false.
                                selectPhoto(amount, false, true);
                            } else if (menus[0].equals(VIDEO)) {
                                takeVideo(jsBean);
                            }
                        } else {
                            doSelectPhoto(amount, true, jsBean);
                        }
                    }
                });

                break;
            case "device.selectPhotos":     //选照片
                getJsBridge().getmActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With an empty param, amount stays 1 and imgStrAndPath keeps the value an
                        // earlier call set.
                        int amount = 1;
                        if (!TextUtils.isEmpty(param)) {
                            if (jsBean != null && !TextUtils.isEmpty(jsBean.getAmount())) {
                                amount = Integer.parseInt(jsBean.getAmount());
                            }
                            if (jsBean != null && !TextUtils.isEmpty(jsBean.getImgStrAndPath())) {
                                imgStrAndPath = Integer.parseInt(jsBean.getImgStrAndPath());
                            } else {
                                imgStrAndPath = 1;
                            }
                        }
                        CameraParamsBean imgJsBean;
                        if (jsBean == null) {
                            imgJsBean = new CameraParamsBean();
                        } else {
                            imgJsBean = jsBean;
                        }
                        // The menu is forced to camera plus gallery, overwriting any menu the page
                        // sent. isNewInterface false makes the reply a bare array instead of an
                        // object.
                        imgJsBean.setMenu(camera + "," + PHOTO);
                        doSelectPhoto(amount, false, imgJsBean);
                    }
                });
                break;
            case "device.scanQRCode":       //扫描条形码
                // The scan result is returned elsewhere through the shared static callback name,
                // not through getCallBack().
                JsConstants.callBackHtmlName = getCallBack();
                getJsBridge().getmHandler().sendEmptyMessage(TO_SCANNER_CODE);
                break;
        }

    }

    /**
     * Registers for permission results while the popup is open; choosing -1 (dismiss) unregisters
     * again.
     */
    public void doSelectPhoto(final int amount, final boolean isNewInterface, final CameraParamsBean cameraParamsBean) {
        getJsBridge().setPermissionCallBack(this);
        // The popup is built on each call, so its menu, amount, isNewInterface and paramsBean are
        // this call's.
        takePhotoPopWin = new TakePhotoPopWin(getJsBridge().getmActivity(), cameraParamsBean.getMenu(), new TakePhotoPopWin.CallBack() {
            @Override
            public void callBack(int type) {
                switch (type) {
                    case -1:
                        getJsBridge().removePermissionCallBack(CameraJsFunc.this);
                        break;
                    case 0:// 跳到相机
                        takePhoto(isNewInterface, cameraParamsBean);
                        break;
                    case 1:// 跳到相册
                        // Videos are offered in the gallery only when the menu string contains
                        // "video".
                        selectPhoto(amount, cameraParamsBean.getMenu().contains(VIDEO), isNewInterface);
                        break;
                    case 2: // 拍摄视频
                        takeVideo(cameraParamsBean);
                        break;
                }
            }
        });
        takePhotoPopWin.showAtLocation(getJsBridge().getmActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);


    }

    /**
     * 使用照相机拍照
     */
    public void takePhoto(final boolean isNewInterface, final CameraParamsBean paramsBean) {
        if (paramsBean != null && paramsBean.isCustomCamera()) {
            getJsBridge().setActivityCallBack(this);
            String waterMarker = null;
            if (paramsBean.getWaterMarker() != null) {
                // The watermark is the page's text, a newline, and the current time formatted as
                // yyyy-MM-dd HH:mm:ss.
                waterMarker = paramsBean.getWaterMarker().getText() + "\n" + getDateStr(new Date(), "yyyy-MM-dd HH:mm:ss");
            }
            // The saved format is read from the jsBean field instead of paramsBean, and defaults
            // to "jpg" when either is missing.
            CameraActivity.startCamera(getJsBridge().getmActivity(), paramsBean.getMaxDuration(), waterMarker, paramsBean.isSaveInDCIM(),
                    jsBean != null && jsBean.getMimeType() != null ? jsBean.getMimeType() : "jpg", null, REQUEST_CODE_CUSTOM_CAMERA, RESULT_CODE_CUSTOM_CAMERA);
        } else {
            ImagePicker.takePhoto(getJsBridge().getmActivity(), null, paramsBean.isSaveInDCIM(), new OnImagePickCompleteListener() {
                @Override
                public void onImagePickComplete(ArrayList<ImageItem> items) {
                    if (items != null && items.size() > 0) {
                        //修正返回的文件路径
                        for (int i = 0; i < items.size(); i++) {
                            ImageItem imageItem = items.get(i);
                            if (imageItem != null) {
                                imageItem.setPath(getRealFilePath(imageItem.getPath()));
                            }
                        }
                        // Camera photos get a preview only for supportType 0 or 1, and only the
                        // first item's path is previewed.
                        if (isNewInterface && mWaterMarker != null &&
                                (mWaterMarker.getSupportType() == 0 || mWaterMarker.getSupportType() == 1)) { //需要水印时先进入水印预览
                            // The preview result arrives in onActivityResult; with pickedVideos
                            // null it is reported by doCallBack there.
                            getJsBridge().setActivityCallBack(CameraJsFunc.this);
                            WaterImagePreActivity.startActivity(getJsBridge().getmActivity(), items.get(0).getPath(), mWaterMarker.getText(), REQUEST_CODE_CUSTOM_CAMERA, RESULT_CODE_CUSTOM_CAMERA);
                        } else {
                            doCallBack(items, isNewInterface);
                        }
                    }
                }
            });

        }
    }

    /**
     * 从相册选取图片 or 视频
     */
    public void selectPhoto(int amount, boolean hasVideo, final boolean isNewInterface) {
        // Without storage permission no picker opens and the page is told so.
        if (PPermissionUtils.hasStoragePermissions(getJsBridge().getmActivity())) {
            // Images are always allowed and videos only when hasVideo is set; GIFs are filtered
            // out either way.
            Set<MimeType> mimeTypes = MimeType.ofImage();
            if (hasVideo) {
                mimeTypes.addAll(MimeType.ofVideo());
            }
            // amount caps how many items can be chosen.
            ImagePicker.withMulti(new WeChatPresenter())
                    .setMaxCount(amount)
                    .mimeTypes(mimeTypes)
                    .filterMimeTypes(MimeType.GIF)
                    .pick(getJsBridge().getmActivity(), new OnImagePickCompleteListener() {
                        @Override
                        public void onImagePickComplete(ArrayList<ImageItem> items) {
                            if (items != null && items.size() > 0) {
                                if (isNewInterface) {
                                    try {
                                        List<String> videos = new ArrayList<>();
                                        ArrayList<ImageItem> images = new ArrayList<>();
                                        for (ImageItem item : items) {
                                            // Items that are neither image nor video are dropped.
                                            if (MimeType.isImage(item.getMimeType())) {
                                                //需要水印时先进入水印预览
                                                if (isNewInterface && mWaterMarker != null
                                                        && (mWaterMarker.getSupportType() == 0 || mWaterMarker.getSupportType() == 2)) {
                                                    // Each such image is previewed in turn; the
                                                    // results return through onActivityResult.
                                                    markQueue.add(item);
                                                } else {
                                                    images.add(item);
                                                }
                                            } else if (MimeType.isVideo(item.getMimeType())) {
                                                videos.add(item.getPath());
                                            }
                                        }
                                        if (!markQueue.isEmpty()) {
                                            // The videos are kept until the last preview returns,
                                            // and the first preview starts here. The rest are
                                            // driven from onActivityResult.
                                            pickedVideos = videos;
                                            getJsBridge().setActivityCallBack(CameraJsFunc.this);
                                            WaterImagePreActivity.startActivity(getJsBridge().getmActivity(), markQueue.remove(0).getPath(), mWaterMarker.getText(), REQUEST_CODE_CUSTOM_CAMERA, RESULT_CODE_CUSTOM_CAMERA);
                                            return;
                                        }

                                        // Each key is added only when its list is non-empty, so a
                                        // reply can hold image, video, both or neither.
                                        JSONObject json = new JSONObject();
                                        if (images.size() > 0) {
                                            JSONArray imageArray = handleImgs(images);
                                            json.put("image", imageArray);
                                        }

                                        if (videos.size() > 0) {
                                            JSONArray videoArray = JsonUils.listToJSonArray(videos);
                                            json.put("video", videoArray);
                                        }

                                        getJsBridge().callBackHtmlVaule(getCallBack(), json);
                                        jsBean = null;
                                    } catch (Exception e) {
                                        getJsBridge().callBackHtmlVaule(getCallBack(), getFailMsg("图片处理失败"));
                                        jsBean = null;
                                    }
                                } else {
                                    // The old interface sends the handleImgs array directly,
                                    // without an image or video wrapper.
                                    doCallBack(items, isNewInterface);
                                }
                            }
                        }
                    });
        } else {
            // Reached when storage permission is missing; no picker opens.
            getJsBridge().callBackHtmlVaule(getCallBack(), getFailPermission("存储"));
        }
    }

    /**
     * Video recording never has a watermark. Its mime and video types come from paramsBean, and
     * the result returns through onActivityResult.
     */
    public void takeVideo(CameraParamsBean paramsBean) {
        getJsBridge().setActivityCallBack(this);
        CameraActivity.startCamera(getJsBridge().getmActivity(), paramsBean.getMaxDuration(), null, paramsBean.isSaveInDCIM(), paramsBean.getMimeType(), paramsBean.getVideoType(), REQUEST_CODE_CUSTOM_CAMERA, RESULT_CODE_CUSTOM_CAMERA);
    }

    /**
     * 封装选中的图片数据
     */
    private JSONArray handleImgs(ArrayList<ImageItem> images) {
        // An IOException from compression is printed and null is returned; getJsonObject then
        // omits "image", and the old interface sends null.
        JSONArray jsonArray = null;
        try {
            switch (imgStrAndPath) {
                case 2:
                    List<String> filePaths = new ArrayList<>();
                    for (int i = 0; i < images.size(); i++) {
                        filePaths.add(images.get(i).getPath());
                    }
                    jsonArray = JsonUils.listToJSonArray(filePaths);
                    break;
                case 3:
                    // Mode 3 pairs each compressed base64 string with its file path in an ImgInfo.
                    List<ImgInfo> imgs = new ArrayList<>();
                    for (int i = 0; i < images.size(); i++) {
                        ImgInfo imgInfo = new ImgInfo();
                        imgInfo.setImg(getBase64Str(images.get(i)));
                        imgInfo.setFilePath(images.get(i).getPath());
                        imgs.add(imgInfo);
                    }
                    jsonArray = JsonUils.listToJSonArray(imgs);
                    imgs.clear();
                    break;
                case 1:
                default:
                    List<String> imgsStr = new ArrayList<>();
                    for (int i = 0; i < images.size(); i++) {
                        imgsStr.add(getBase64Str(images.get(i)));
                    }
                    jsonArray = JsonUils.listToJSonArray(imgsStr);
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return jsonArray;
    }

    /**
     * The new interface wraps the array as {"image": [...]}. The old one sends the array itself.
     */
    private void doCallBack(ArrayList<ImageItem> items, boolean isNewInterface) {
        JSONArray imgsStr = handleImgs(items);
        if (isNewInterface) {
            getJsBridge().callBackHtmlVaule(getCallBack(), getJsonObject(new JSONObject(), imgsStr, null));
        } else {
            getJsBridge().callBackHtmlVaule(getCallBack(), imgsStr);
        }
        jsBean = null;
    }

    /**
     * Video results are reported as paths under the "video" key, with no compression.
     */
    private void doCallBack4Video(ArrayList<ImageItem> items) {
        List<String> filePaths = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            filePaths.add(items.get(i).getPath());
        }
        JSONArray jsonArray = JsonUils.listToJSonArray(filePaths);
        getJsBridge().callBackHtmlVaule(getCallBack(), getJsonObject(new JSONObject(), null, jsonArray));
        jsBean = null;
    }


    private String getBase64Str(ImageItem item) throws IOException {
        //压缩图片
        Bitmap bitmap = new Compressor(getJsBridge().getContext()).compressToBitmap(new File(item.getPath()));
        Bitmap.CompressFormat compressFormat = getCompressFormat();
        // The data-URI prefix follows the same format decision as the encoding; for example,
        // mimeType "png" gives "data:image/png;base64,…" and anything else gives the jpeg prefix.
        return (compressFormat.equals(Bitmap.CompressFormat.JPEG) ? "data:image/jpeg;base64," : "data:image/png;base64,") + BitmapUtil.bitmapToBase64(bitmap, compressFormat);
    }

    /**
     * Element type of the mode-3 array: the base64 image and the path it came from.
     */
    private class ImgInfo implements Serializable {
        private String img;
        private String filePath;

        public void setImg(String img) {
            this.img = img;
        }

        public String getImg() {
            return img;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }

    /**
     * Mutates and returns the object it is given, adding only the arrays that are non-null.
     */
    private JSONObject getJsonObject(JSONObject jsonObject, JSONArray imageArray, JSONArray videoArray) {
        if (imageArray != null) {
            jsonObject.put("image", imageArray);
        }
        if (videoArray != null) {
            jsonObject.put("video", videoArray);
        }

        return jsonObject;
    }

    /**
     * This method converts the Date into specified String pattern
     *
     * @param source  This is date object to convert date into String
     * @param pattern format for date conversion
     * @return String returns date in string format of above specified pattern
     */
    public static String getDateStr(Date source, String pattern) {
        // SimpleDateFormat here uses the device's default locale and time zone.
        return new SimpleDateFormat(pattern).format(source);
    }

    /**
     * 水印
     */
    private class WaterMarker implements Serializable {
        /**
         * 0 enables preview for camera and gallery, 1 for the camera only, 2 for the gallery only,
         * and any other value disables it.
         */
        private int supportType; //水印显示支持的类型
        /**
         * Defaults to an empty string, so getText returns null only if the parsed JSON sets it
         * explicitly.
         */
        private String text = "";  //水印文字内容
        private int fontSize;  //文字大小
        private String color;  //文字颜色（16进制）
        private int gravity;   //显示位置

        public int getSupportType() {
            return supportType;
        }

        public void setSupportType(int supportType) {
            this.supportType = supportType;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getFontSize() {
            return fontSize;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public int getGravity() {
            return gravity;
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }
    }

    /**
     * Filled from the page's JSON by JsonUils. The numeric fields amount and imgStrAndPath arrive
     * as strings and are parsed in process.
     */
    public class CameraParamsBean implements Serializable {

        private String menu;
        private String amount;  //图片数
        private String imgStrAndPath; //1-调用Compressor返回压缩后的 base64 字符串 2-返回本地路径 3-返回包含 img 和 filePath 的对象数组
        private WaterMarker waterMarker; //水印数据
        private int maxDuration; //录制视频的最大时长
        private String cameraDevFacing; //摄像头朝向
        private boolean isCustomCamera; //是否使用自定义相机进行拍照/录视频
        private boolean isSaveInDCIM; //是否保存在用户 DCIM / 目录下
        /**
         * Only the exact value "png" switches output to PNG; see getPhotoType and
         * getCompressFormat.
         */
        private String mimeType = "jpg"; //设置保存类型 默认jpg
        private String videoType = "mpeg"; //录制视频的保存类型 默认mpeg

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }

        public String getVideoType() {
            return videoType;
        }

        public void setVideoType(String videoType) {
            this.videoType = videoType;
        }

        public boolean isCustomCamera() {
            return isCustomCamera;
        }

        public void setCustomCamera(boolean customCamera) {
            isCustomCamera = customCamera;
        }

        public boolean isSaveInDCIM() {
            return isSaveInDCIM;
        }

        public void setSaveInDCIM(boolean saveInDCIM) {
            isSaveInDCIM = saveInDCIM;
        }

        public WaterMarker getWaterMarker() {
            return waterMarker;
        }

        public void setWaterMarker(WaterMarker waterMarker) {
            this.waterMarker = waterMarker;
        }

        public int getMaxDuration() {
            return maxDuration;
        }

        public void setMaxDuration(int maxDuration) {
            this.maxDuration = maxDuration;
        }


        public String getMenu() {
            return menu;
        }

        public void setMenu(String menu) {
            this.menu = menu;
        }

        public String getImgStrAndPath() {
            return imgStrAndPath;
        }

        public void setImgStrAndPath(String imgStrAndPath) {
            this.imgStrAndPath = imgStrAndPath;
        }

        public String getAmount() {
            return amount;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getCameraDevFacing() {
            return cameraDevFacing;
        }

        public void setCameraDevFacing(String cameraDevFacing) {
            this.cameraDevFacing = cameraDevFacing;
        }
    }

    /**
     * 获取实际存在的文件路径：路径在 DCIM 下但文件不存在时，改为 Pictures 目录下的路径
     */
    private String getRealFilePath(String path) {
        // Null or empty input yields "", not null.
        if (TextUtils.isEmpty(path)) return "";
        String realPath = path;
        if (path.contains(Environment.DIRECTORY_DCIM)) {
            File file = new File(path);
            if (!file.exists()) {
                // String.replace swaps every occurrence, e.g. ".../DCIM/Camera/a.jpg" becomes
                // ".../Pictures/Camera/a.jpg" when the DCIM file is absent.
                realPath = path.replace(Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES);
            }
        }
        return realPath;
    }


    private MimeType getPhotoType() {
        // Reads the jsBean field, which the callbacks set to null, so a result handled after a
        // reply has been sent is copied as JPEG.
        if (jsBean == null || jsBean.getMimeType() == null || !jsBean.getMimeType().equals("png")) {
            return MimeType.JPEG;
        } else {
            return MimeType.PNG;
        }
    }

    private Bitmap.CompressFormat getCompressFormat() {
        // Must agree with getPhotoType so that the encoded format and the data-URI prefix in
        // getBase64Str match the saved file type.
        if (jsBean == null || jsBean.getMimeType() == null || !jsBean.getMimeType().equals("png")) {
            return Bitmap.CompressFormat.JPEG;
        } else {
            return Bitmap.CompressFormat.PNG;
        }
    }
}
