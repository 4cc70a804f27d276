/*
 * Stand-in for the image picker library's media scanner helper (not served here): asks the
 * system media scanner to index one file.
 */
package com.ypx.imagepicker.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

public class PSingleMediaScanner {

    public static void refresh(Context context, String path, MediaScannerConnection.OnScanCompletedListener listener) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, listener);
    }
}
