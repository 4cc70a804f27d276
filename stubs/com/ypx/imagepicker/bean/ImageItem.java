/*
 * Stand-in for the image picker library's ImageItem (not served here): one picked or captured
 * file, its path, Uri and MIME type.
 */
package com.ypx.imagepicker.bean;

import android.net.Uri;

import java.io.File;

public class ImageItem {
    private String path;
    private String mimeType;
    private Uri uri;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public Uri getUri() {
        if (uri == null && path != null) {
            return Uri.fromFile(new File(path));
        }
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
