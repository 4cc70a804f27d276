/*
 * Fixed tables built once at class load and shared by all callers. FileUtil.getMimeTypeFromFile
 * checks the MIME table before the system map, so these entries take precedence.
 */
package com.torlalia.commonlibrary.utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扩展名（带点，小写）与文件类型的对照，以及X5能打开的文件类型
 */
public class MyMimeMap {
    /**
     * Keys carry a leading dot and are lowercase, matching how FileUtil builds its lookup key.
     * Callers get this live map, so any change affects every later lookup.
     */
    private static final Map<String, String> mimeMap = new HashMap<>();
    /**
     * Arrays.asList gives a fixed-size list: elements can be replaced, but adding or removing
     * throws UnsupportedOperationException.
     */
    private static final List<String> qbSupports = Arrays.asList(
            ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".pdf", ".txt", ".epub");

    static {
        // Each document type in qbSupports also has an entry here.
        mimeMap.put(".apk", "application/vnd.android.package-archive");
        mimeMap.put(".pdf", "application/pdf");
        mimeMap.put(".doc", "application/msword");
        mimeMap.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        mimeMap.put(".xls", "application/vnd.ms-excel");
        mimeMap.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        mimeMap.put(".ppt", "application/vnd.ms-powerpoint");
        mimeMap.put(".pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        mimeMap.put(".txt", "text/plain");
        mimeMap.put(".html", "text/html");
        mimeMap.put(".htm", "text/html");
        mimeMap.put(".json", "application/json");
        mimeMap.put(".zip", "application/zip");
        mimeMap.put(".epub", "application/epub+zip");
        mimeMap.put(".jpg", "image/jpeg");
        mimeMap.put(".jpeg", "image/jpeg");
        mimeMap.put(".png", "image/png");
        mimeMap.put(".gif", "image/gif");
        mimeMap.put(".mp3", "audio/mpeg");
        mimeMap.put(".mp4", "video/mp4");
        mimeMap.put(".3gp", "video/3gpp");
    }

    public static Map<String, String> getMimeMap() {
        return mimeMap;
    }

    public static List<String> getQbSupports() {
        return qbSupports;
    }
}
