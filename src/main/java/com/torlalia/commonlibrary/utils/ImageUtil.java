/*
 * Bitmap helpers for resizing, and for writing an image to the public DCIM folder where the media
 * library can find it.
 */
package com.torlalia.commonlibrary.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 图片缩放与保存到相册
 */
public class ImageUtil {

    public static Bitmap scaleImg(Bitmap bitmap, int width, int height) {
        // Stretches to exactly width by height with filtering and does not keep the aspect ratio.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 保存到 DCIM 并通知媒体库，返回保存路径；失败返回null
     */
    public static String saveBitmapToDCIM(Context context, Bitmap bitmap, String name, Bitmap.CompressFormat format) {
        // Any format other than PNG, such as WEBP, is named .jpg.
        String ext = format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg";
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The extension is added only when missing, so "photo" becomes photo.jpg. A file with the
        // same name is overwritten.
        File file = new File(dir, name.endsWith(ext) ? name : name + ext);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
        } catch (Exception e) {
            LogUtil.e("保存图片失败：" + e.getMessage());
            return null;
        }
        // Scanned only after a successful write, so the gallery sees the new file.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return file.getAbsolutePath();
    }
}
