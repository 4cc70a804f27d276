/*
 * Wraps the legacy Camera API for one screen. openCamera opens camera 0 and reapplies any chosen
 * preview size, and startPreview binds it to a surface. doTakePicture decodes the shot into a held
 * bitmap that saveImage writes out. Recording unlocks the camera for a MediaRecorder, and
 * stopRecording locks it again. filePath is a base path without extension, and both saveImage and
 * benginRecording append one, so setFilePath must be called again before each new capture.
 */
package com.torlalia.commonlibrary.view.component.cameral;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import com.torlalia.commonlibrary.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 相机：打开、预览、拍照、录像、保存照片
 */
public class CameraModel {
    private final CameraActivity activity;
    private final CamreCallBack callBack;
    /**
     * Null until openCamera succeeds and again after releaseCamera; most methods return early
     * while it is null.
     */
    private Camera camera;
    private MediaRecorder mediaRecorder;
    private boolean isPreviewing;
    /**
     * True only between a successful recorder start and stopRecording.
     */
    private boolean isRecode;
    private String filePath;
    /**
     * The last captured picture. restartPreview clears it, and resetBitMap can replace it before
     * saving.
     */
    private Bitmap bitmap;
    /**
     * Preview size chosen by the user, kept so that a reopened camera gets it again.
     */
    private Camera.Size currentSize;

    public interface CamreCallBack {
        void onCamreOpen();

        void onPreviewSuccess();

        void ontakePicture(Bitmap bitmap);
    }

    public CameraModel(CameraActivity activity, CamreCallBack callBack) {
        this.activity = activity;
        this.callBack = callBack;
    }

    public void openCamera() {
        // A second call keeps the open camera and does not fire onCamreOpen again.
        if (camera != null) {
            return;
        }
        try {
            // Throws when the camera is busy or not allowed; the failure is only logged and no
            // callback fires.
            camera = Camera.open(0);
        } catch (RuntimeException e) {
            LogUtil.e("打开相机失败：" + e.getMessage());
            return;
        }
        if (currentSize != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(currentSize.width, currentSize.height);
            camera.setParameters(parameters);
        }
        callBack.onCamreOpen();
    }

    public void startPreview(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
        } catch (Exception e) {
            LogUtil.e("相机预览失败：" + e.getMessage());
            return;
        }
        // Preview starts, and success is reported, only if attaching the surface did not throw.
        camera.startPreview();
        isPreviewing = true;
        callBack.onPreviewSuccess();
    }

    public void restartPreview() {
        // Dropping the picture means saveImage does nothing until a new shot is taken.
        bitmap = null;
        if (camera != null) {
            // The preview stops after takePicture, so it has to be started again after each shot.
            camera.startPreview();
            isPreviewing = true;
        }
    }

    public void releaseCamera() {
        // Recording stops first because the recorder still holds the unlocked camera.
        if (isRecode) {
            stopRecording();
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        isPreviewing = false;
    }

    public boolean isPreviewing() {
        return isPreviewing;
    }

    public boolean isRecode() {
        return isRecode;
    }

    /**
     * 录像，videoType 为 mpeg 或 mp4
     */
    public void benginRecording(String videoType) {
        if (camera == null) {
            return;
        }
        // e.g. base "/x/VID" becomes "/x/VID.mpeg" only for "mpeg", and "/x/VID.mp4" for anything
        // else; the output format below is MPEG-4 either way.
        filePath = filePath + ("mpeg".equals(videoType) ? ".mpeg" : ".mp4");
        new File(filePath).getParentFile().mkdirs();
        // The camera must be unlocked before MediaRecorder.setCamera can use it.
        camera.unlock();
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);
        // MediaRecorder needs this order: sources, then output format, then encoders, then output
        // file; other orders throw IllegalStateException.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setOutputFile(filePath);
        try {
            mediaRecorder.prepare();
            mediaRecorder.start();
            isRecode = true;
        } catch (Exception e) {
            LogUtil.e("录像失败：" + e.getMessage());
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    public void stopRecording() {
        if (mediaRecorder != null) {
            try {
                // stop throws when no valid data was received, e.g. right after start; the error
                // is logged and cleanup continues.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                LogUtil.e("停止录像失败：" + e.getMessage());
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
        isRecode = false;
        if (camera != null) {
            // Returns the camera to this process after the recorder used it.
            camera.lock();
        }
    }

    public void doTakePicture() {
        if (camera == null) {
            return;
        }
        // Null shutter and raw callbacks; only the JPEG buffer is used.
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The preview has stopped after the shot, so this stays false until
                // restartPreview.
                isPreviewing = false;
                // A null or undecodable buffer gives a null bitmap, which is still passed to the
                // callback.
                bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                callBack.ontakePicture(bitmap);
            }
        });
    }

    /**
     * 不带扩展名的保存路径
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * 保存照片，mimeType 为 png 时存 png，否则存 jpg
     */
    public void saveImage(Context context, String mimeType) {
        if (bitmap == null) {
            return;
        }
        // Only exactly "png" chooses PNG; values such as "PNG" or "image/png" save JPEG.
        boolean isPng = "png".equals(mimeType);
        filePath = filePath + (isPng ? ".png" : ".jpg");
        new File(filePath).getParentFile().mkdirs();
        // Write failures are only logged, and callers get no error signal.
        try (OutputStream out = new FileOutputStream(filePath)) {
            bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            LogUtil.e("保存照片失败：" + e.getMessage());
        }
    }

    /**
     * 替换要保存的照片（如加了水印的）
     */
    public void resetBitMap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public List<Camera.Size> getCameraSizes() {
        // Null before the camera is open.
        return camera == null ? null : camera.getParameters().getSupportedPreviewSizes();
    }

    public void setCameraSize(Camera.Size size) {
        currentSize = size;
        if (camera != null) {
            // The preview is stopped around the change, because the preview size should not be
            // changed while the preview runs.
            camera.stopPreview();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setPreviewSize(size.width, size.height);
            camera.setParameters(parameters);
            camera.startPreview();
        }
    }

    public Camera.Size getCurrentSize() {
        if (camera != null) {
            // Reads the live setting while the camera is open, otherwise the last chosen size,
            // which is null if none was chosen.
            return camera.getParameters().getPreviewSize();
        }
        return currentSize;
    }
}
