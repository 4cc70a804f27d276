/*
 * Stand-in for the image picker library's MimeType (not served here): the media types the
 * project's code names, with their MIME strings and extensions.
 */
package com.ypx.imagepicker.bean;

import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    JPEG("image/jpeg", "jpg"),
    PNG("image/png", "png"),
    GIF("image/gif", "gif"),
    MPEG("video/mpeg", "mpeg"),
    MP4("video/mp4", "mp4");

    private final String mimeTypeName;
    private final String suffix;

    MimeType(String mimeTypeName, String suffix) {
        this.mimeTypeName = mimeTypeName;
        this.suffix = suffix;
    }

    public String getMimeTypeName() {
        return mimeTypeName;
    }

    public String getSuffix() {
        return suffix;
    }

    public static Set<MimeType> ofImage() {
        return EnumSet.of(JPEG, PNG, GIF);
    }

    public static Set<MimeType> ofVideo() {
        return EnumSet.of(MPEG, MP4);
    }

    public static boolean isImage(String mimeType) {
        return mimeType != null && mimeType.startsWith("image");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video");
    }
}
