/*
 * Receives the bytes moved so far, the expected total, and whether the transfer has finished.
 */
package com.torlalia.mvvmlibrary.lib_mvvm.base.interfaces;

/**
 * 上传、下载进度
 */
public interface ProgressListener {
    void onProgress(long progress, long total, boolean done);
}
