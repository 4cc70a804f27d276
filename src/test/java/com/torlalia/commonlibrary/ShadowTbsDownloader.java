package com.torlalia.commonlibrary;

import android.content.Context;

import com.tencent.smtt.sdk.TbsDownloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The X5 SDK asks its vendor's server whether to download a browser core, from a static handler
 * thread that outlives each Robolectric test and then deadlocks the next one on its settings. That
 * server cannot be reached here, so under Robolectric (robolectric.properties) the SDK is told that
 * no core download is needed; the WebView then runs on the system core, as it does on a phone
 * without the X5 core.
 */
@Implements(TbsDownloader.class)
public class ShadowTbsDownloader {

    @Implementation
    protected static boolean needDownload(Context context, boolean isOversea) {
        return false;
    }

    @Implementation
    protected static boolean needDownload(Context context, boolean isOversea, boolean isDownloadForeground,
                                          TbsDownloader.TbsDownloaderCallback callback) {
        return false;
    }

    @Implementation
    protected static boolean needDownload(Context context, boolean isOversea, boolean isDownloadForeground,
                                          boolean fromCheck, TbsDownloader.TbsDownloaderCallback callback) {
        return false;
    }

    @Implementation
    protected static void startDownload(Context context, boolean isDownloadForeground) {
    }
}
