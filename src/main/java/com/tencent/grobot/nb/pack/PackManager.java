/*
 * Coordinates finding, downloading, verifying and recording the package. requestNBPackage asks the
 * second-version loader; both loaders report to onReceivePackInfo, which falls back to the
 * first-version loader when the second fails and starts a download when forcing allows it and the
 * cached package differs. Downloads run through the shared DownloadManager, whose immediate
 * results and state callbacks meet in onNBPackageDownloadSucc or downloadCallback. Success copies,
 * checks and unzips the archive, writes its fields to the new-package preferences and moves the
 * replaced package to the old keys, which deleteOldPackage uses to choose which files to keep.
 */
package com.tencent.grobot.nb.pack;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.grobot.GRobotApplication;
import com.tencent.grobot.common.TLog;
import com.tencent.up.nb.common.FuncUtils;
import com.tencent.up.nb.update.IUpdateListener;
import com.tencent.up.nb.update.IUpdateManager;
import com.tencent.up.nb.update.download.DownloadManager;
import com.tencent.up.nb.update.download.IDownloadManagerListener;
import com.tencent.up.nb.update.download.data.DownloadInfo;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class PackManager implements IUpdateManager, PackListener {

    public static final String TAG = "PackManager";

    /** 下一个下载的包信息 */
    public PackageInfo remoteInfo;
    /** 当前使用的包信息 */
    public PackageInfo localInfo;
    /** 下载状态回调 */
    public IUpdateListener listener = null;
    /** 开始下载是否强制性的 */
    public boolean forced = true;
    /** 开始下载包结果回调 */
    public boolean needDownloadRet;

    /**
     * URL of the download started last, used to ignore a repeat start; downloadCallback clears it
     * so the same URL can be started again.
     */
    public String downloadingUrl;

    public final PackLoaderV1 v1Loader;
    public final PackLoaderV2 v2Loader;

    /**
     * Both loaders report to this manager; the constructor also initializes the shared
     * DownloadManager if needed and removes package files the preferences no longer name.
     */
    public PackManager(String gameId, String openId, boolean isDebug) {
        this.v2Loader = new PackLoaderV2(gameId, openId, isDebug);
        this.v2Loader.listener(this);
        this.v1Loader = new PackLoaderV1(gameId, openId, isDebug);
        this.v1Loader.listener(this);
        if (!DownloadManager.getInstance().isInit()) {
            //如果已经初始化则不进行初始化了
            DownloadManager.getInstance().init(GRobotApplication.self());
        }
        deleteOldPackage();
    }

    /**
     * Valid means the file exists under the download save path and, if an MD5 was recorded, the
     * file's MD5 matches it; an empty recorded MD5 accepts any existing file, and a hashing
     * exception rejects it.
     */
    private boolean checkCacheFileValid(PackageInfo filePackageInfo) {
        TLog.d(TAG, "checkCacheFileValid");
        if (null == filePackageInfo) {
            return false;
        }
        String targetFileName = filePackageInfo.fileName;
        String path = DownloadFileManager.getSaveFilePath(targetFileName);
        File localFile = new File(path);
        if (!localFile.exists()) {
            TLog.d(TAG, "文件不存在");
            return false;
        }
        if (TextUtils.isEmpty(filePackageInfo.fileMD5)) {
            return true;
        }

        try {
            String localFileMD5 = FuncUtils.getFileMD5(path);
            TLog.d(TAG, "文件实际MD5 : " + localFileMD5);
            if (TextUtils.isEmpty(localFileMD5) || !localFileMD5.equals(filePackageInfo.fileMD5)) {
                return false;
            }
            TLog.d(TAG, "文件MD5一致");
            return true;
        } catch (Exception e) {
            TLog.d(TAG, "checkCacheFileValid, ex=" + e);
        }
        return false;
    }

    /**
     * Keeps each entry of the package root whose path contains the stored old or new URL MD5 and
     * clears all others; for example with new MD5 abc, a folder named abc stays and one named def
     * is cleared.
     */
    public static void deleteOldPackage() {
        Context mContext = GRobotApplication.self();
        SharedPreferences mSharedPreferences = FuncUtils.getSharedPreferences(mContext);

        String oldMd5 = mSharedPreferences.getString("PREF_NB_OLD_URL_MD5", "");
        String newMd5 = mSharedPreferences.getString("PREF_NB_NEW_URL_MD5", "");
        // With neither key stored nothing is deleted.
        if (TextUtils.isEmpty(oldMd5) && TextUtils.isEmpty(newMd5)) {
            return;
        }
        String savePath = DownloadFileManager.getNBSavePathRootDir();
        File dirFile = new File(savePath);
        File[] files = dirFile.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String fileName = file.getPath();
            if ((!TextUtils.isEmpty(oldMd5) && fileName.contains(oldMd5))
                    || (!TextUtils.isEmpty(newMd5) && fileName.contains(newMd5))) {
                //新老NB包可能在同一个文件夹，不删除
                continue;
            }
            FuncUtils.clearFiles(file.getAbsolutePath());
        }
    }

    /**
     * Returns true when the recorded local package's file is missing or fails its MD5 check, or
     * when it is valid but its urlMD5 differs from the remote one.
     */
    private boolean needDownloadPackage(PackageInfo remoteInfo) {
        TLog.d(TAG, "检查是否需要下载NB包");
        localInfo = getLocalPackageInfo();
        if (checkCacheFileValid(localInfo)) {
            return !localInfo.equals(remoteInfo);
        }
        return true;
    }

    @Override
    public void onReceivePackInfo(final IPackLoader loader, final int resultCode, final PackageInfo info, boolean serverForced) {
        if (resultCode == PackListener.CODE_SUCCESS) {
            TLog.d(TAG, "onReceivePackInfo md5 " + info.fileMD5
                    + " version: " + info.versionNo + " fileName " + info.fileName
                    + " forced " + serverForced);
            remoteInfo = info;

            // A download starts only if forcing is allowed locally or by the server, the package
            // is needed, and the URL is non-empty.
            if ((forced || serverForced) && needDownloadPackage(info)) {
                if (!TextUtils.isEmpty(info.downloadUrl)) {
                    downloadNBPackage(info.downloadUrl, info.fileName);
                }
            }
        } else {
            // A failure from the second-version loader triggers one request to the first-version
            // loader; first-version failures stop here.
            if (loader == v2Loader) {
                TLog.d(TAG, "v2 download error, code=" + resultCode);
                v1Loader.request();
            }
        }
    }

    private void downloadCallback(boolean result) {
        downloadingUrl = "";
        if (listener != null && needDownloadRet) {
            listener.onDownloadResult(result);
        }
    }

    /**
     * Reads the package recorded as current from the PREF_NB_NEW_* keys; missing keys become empty
     * strings, so a fresh install gives an info with empty urlMD5 that equals no other info.
     */
    private PackageInfo getLocalPackageInfo() {
        Context mContext = GRobotApplication.self();
        if (mContext == null) {
            throw new IllegalStateException("GApplication context is null.");
        }
        PackageInfo filePackageInfo = new PackageInfo();
        SharedPreferences mSharedPreferences = FuncUtils.getSharedPreferences(mContext);
        filePackageInfo.versionNo = mSharedPreferences.getString("PREF_NB_NEW_VERSION", "");
        filePackageInfo.fileMD5 = mSharedPreferences.getString("PREF_NB_NEW_ZIP_MD5", "");
        filePackageInfo.fileName = mSharedPreferences.getString("PREF_NB_NEW_FILENAME", "");
        filePackageInfo.urlMD5 = mSharedPreferences.getString("PREF_NB_NEW_URL_MD5", "");
        TLog.d(TAG, "旧包 md5 " + filePackageInfo.fileMD5 + " 版本号 " + filePackageInfo.versionNo +
                " fileName " + filePackageInfo.fileName);
        return filePackageInfo;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    @Override
    public void setNeedDownloadResult(boolean result) {
        this.needDownloadRet = result;
    }

    @Override
    public void requestNBPackage(String openId, IUpdateListener listener) {
        this.listener = listener;
        v2Loader.request();
    }

    @Override
    public void downloadNBPackage(String downloadUrl, IUpdateListener listener) {
        TLog.d(TAG, "开始请求NB包");
        this.listener = listener;

        if (!TextUtils.isEmpty(downloadUrl)) {
            JSONObject object = FuncUtils.parseUrlData(downloadUrl);
            if (object != null) {
                v1Loader.resolveRetString(object.toString());
                return;
            }

        }
        TLog.d(TAG, "downloadJson null");

    }

    @Override
    public void downloadNBPackage() {
        TLog.d(TAG, "downloadNBPackage");
        if (this.remoteInfo == null || TextUtils.isEmpty(this.remoteInfo.downloadUrl)
                || TextUtils.isEmpty(this.remoteInfo.fileName)) {
            this.downloadCallback(false);
        } else {
            DownloadInfo downloadInfo = DownloadManager.getInstance().queryDownloadInfo(this.remoteInfo.downloadUrl);
            if (downloadInfo == null || downloadInfo.mStatus != DownloadInfo.STATUS_SUCCEED) {
                TLog.d("NBUpdate", "下载信息为空或包未下载成功，开始下载");
                this.downloadNBPackage(this.remoteInfo.downloadUrl, this.remoteInfo.fileName);
            } else {
                TLog.d("NBUpdate", "包已存在");
                this.onNBPackageDownloadSucc(this.remoteInfo.downloadUrl);
            }
        }
    }

    /**
     * DownloadManager's return code picks the next step: already downloaded goes to success
     * handling, started waits for downloadListener, and any other code reports failure.
     */
    private void downloadNBPackage(String url, String fileName) {
        if (url.equals(this.downloadingUrl)) {
            return;
        }
        downloadingUrl = url;
        TLog.d(TAG, "downloadNBPackage");
        HashMap<String, String> extra = new HashMap<>();
        int code = DownloadManager.getInstance().startDownload(url, 2, "resource/tm.android.unknown", fileName, extra);
        TLog.d(TAG, "downloadNBPackage " + code);
        DownloadManager.getInstance().addDownloadListener(this.downloadListener);
        if (code == DownloadManager.RET_DOWNLOADED) {
            this.onNBPackageDownloadSucc(url);
        } else if (code != DownloadManager.RET_STARTED) {
            this.downloadCallback(false);
        }
    }

    /**
     * Every path ends in downloadCallback except when url is not the current remote download URL.
     */
    private void onNBPackageDownloadSucc(String url) {
        TLog.d(TAG, "onNBPackageDownloadSucc, url=" + url);
        DownloadInfo downloadInfo = DownloadManager.getInstance().queryDownloadInfo(url);
        do {
            if (downloadInfo == null || TextUtils.isEmpty(downloadInfo.mFileName)) {
                downloadCallback(false);
                break;
            }

            if (remoteInfo == null || !url.equals(remoteInfo.downloadUrl)) {
                break;
            }

            String mNBFilePackagePath = DownloadFileManager.getSaveFilePath(downloadInfo.mFileName);
            PackageInfo filePackageInfo = new PackageInfo();
            // The archive is copied into a cache folder named by the remote urlMD5 and unzipped
            // into one named by the MD5 of url as computed here.
            String mNBCopyPath = DownloadFileManager.getNBCachePath(remoteInfo.urlMD5) + File.separator + downloadInfo.mFileName;
            String fileMD5;
            String unzipMD5;
            try {
                FuncUtils.copyFile(mNBFilePackagePath, mNBCopyPath);

                fileMD5 = FuncUtils.getFileMD5(mNBFilePackagePath);
            } catch (Exception e) {
                com.tencent.up.nb.common.TLog.d("NBUpdate", "出现异常 e " + e.toString());
                downloadCallback(false);
                e.printStackTrace();
                return;
            }
            // A mismatch fails only when the server supplied an MD5; with none, the computed MD5
            // is accepted and stored below.
            if (!TextUtils.isEmpty(remoteInfo.fileMD5) && (TextUtils.isEmpty(fileMD5) || !fileMD5.equals(remoteInfo.fileMD5))) {
                com.tencent.up.nb.common.TLog.d("NBUpdate", "MD5 值不一致");
                downloadCallback(false);
                return;
            }
            try {
                FuncUtils.UnZipFolder(mNBCopyPath, DownloadFileManager.getNBCachePath(FuncUtils.getStringMD5(url)));
                unzipMD5 = FuncUtils.getUnzipFilesMD5(DownloadFileManager.getNBCachePath(FuncUtils.getStringMD5(url)));
            } catch (Exception e) {
                com.tencent.up.nb.common.TLog.d("NBUpdate", "出现异常 e " + e.toString());
                downloadCallback(false);
                e.printStackTrace();
                return;
            }
            remoteInfo.fileMD5 = fileMD5;
            filePackageInfo.fileMD5 = fileMD5;
            filePackageInfo.fileName = downloadInfo.mFileName;
            filePackageInfo.versionNo = remoteInfo.versionNo;
            filePackageInfo.urlMD5 = remoteInfo.urlMD5;
            // filePackageInfo copies remoteInfo.urlMD5, so this check passes exactly when that
            // urlMD5 is non-empty.
            if (remoteInfo.equals(filePackageInfo)) {
                TLog.d(TAG, "nb 包下载成功保存参数 filePackageInfo.urlMD5 = " + filePackageInfo.urlMD5 + "  " + FuncUtils.getStringMD5(url) + "  解压包MD5 = " + unzipMD5);
                Context mContext = GRobotApplication.self();
                SharedPreferences mSharedPreferences = FuncUtils.getSharedPreferences(mContext);
                mSharedPreferences.edit().putString("PREF_NB_NEW_ZIP_MD5", filePackageInfo.fileMD5).commit();
                mSharedPreferences.edit().putString("PREF_NB_NEW_VERSION", filePackageInfo.versionNo).commit();
                mSharedPreferences.edit().putString("PREF_NB_NEW_FILENAME", filePackageInfo.fileName).commit();
                // If this commit reports failure, the same value is written again with apply.
                boolean flag = mSharedPreferences.edit().putString("PREF_NB_NEW_UNZIP_MD5", unzipMD5).commit();
                com.tencent.up.nb.common.TLog.d("NBUpdate", "nb 包下载成功保存参数 succ" + flag);
                if (!flag) {
                    mSharedPreferences.edit().putString("PREF_NB_NEW_UNZIP_MD5", unzipMD5).apply();
                }
                mSharedPreferences.edit().putString("PREF_NB_NEW_URL_MD5", filePackageInfo.urlMD5).commit();
                // Moving the replaced package to the old keys lets both packages' files survive
                // the next deleteOldPackage.
                if (localInfo != null && !remoteInfo.equals(localInfo)) {
                    //保存旧包参数
                    mSharedPreferences.edit().putString("PREF_NB_OLD_ZIP_MD5", localInfo.fileMD5).commit();
                    mSharedPreferences.edit().putString("PREF_NB_OLD_URL_MD5", localInfo.urlMD5).commit();
                    mSharedPreferences.edit().putString("PREF_NB_OLD_FILENAME", localInfo.fileName).commit();
                    mSharedPreferences.edit().putString("PREF_NB_OLD_VERSION", localInfo.versionNo).commit();
                }

                downloadCallback(true);
            } else {
                downloadCallback(false);
            }
        } while (false);
    }

    /**
     * Success goes to onNBPackageDownloadSucc; states 3, 6 and STATUS_FAILED report failure, and
     * other states are only logged.
     */
    public final IDownloadManagerListener downloadListener = new IDownloadManagerListener() {

        @Override
        public void onDownloadProgressChanged(String url, long receivedLen, long totalLen) {
            TLog.d(TAG, "receivedLen = " + receivedLen);
        }

        @Override
        public void onDownloadStateChanged(String url, int state, int preState, String fileName) {
            TLog.d(TAG, "state = " + state);

            if (state == DownloadInfo.STATUS_SUCCEED) {
                TLog.d(TAG, "url = " + url + " 下载成功!");
                onNBPackageDownloadSucc(url);
            } else if (state == 6 || state == DownloadInfo.STATUS_FAILED || state == 3) {
                downloadCallback(false);
            }
        }
    };
}
