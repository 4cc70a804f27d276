/*
 * Runs a full-screen capture screen that takes a photo on a tap or records a video while the
 * shutter is held, then shows the result and returns its path to the launching activity.
 * startCamera packs the options into extras, which getExtrasFromeBundle reads during onCreate.
 * Once permissions allow, startPreview adds a fresh SurfaceView; its surfaceCreated callback opens
 * the camera through CameraModel, and onCamreOpen then starts the preview on that holder. While
 * recording, the handler ticks once a second to advance the progress ring until maxDuration is
 * reached or the finger lifts. Cancel builds a new output path and restarts the preview, while OK
 * saves through CameraModel and finishes with the configured resultCode.
 */
package com.torlalia.commonlibrary.view.component.cameral;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlalia.commonlibrary.R;
import com.torlalia.commonlibrary.utils.BitmapUtil;
import com.torlalia.commonlibrary.utils.DialogListener;
import com.torlalia.commonlibrary.utils.FileUtil;
import com.torlalia.commonlibrary.utils.ImageUtil;
import com.torlalia.commonlibrary.utils.MyPermissUtils;
import com.torlalia.commonlibrary.utils.ScreenUtils;
import com.torlalia.commonlibrary.view.activity.BaseActivity;
import com.torlalia.commonlibrary.view.component.CircleProgressView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 类描述 : 拍照/录像，拍摄结果会直接回调
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, CameraModel.CamreCallBack, RateAdapter.OnClickItemListener {

    private static String TAG = "CameraActivity";

    /**
     * 拍摄相关
     */
    private SurfaceView surfaceView;
    private FrameLayout contentLayout;
    private SurfaceHolder holder;
    private FrameLayout.LayoutParams surfaceViewParams;
    //开启拍摄的最大时间，默认为15秒钟
    private int maxDuration = 15;
    //拍摄时长计时
    private int second = 0;
    private CircleProgressView takePictureBtn;
    /**
     * Format passed to CameraModel.saveImage; any non-empty "mineType" extra replaces the "jpg"
     * default.
     */
    private String mimeType = "jpg";
    /**
     * Only the exact value "mp4" replaces this default; any other extra, including an empty one,
     * leaves "mpeg".
     */
    private String videoType = "mpeg";

    /**
     * 拍摄结果预览
     */
    private boolean isPreRecode = false;
    private View previewView;
    private View cancelView;
    private View okView;
    private ImageView preImageView;
    private VideoView preVideoView;
    private static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;

    private CameraModel cameraModel;

    /**
     * 拍摄分辨率
     */
    private RecyclerView recyclerView;
    private View setBtn;
    private RateAdapter rateAdapter;

    /**
     * 水印内容
     */
    private String mWatermarkContent;
    private TextView watermarkView;
    private TextView instructionsView;
    //拍摄完成后返回的 resultCode
    private int resultCode = 1;

    /**
     * Reads the launch options; with no extras at all, every field keeps its default.
     */
    public void getExtrasFromeBundle() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // startCamera omits this key when its duration is 0 or negative, so such values fall
            // back to 15 seconds here.
            maxDuration = bundle.getInt("maxDuration", 15);
            mWatermarkContent = bundle.getString("WatermarkContent");
            // startCamera only puts "resultCode" when it is above 0; otherwise the default 1 stays.
            resultCode = bundle.getInt("resultCode", resultCode);
            String mimeType = bundle.getString("mineType");
            if (!TextUtils.isEmpty(mimeType)) {
                this.mimeType = mimeType;
            }
            String videoType = bundle.getString("videoType");
            // The comparison is case-sensitive, so only lowercase "mp4" switches the video type.
            if (!TextUtils.isEmpty(videoType) && videoType.equals("mp4")) {
                this.videoType = videoType;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before the content view is inflated so the layout is laid out without a status
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera);
        // Must run before the watermark branch below, which depends on mWatermarkContent.
        getExtrasFromeBundle();
        contentLayout = findViewById(R.id.camera_content_layout);
        takePictureBtn = findViewById(R.id.camera_take_picture_btn);
        previewView = findViewById(R.id.camera_take_picture_preview_layout);
        cancelView = findViewById(R.id.camera_take_picture_preview_cancel_btn);
        okView = findViewById(R.id.camera_take_picture_preview_OK_btn);
        recyclerView = findViewById(R.id.camera_ratelist);
        setBtn = findViewById(R.id.camera_setting_btn);
        instructionsView = findViewById(R.id.camera_operating_instructions_tv);
        watermarkView = findViewById(R.id.camera_watermarker_tv);
        watermarkView.setVisibility(View.GONE);
        preImageView = findViewById(R.id.camera_take_picture_preview_view);
        preVideoView = findViewById(R.id.camera_video_view);
        surfaceViewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The activity is passed twice; it also implements CamreCallBack, so it receives
        // onCamreOpen, onPreviewSuccess and ontakePicture.
        cameraModel = new CameraModel(this, this);
        rateAdapter = new RateAdapter(this, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(rateAdapter);
        // From M onward the surface is added here only if storage and camera are already granted;
        // otherwise onRequestPermissionsResult or onActivityResult adds it later. onResume also
        // calls startPreview, which replaces any surface added here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            initPermission();
        } else {
            startPreview();
        }

        // Base output path of the form disk/media/<current millis>; the timestamp gives each
        // capture its own path, and the cancel button builds a new one the same way.
        cameraModel.setFilePath(FileUtil.getDisk(CameraActivity.this) + File.separator + "media" + File.separator + System.currentTimeMillis());
        //根据模式进行初始化
        if (!TextUtils.isEmpty(mWatermarkContent)) {
            instructionsView.setVisibility(View.VISIBLE);
            instructionsView.setText("轻触拍照");
            watermarkView.setVisibility(View.VISIBLE);
            watermarkView.setText(mWatermarkContent);
            takePictureBtn.setIndexStr("拍照");
            takePictureBtn.setOnLongClickListener(null);
        } else {
            instructionsView.setVisibility(View.VISIBLE);
            // Recording starts only when a preview is running and no recording is active. The tick
            // counter resets and the first tick is scheduled one second later. Returning true
            // consumes the long press, so releasing the finger does not also fire the tap listener
            // and take a photo.
            takePictureBtn.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (cameraModel.isPreviewing() && !cameraModel.isRecode()) {
                        cameraModel.benginRecording(videoType);
                        second = 0;
                        handler.sendEmptyMessageDelayed(REUAEST, 1000);
                    }
                    return true;
                }
            });
        }
        //事件监听
        takePictureBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cameraModel.isPreviewing()) {
                    cameraModel.doTakePicture();
                }
            }
        });

        // Sees every touch before the click and long-click handlers. Returning false lets those
        // handlers still run. Lifting the finger during a recording stops it and shows the video
        // preview; the tick that is still pending then finds isRecode false and clears the
        // progress.
        takePictureBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isFinish = event.getAction() == MotionEvent.ACTION_UP;
                if (cameraModel.isRecode() && isFinish) {
                    cameraModel.stopRecording();
                    second = 0;
                    takePictureBtn.setProgress(0);
                    preView(null);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    instructionsView.setVisibility(View.GONE);
                }
                return false;
            }
        });

        // Discards the shown capture: a new output path keeps the next capture from reusing this
        // one, and both the camera preview and the SurfaceView are restarted.
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previewView.setVisibility(View.GONE);
                cameraModel.setFilePath(FileUtil.getDisk(CameraActivity.this) + File.separator + "media" + File.separator + System.currentTimeMillis());
                if (preVideoView.isPlaying()) {
                    preVideoView.stopPlayback();
                    preVideoView.setVisibility(View.GONE);
                }
                cameraModel.restartPreview();
                startPreview();
            }
        });

        // Accepts the capture. Saving happens first so the path read afterwards refers to the
        // written file.
        okView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存图片
                cameraModel.saveImage(getApplicationContext(), mimeType);
                String filePath = cameraModel.getFilePath();
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("filePath", filePath);
                // Picture or video is judged only from the path text: a path containing ".png" or
                // ".jpg" gives true, and a path containing neither gives false.
                boolean isImage = filePath.contains(".png") || filePath.contains(".jpg");
                bundle.putBoolean("isImage", isImage);
                // The flag is only echoed back from the launch extras; this activity does not copy
                // anything itself.
                bundle.putBoolean("isCopyInDCIM", getIntent().getExtras().getBoolean("isCopyInDCIM"));
                intent.putExtras(bundle);
                // Uses the resultCode from the extras (default 1) rather than RESULT_OK, so the
                // caller must compare against the value it passed in.
                setResult(resultCode, intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground builds a new surface, because surfaceDestroyed released
        // the camera; the new surface's surfaceCreated reopens it. Any confirmation preview that
        // was showing is hidden.
        startPreview();
        previewView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera may already have been released earlier by surfaceDestroyed.
        cameraModel.releaseCamera();
        finish();
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * 初始化权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void initPermission() {
        // Starts the preview only when both permissions are already held; otherwise a request is
        // made and the result is handled in onRequestPermissionsResult.
        if (requestMissingPermissions(new String[]{WRITE_EXTERNAL_STORAGE, CAMERA})) {
            startPreview();
        }
    }

    /**
     * Removes any previous SurfaceView and inserts a new one at index 0 so it sits beneath the
     * buttons and overlays in contentLayout. The camera is not opened here; opening waits for
     * surfaceCreated on the registered callback.
     */
    private void startPreview() {
        if (surfaceView != null) {
            contentLayout.removeView(surfaceView);
        }
        surfaceView = new SurfaceView(this);
        surfaceView.setLayoutParams(surfaceViewParams);
        contentLayout.addView(surfaceView, 0);
        holder = surfaceView.getHolder();
        holder.addCallback(this);
    }

    @Override
    public void onCamreOpen() {
        // Uses the holder from the most recent startPreview, which is the surface whose creation
        // triggered the open.
        cameraModel.startPreview(holder);
    }

    @Override
    public void onPreviewSuccess() {
        setBtn.setVisibility(View.GONE);
        // Each tap reloads the size list from cameraModel, so the list shows the sizes reported by
        // the currently opened camera.
        setBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.setVisibility(View.VISIBLE);
                rateAdapter.setData(cameraModel.getCameraSizes());
            }
        });
    }

    @Override
    public void onClick(Camera.Size size) {
        // The chosen size goes to the model, and the list is hidden again.
        cameraModel.setCameraSize(size);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void ontakePicture(Bitmap bitmap) {
        preView(bitmap);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated");
        // The camera opens only once a surface exists to draw into; onCamreOpen then binds the
        // preview to it.
        cameraModel.openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(TAG, "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed");
        cameraModel.releaseCamera();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 从应用设置页返回
        if (requestCode == 46) {
            List<String> deniedPermissions = new ArrayList<>();
            String[] cameraPermissions = new String[]{WRITE_EXTERNAL_STORAGE, CAMERA};
            for (int i = 0; i < cameraPermissions.length; i++) {
                if (ContextCompat.checkSelfPermission(this, cameraPermissions[i])
                        != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(cameraPermissions[i]);
                }
            }
            if (deniedPermissions.isEmpty()) {//非初次安装或权限申请通过
                startPreview();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // REUAEST (0) is both the permission request code used by requestMissingPermissions and the
        // handler's tick message code.
        if (REUAEST == requestCode) {
            // Checks the current permission state instead of grantResults. For example, if storage
            // and camera are both refused, the result is " 读写SD卡 摄像头", which trim and replace turn
            // into "读写SD卡,摄像头" in the dialog text.
            String failPermissionstr = getFailPermission(permissions);
            // An empty string means every requested permission is now held.
            if (!failPermissionstr.equals("")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    MyPermissUtils.showSettingDialog(this, "获取" + failPermissionstr.trim().replace(" ", ",") + "权限失败，请前往应用设置进行授权", 46, new DialogListener() {
                        @Override
                        public void positive() {
                        }

                        @Override
                        public void negative() {
                            // Declining the dialog closes the camera screen.
                            finish();
                        }
                    });
                }
            } else {
                startPreview();
            }
        }
    }

    /**
     * @param permissions 需要检查的权限
     * @return 返回获取失败的权限
     */
    private String getFailPermission(String[] permissions) {
        String failPermissionstr = "";
        int len = permissions.length;
        for (int i = 0; i < len; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                if (permissions[i].equals(WRITE_EXTERNAL_STORAGE)) {
                    failPermissionstr = failPermissionstr + " 读写SD卡";
                }
                if (permissions[i].equals(CAMERA)) {
                    failPermissionstr = failPermissionstr + " 摄像头";
                }
                if (permissions[i].equals(RECORD_AUDIO)) {
                    failPermissionstr = failPermissionstr + " 录音";
                }
            }
        }
        return failPermissionstr;
    }

    /**
     * Android6.0权限申请：申请尚未获得的权限
     *
     * @return 权限已全部获得时返回 true
     */
    private boolean requestMissingPermissions(String[] permissions) {
        // 6.0才用动态权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only permissions not yet held are requested; the answer arrives in
            // onRequestPermissionsResult under REUAEST.
            List<String> permissionList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                if (!hasPermission(permissions[i])) {
                    permissionList.add(permissions[i]);
                }
            }
            if (permissionList.size() > 0) {
                String[] permissionlists = new String[permissionList.size()];
                for (int i = 0; i < permissionList.size(); i++) {
                    permissionlists[i] = permissionList.get(i);
                }
                ActivityCompat.requestPermissions(this, permissionlists, REUAEST);
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * 判断是否有某项权限
     *
     * @param permission 权限名
     * @return 已授权时返回 true
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 初始化拍摄界面，调整屏幕比例，防止拉伸
     */
    private void initSurfaceView() {
        if (surfaceView == null) {
            return;
        }
        int w = ScreenUtils.getWidth(this);
        // Camera sizes are given in landscape, so height equals screen width times size width
        // divided by size height. For example, width 1080 with a 1280x720 size gives 1080*1280/720
        // = 1920. The product is truncated to int before the integer division.
        int h = (int) (w * ((float) cameraModel.getCurrentSize().width * 1.0f)) / cameraModel.getCurrentSize().height;
        Log.e("CameraModel", "initSurfaceView: w=" + w + ",h=" + h);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        layoutParams.width = w;
        layoutParams.height = h;
        layoutParams.gravity = Gravity.CENTER;
        surfaceView.setLayoutParams(layoutParams);
    }

    /**
     * A null bitmap means video mode: the recording at cameraModel's current path is played
     * instead of an image.
     */
    private void preView(Bitmap bitmap) {
        previewView.setVisibility(View.VISIBLE);
        preImageView.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
        preVideoView.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
        if (bitmap != null) {
            if (!TextUtils.isEmpty(mWatermarkContent)) {
                //生成水印
                Bitmap img = ImageUtil.scaleImg(bitmap, ScreenUtils.getWidth(this), ScreenUtils.getHeight(this));
                Bitmap viewBitmap = BitmapUtil.getViewBitmap(watermarkView);
                Bitmap newBitmap = BitmapUtil.modifyBitMap(img, viewBitmap, 80);
                cameraModel.resetBitMap(newBitmap);
                preImageView.setImageBitmap(newBitmap);
            } else {
                preImageView.setImageBitmap(bitmap);
            }
            isPreRecode = false;
        } else {
            isPreRecode = true;
            preVideoView.setVisibility(View.VISIBLE);
            preVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Once the video is prepared, the view is stretched to fill its parent and
                    // playback starts.
                    preVideoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                    mp.start();
                }
            });
            preVideoView.setVideoPath(cameraModel.getFilePath());
        }
    }

    public static final int REUAEST = 0;
    public static final int SUCCESS = 1;
    /**
     * Created during field initialisation on the main thread, so every tick runs on the UI thread
     * and can touch views.
     */
    private Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REUAEST:
                    second++;
                    // Percentage of the allowed time used: with maxDuration 15, the sixth tick
                    // gives 6/15*100 = 40.
                    takePictureBtn.setProgress((int) ((float) second / maxDuration * 100f));
                    if (cameraModel.isRecode()) {
                        // Reaching the limit stops the recording automatically. With the default
                        // 15, this happens on the 15th tick, about 15 seconds after the long
                        // press.
                        if (second == maxDuration) {
                            takePictureBtn.setProgress(0);
                            cameraModel.stopRecording();
                            preView(null);
                        } else {
                            // Keeps ticking once a second while recording continues.
                            handler.sendEmptyMessageDelayed(REUAEST, 1000);
                        }
                    } else {
                        // The recording was already stopped by lifting the finger, so this
                        // leftover tick only clears the counter and progress.
                        second = 0;
                        takePictureBtn.setProgress(0);
                    }
                    break;
            }
        }
    };

    /**
     * @param activity               启动控制器
     * @param maxDurationInSeconds：拍摄时长
     * @param watermarkContent:水印文字：只要值不为空，就添加水印并且拍摄照片
     * @param isCopyInDCIM:是否copy到相册
     * @param mimeType:类型：PNG JPEG
     * @param videoType:类型：MPEG MP4
     */
    public static void startCamera(Activity activity, int maxDurationInSeconds, String watermarkContent, boolean isCopyInDCIM, String mimeType, String videoType,int requestCode,int resultCode) {
        Intent intent = new Intent();
        intent.setClass(activity, CameraActivity.class);
        Bundle bundle = new Bundle();
        if (maxDurationInSeconds > 0) {
            bundle.putInt("maxDuration", maxDurationInSeconds);
        }
        if (!TextUtils.isEmpty(watermarkContent)) {
            bundle.putString("WatermarkContent", watermarkContent);
        }
        if (resultCode>0){
            bundle.putInt("resultCode",resultCode);
        }
        // An empty mimeType is still sent, but the activity ignores empty values and keeps "jpg".
        if (null != mimeType) {
            // The key "mineType" matches the one getExtrasFromeBundle reads.
            bundle.putString("mineType", mimeType);
        }
        if (!TextUtils.isEmpty(videoType)) {
            bundle.putString("videoType", videoType);
        }
        bundle.putBoolean("isCopyInDCIM", isCopyInDCIM);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent,requestCode);
    }
}
