/*
 * Keeps one running download per url and passes its events on to the caller's listener for that
 * url. isCompleteDownloadFile is the entry point: it reports a file already on disk, replays the
 * progress of a running FileDownloadFun, or starts a new one with this manager as its listener.
 * The manager's own callback methods then forward each event to the listener stored for that url.
 * The fail and success callbacks drop both the task and the listener, so the next call for that
 * url starts again from the disk check. The two url-keyed maps hold all of this shared state.
 */
package com.torlalia.commonlibrary.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class FileDowloadManger implements FileDownloadFun.DownloadListener {

    private static FileDowloadManger instance;
    /**
     * 每个下载地址各自的监听
     */
    private ConcurrentHashMap<String, FileDownloadFun.DownloadListener> mDowloadProListeners = new ConcurrentHashMap<>();
    /**
     * Running downloads keyed by the full url. The map is static but is only created inside
     * getInstance, together with the instance, so it exists once any instance does.
     */
    private static ConcurrentHashMap<String, FileDownloadFun> downloadTasks;

    private FileDowloadManger() {
    }

    public static synchronized FileDowloadManger getInstance() {
        if (instance == null) {
            instance = new FileDowloadManger();
            downloadTasks = new ConcurrentHashMap<>();
        }
        return instance;
    }

    /**
     * 设置下载进度、成功等信息接口监听：替换所有进行中下载的监听，null 时全部移除
     *
     * @param listener 下载回调
     */
    public void setmDowloadProListener(
            FileDownloadFun.DownloadListener listener) {
        // Only urls that already have a listener are touched. A url without one stays without one,
        // and a listener set here is not kept for downloads started later.
        for (String url : mDowloadProListeners.keySet()) {
            if (listener == null) {
                mDowloadProListeners.remove(url);
            } else {
                mDowloadProListeners.put(url, listener);
            }
        }
    }

    /**
     * 返回下载文件路径 包含后面拼接的地址
     *
     * @param context  上下文
     * @param url      下载地址
     * @param fileName 文件名
     * @return 下载文件路径 包含后面拼接的地址
     */
    public String getFilePath(Context context, String url, String fileName) {
        // Example: a disk root of /data/x and a url ending in /a.zip give /data/x//a.zip, because
        // creatFilePath keeps its leading slash; File treats that path as /data/x/a.zip.
        return FileUtil.getDisk(context) + File.separator + creatFilePath(url, fileName);
    }

    /**
     * 下载文件根据获取路径 拼接文件保存后的完整路径
     *
     * @param url      下载地址
     * @param fileName 文件名
     * @return 下载文件路径 包含后面拼接的地址
     */
    public String creatFilePath(String url, String fileName) {
        String path = "";
        // The result is the url's last segment with its leading slash. It is empty when there is
        // no slash or the only slash is at index 0.
        int end = url.lastIndexOf("/");
        if (end > 0) {
            path = url.substring(end);
        }
        // A fileName with an extension is appended only when the last segment has no dot. Example:
        // a url ending in /get with x.pdf gives /get/x.pdf, and a url ending in /b.apk gives
        // /b.apk and ignores fileName. A fileName of .pdf is not appended, since its dot is at
        // index 0.
        if (!path.contains(".") && !TextUtils.isEmpty(fileName) && fileName.lastIndexOf(".") > 0) {
            path = path + "/" + fileName;
        }
        return path;
    }

    /**
     * 文件是否下载完成 此方法不触发下载，只是判断该地址上保存的文件
     *
     * @param context  上下文
     * @param url      下载地址
     * @param fileName 文件名
     * @return 该地址上保存的文件是否下载完整
     */
    public boolean isComplete(Context context, String url, String fileName) {
        // Only existence is checked, not the file's size.
        String downPath = getFilePath(context, url, fileName);
        File file = new File(downPath);
        return file.exists();
    }

    /**
     * 文件是否下载完成 触发是否需要下载操作
     *
     * @param context  上下文
     * @param url      下载地址
     * @param fileName 文件名
     * @param listener 下载回调
     * @return true 下载完成   false 未下载或者未下载完成
     */
    public boolean isCompleteDownloadFile(Context context, String url, String fileName, FileDownloadFun.DownloadListener listener) {
        // Each url keeps its own listener; a later call for the same url replaces it.
        if (listener != null) {
            mDowloadProListeners.put(url, listener);
        }
        // A running task means a download is underway. The new listener gets the last known size
        // and percentage right away, then live events through progress and getFileSize below.
        FileDownloadFun task = downloadTasks.get(url);
        if (task != null) {
            if (listener != null) {
                if (task.getFileSize() != null) {
                    listener.getFileSize(url, task.getFileSize());
                }
                listener.progress(url, task.getPercentage());
            }
        } else {
            String downPath = getFilePath(context, url, fileName);
            File file = new File(downPath);
            // A file found on disk is reported synchronously on the caller's thread, as 100
            // percent and then success. The stored listener is dropped because no further events
            // will follow.
            if (file.exists()) {
                mDowloadProListeners.remove(url);
                if (listener != null) {
                    String fileSize = FileUtil.getDataSize(file.length());
                    listener.getFileSize(url, fileSize);
                    listener.progress(url, 100);
                    listener.downloadSuccess(url, downPath);
                }
                return true;
            }
            // The constructor starts the request at once. Storing the task afterwards is what lets
            // a later call for this url find it as running.
            FileDownloadFun downloadFun = new FileDownloadFun(context, url, fileName, this);
            downloadTasks.put(url, downloadFun);
        }

        // false covers both a running download and one that has just started.
        return false;
    }

    @Override
    public void progress(String url, int progress) {
        // Forwards to whatever listener is stored for the url at this moment, so a listener that
        // replaces an earlier one receives the remaining events.
        FileDownloadFun.DownloadListener listener = mDowloadProListeners.get(url);
        if (listener != null) {
            listener.progress(url, progress);
        }
    }

    @Override
    public void getFileSize(String url, String fileSize) {
        FileDownloadFun.DownloadListener listener = mDowloadProListeners.get(url);
        if (listener != null) {
            listener.getFileSize(url, fileSize);
        }
    }

    @Override
    public void downloadFail(String url, String msg) {
        // Removing the task lets the next isCompleteDownloadFile for this url start a fresh
        // download.
        downloadTasks.remove(url);
        FileDownloadFun.DownloadListener listener = mDowloadProListeners.remove(url);
        if (listener != null) {
            listener.downloadFail(url, msg);
        }
    }

    @Override
    public void downloadSuccess(String url, String filePath) {
        // Like downloadFail, this arrives on the main thread.
        downloadTasks.remove(url);

            Log.e("TAG","downloadSuccess=");
        FileDownloadFun.DownloadListener listener = mDowloadProListeners.remove(url);
        if (listener != null) {
            listener.downloadSuccess(url, filePath);
        }
    }
}
