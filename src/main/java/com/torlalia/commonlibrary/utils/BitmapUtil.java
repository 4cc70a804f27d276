/*
 * Static bitmap helpers with no shared state: Base64 encoding and decoding, rendering a view
 * offscreen, and stamping one bitmap onto a copy of another.
 */
package com.torlalia.commonlibrary.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 图片工具：base64 互转、控件截图、水印合成
 */
public class BitmapUtil {

    public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            bitmap.compress(format, 100, out);
            // Quality 100 has no effect on lossless PNG. NO_WRAP keeps the output on one line.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }

    /**
     * base64（可带 data: 前缀）转图片，不是图片时返回null
     */
    public static Bitmap base64ToBitmap(String base64) {
        if (base64 == null) {
            return null;
        }
        int comma = base64.indexOf(",");
        // Only a data URL prefix is cut, keeping what follows the first comma; plain Base64 passes
        // through unchanged.
        if (base64.startsWith("data:") && comma > 0) {
            base64 = base64.substring(comma + 1);
        }
        try {
            // Malformed Base64 throws IllegalArgumentException here. Valid Base64 that is not an
            // image makes decodeByteArray return null instead.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * 控件截图
     */
    public static Bitmap getViewBitmap(View view) {
        // UNSPECIFIED lets the view take whatever size it wants; layout must follow measure before
        // draw.
        int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(width, width);
        // Clamped to 1 because createBitmap rejects a zero width or height.
        int w = Math.max(view.getMeasuredWidth(), 1);
        int h = Math.max(view.getMeasuredHeight(), 1);
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * 把 overlay 画在 photo 的左下角，margin 为边距
     */
    public static Bitmap modifyBitMap(Bitmap photo, Bitmap overlay, int margin) {
        // Copied as mutable because a Canvas needs a mutable bitmap; photo itself is left
        // unchanged.
        Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        // Top edge = height − overlay height − margin. A 1000px photo, a 200px overlay and a 20px
        // margin place the overlay at y 780, ending 20px above the bottom.
        canvas.drawBitmap(overlay, margin, result.getHeight() - overlay.getHeight() - margin, null);
        return result;
    }
}
