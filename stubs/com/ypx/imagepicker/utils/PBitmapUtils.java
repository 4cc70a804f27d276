/*
 * Stand-in for the image picker library's file helper (not served here): copies a file into the
 * public DCIM folder under the given name with the type's extension.
 */
package com.ypx.imagepicker.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.ypx.imagepicker.bean.MimeType;
import com.ypx.imagepicker.bean.UriPathInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class PBitmapUtils {

    /**
     * Returns null when the copy fails.
     */
    public static UriPathInfo copyFileToDCIM(Context context, String path, String name, MimeType mimeType) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        String suffix = "." + mimeType.getSuffix();
        File target = new File(dir, name.endsWith(suffix) ? name : name + suffix);
        try {
            Files.copy(Paths.get(path), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            return null;
        }
        PSingleMediaScanner.refresh(context, target.getAbsolutePath(), null);
        return new UriPathInfo(Uri.fromFile(target), target.getAbsolutePath());
    }
}
