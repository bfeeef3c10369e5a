/*
 * Builds the directory and file paths for downloaded packages under the app's files directory,
 * separated by the partition id. Every getter except getSaveFilePath creates its directory before
 * returning it. getSaveFilePath creates only the save directory, not the file itself.
 */
package com.tencent.up.nb.update.download.storage;

import android.content.Context;

import com.tencent.up.nb.NBApplication;
import com.tencent.up.nb.update.download.util.GlobalUtil;

import java.io.File;

/**
 * NB包的目录，都在应用 files 目录下按分区划分：
 * nb/[分区]/save 保存下载的包和各包的缓存目录，nb/[分区]/files 是正在使用的解压文件。
 * 正在使用的目录不在 save 下，deleteOldPackage 清理 save 时不会删掉它。
 */
public class DownloadFileManager {
    /**
     * Read on every path call, so changing it sends all later paths to another partition's
     * directories.
     */
    public static volatile String sPatitionId = "default";

    public static void setPatitionId(String patitionId) {
        sPatitionId = patitionId;
    }

    private static String getRootDir() {
        Context context = GlobalUtil.getInstance().getContext();
        // Falls back to NBApplication.self() when no context was ever stored through
        // DownloadManager.init or setContext.
        if (context == null) {
            context = NBApplication.self();
        }
        return context.getFilesDir().getAbsolutePath() + File.separator + "nb" + File.separator + sPatitionId;
    }

    private static String makeDir(String path) {
        new File(path).mkdirs();
        return path;
    }

    /** 下载包与缓存的根目录 */
    public static String getNBSavePathRootDir() {
        return makeDir(getRootDir() + File.separator + "save");
    }

    /** 某个下载地址（其md5）的缓存目录 */
    public static String getNBCachePath(String md5) {
        return makeDir(getNBSavePathRootDir() + File.separator + md5);
    }

    /** 下载文件的保存路径 */
    public static String getSaveFilePath(String fileName) {
        return getNBSavePathRootDir() + File.separator + fileName;
    }

    /** 正在使用的NB文件目录 */
    public static String getNBRealUseFilesDir() {
        return makeDir(getRootDir() + File.separator + "files");
    }
}
