/*
 * Receives a downloaded body's declared length and media type before any of it is read.
 */
package com.torlalia.mvvmlibrary.lib_mvvm.base.interfaces;

import okhttp3.MediaType;

/**
 * 下载内容的长度和类型
 */
public interface ProgressContentListener {
    void contentInfo(long contentLength, MediaType mediaType);
}
