/*
 * File helpers built around one app file root from getDisk. They save downloaded bodies, format
 * sizes, build view and install intents through FileProvider, pick MIME types, and keep a small
 * text store keyed by appId and key under the internal files directory. The text-store methods
 * share getKeyFile, so save and read always resolve the same path, and names that could leave
 * their folder are rejected.
 */
package com.torlalia.commonlibrary.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.Locale;

import okhttp3.ResponseBody;

/**
 * 应用文件存储：H5文件、下载文件、拍摄的媒体文件都在 getDisk 目录下
 */
public class FileUtil {

    /**
     * 保存成功
     */
    public static final int SAVE_SUCCESS = 0;
    /**
     * 保存失败
     */
    public static final int SAVE_FAIL = -1;

    /**
     * 应用文件根目录
     */
    public static String getDisk(Context context) {
        File dir = context.getExternalFilesDir(null);
        // Null when shared storage is unavailable; the internal files directory is used instead.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // Created here so callers can write into the returned path at once.
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 保存下载内容，name 为根目录下的相对路径，返回保存的路径；写入失败时抛出 UncheckedIOException
     */
    public static String saveFile(Context context, ResponseBody body, String name) {
        // name may contain subfolders: "h5/index.html" ends up in an h5 folder under the root,
        // which is created below if missing. An existing file is overwritten.
        File file = new File(getDisk(context) + File.separator + name);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            // Removes a partly written file so no truncated download is left behind.
            file.delete();
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 文件大小的文字，如 1.5MB
     */
    public static String getDataSize(long size) {
        // Shows at most one decimal and no trailing zero: 1536 gives 1.5KB, 2048 gives 2KB, 1023
        // gives 1023B.
        DecimalFormat format = new DecimalFormat("###.#");
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return format.format(size / 1024f) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return format.format(size / 1024f / 1024f) + "MB";
        }
        return format.format(size / 1024f / 1024f / 1024f) + "GB";
    }

    /**
     * 安装APK的意图
     */
    public static Intent getApkFileIntent(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK allows starting from a non-activity context; the read grant lets the installer
        // open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(getUri(context, file), "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * 用系统应用打开文件
     */
    public static void openFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(getUri(context, file), getMimeTypeFromFile(file));
        context.startActivity(Intent.createChooser(intent, "打开文件"));
    }

    /**
     * 交给其他应用的文件地址（FileProvider 的 content:// 地址）
     */
    public static Uri getUri(Context context, File file) {
        // The authority must match the FileProvider declared for this package, and file must lie
        // under a path in that provider's configuration, or getUriForFile throws
        // IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * 按扩展名取文件类型
     */
    public static String getMimeTypeFromFile(File file) {
        String name = file.getName();
        int index = name.lastIndexOf(".");
        if (index >= 0) {
            // ext keeps its dot and is lowercased to match the MyMimeMap keys: "Report.PDF" gives
            // ".pdf" and application/pdf. The app's map is checked before the system map.
            String ext = name.substring(index).toLowerCase(Locale.getDefault());
            String type = MyMimeMap.getMimeMap().get(ext);
            if (type != null) {
                return type;
            }
            String fromSystem = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
            if (!TextUtils.isEmpty(fromSystem)) {
                return fromSystem;
            }
        }
        return "*/*";
    }

    /**
     * 删除文件
     */
    public static void delFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path);
        // Only regular files are deleted; directories and missing paths are skipped.
        if (file.isFile()) {
            file.delete();
        }
    }

    /**
     * 按 appId 和 key 保存文本，成功返回0，失败返回-1
     */
    public static int saveStringToFile(Context context, String appId, String text, String key) {
        File file = getKeyFile(context, appId, key);
        if (file == null) {
            return SAVE_FAIL;
        }
        // The parent is never null here, because getKeyFile always builds appdata/appId/key.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // A null text is saved as an empty file, and an existing value is replaced.
            out.write((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return SAVE_SUCCESS;
        } catch (Exception e) {
            LogUtil.e("保存文本失败：" + e.getMessage());
            return SAVE_FAIL;
        }
    }

    /**
     * 读取 appId 和 key 保存的文本，没有时返回空串
     */
    public static String readStringFromFile(Context context, String appId, String key) {
        File file = getKeyFile(context, appId, key);
        if (file == null || !file.isFile()) {
            return "";
        }
        try (InputStream in = new FileInputStream(file)) {
            // Loops because read may return fewer bytes than asked. If the file shrinks meanwhile,
            // only the bytes actually read are decoded.
            byte[] data = new byte[(int) file.length()];
            int offset = 0;
            while (offset < data.length) {
                int len = in.read(data, offset, data.length - offset);
                if (len == -1) {
                    break;
                }
                offset += len;
            }
            return new String(data, 0, offset, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LogUtil.e("读取文本失败：" + e.getMessage());
            return "";
        }
    }

    private static File getKeyFile(Context context, String appId, String key) {
        // Rejects empty names, path separators, "." and "..". For example, appId "a/b" gives null,
        // which save reports as -1 and read as an empty string.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(key)
                || !isPlainName(appId) || !isPlainName(key)) {
            return null;
        }
        return new File(context.getFilesDir(), "appdata" + File.separator + appId + File.separator + key);
    }

    private static boolean isPlainName(String name) {
        return !name.contains("/") && !name.contains("\\") && !name.equals(".") && !name.equals("..");
    }
}
