/*
 * Serves the web view's file chooser. openFile turns the accepted MIME types into a menu, and
 * doSelectPhoto shows that menu in a popup. The chosen entry takes a photo, records a video or
 * opens the system content picker. Results reach CallBack, as success with the picked Uris or as
 * fail with an empty message. The system picker uses request code 45 and reaches onActivityResult
 * only while this object is registered as the bridge's activity callback.
 */
package com.torlalia.commonlibrary.jsbridge.device;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;

import androidx.fragment.app.FragmentActivity;

import com.torlalia.commonlibrary.jsbridge.BaseJsBridge;
import com.torlalia.commonlibrary.utils.TakePhotoPopWin;
import com.tencent.smtt.sdk.WebView;
import com.ypx.imagepicker.ImagePicker;
import com.ypx.imagepicker.bean.ImageItem;
import com.ypx.imagepicker.data.OnImagePickCompleteListener;
import com.ypx.imagepicker.utils.PPermissionUtils;

import java.util.ArrayList;

public class MediaWebViewJsFun implements BaseJsBridge.ActivityCallBack {

    private FragmentActivity activity;
    private CallBack callBack;
    private BaseJsBridge jsBridge;
    private TakePhotoPopWin takePhotoPopWin;
    public WebView webView;

    public MediaWebViewJsFun(FragmentActivity activity, CallBack callBack, BaseJsBridge baseJsBridge) {
        this.activity = activity;
        this.callBack = callBack;
        jsBridge = baseJsBridge;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 45 matches the startActivityForResult calls in selectPhoto, and a pick that returns no
        // data reports fail. The registration is dropped afterwards, so later results are not
        // routed here.
        if (requestCode == 45) {
            if (intent != null && intent.getData() != null) {
                Uri uri = intent.getData();
                Uri[] uris = new Uri[]{uri};
                if (callBack != null) {
                    callBack.success(uris);
                }
            } else {
                if (callBack != null) {
                    callBack.fail("");
                }
            }
            jsBridge.removeCallBack(this);
        }
    }

    /**
     * 上传回调
     */
    public interface CallBack {
        void success(Uri[] uris);

        void fail(String msg);
    }


    public void openFile(String acceptTypes) {
        String menulist = CameraJsFunc.PHOTO;
        if (acceptTypes.contains("image")) {
            menulist = menulist+","+ CameraJsFunc.camera;
        }else if (acceptTypes.contains("video")){
            menulist = menulist+","+ CameraJsFunc.VIDEO;
        }
        // One item is requested, with 15 * 1000 passed through as the video duration limit.
        doSelectPhoto(1, menulist, 15 * 1000);
    }

    public void doSelectPhoto(final int amount, final String menulist, final int maxDuration) {
        // The popup is built on each call, so it shows this call's menulist, amount and maxDuration.
        takePhotoPopWin = new TakePhotoPopWin(activity, menulist, new TakePhotoPopWin.CallBack() {
            @Override
            public void callBack(int which) {
                // -1 reports fail, and 0, 1 and 2 start the photo, file picker and video paths.
                // Any other value sends nothing.
                switch (which) {
                    case -1:
                        if (callBack != null) {
                            callBack.fail("");
                        }
                        break;
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        selectPhoto(amount, menulist.contains(CameraJsFunc.camera));
                        break;
                    case 2:
                        takeVideo(maxDuration);
                        break;
                }
            }
        }, "文件选择");
        takePhotoPopWin.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    public void takePhoto() {
        ImagePicker.takePhoto(activity, null, false, new OnImagePickCompleteListener() {
            @Override
            public void onImagePickComplete(ArrayList<ImageItem> items) {
                callBack(items);
            }
        });
    }

    public void selectPhoto(int amount, boolean isImage) {
        //Permission 过滤
        if (PPermissionUtils.hasStoragePermissions(activity)) {
            // This object is registered before launching, so the chooser result reaches
            // onActivityResult.
            jsBridge.setActivityCallBack(this);
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (isImage) {
                intent.setType("image/*");
                activity.startActivityForResult(Intent.createChooser(intent, "image Browser"), 45);
            } else {
                intent.setType("*/*");
                activity.startActivityForResult(Intent.createChooser(intent, "File Browser"), 45);
            }
        } else if (callBack != null) {
            // Without storage permission the waiting file chooser is still answered.
            callBack.fail("");
        }

    }

    public void takeVideo(int maxDuration) {
        ImagePicker.takeVideo(activity, null, maxDuration, true, new OnImagePickCompleteListener() {
            @Override
            public void onImagePickComplete(ArrayList<ImageItem> items) {
                callBack(items);
            }
        });
    }

    private void callBack(ArrayList<ImageItem> items) {
        // A null or empty list sends neither success nor fail, so the caller is left waiting.
        if (items != null && items.size() > 0) {
            Uri[] uris = new Uri[items.size()];
            for (int i = 0, count = items.size(); i < count; i++) {
                uris[i] = items.get(i).getUri();
            }
            if (callBack != null) {
                callBack.success(uris);
            }
        }
    }

}
