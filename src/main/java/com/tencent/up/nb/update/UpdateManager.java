/*
 * Checks a server for an NB package, downloads and verifies it, and records the current and
 * previous package in shared preferences. requestNBPackage fetches a JSON reply through
 * URLRequester, while downloadNBPackage(url, listener) parses the data carried by the URL itself.
 * Both paths lead to resolveRetString, which either switches to an H5 URL or builds
 * mServerPackageInfo on a new thread, compares it with the local package and starts a download.
 * Download completion arrives through mDownloadListener or directly from startDownload, and ends
 * in onNBPackageDownloadSucc, which copies, unzips, checks the MD5 and writes the preference keys.
 * The singleton's fields are shared by all callers.
 */
package com.tencent.up.nb.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.up.nb.ParamManager;
import com.tencent.up.nb.common.FuncUtils;
import com.tencent.up.nb.common.TLog;
import com.tencent.up.nb.update.download.DownloadManager;
import com.tencent.up.nb.update.download.IDownloadManagerListener;
import com.tencent.up.nb.update.download.data.DownloadInfo;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;
import com.tencent.up.nb.update.request.IURLRequestListener;
import com.tencent.up.nb.update.request.URLRequester;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class UpdateManager implements IUpdateManager {

    /**
     * Set only by the first getInstance call; the context passed to any later call is ignored.
     */
    public static Context context;
    /**
     * volatile makes the fully constructed instance visible to other threads reading it in
     * getInstance.
     */
    public static volatile UpdateManager mUpdateManager;
    /**
     * Cleared when the server answers with an sdkType other than "1". It is passed as isNeedhippy
     * in every onRequestResult call.
     */
    public boolean useNB = true;
    public IUpdateListener mListener;
    /**
     * Filled from preferences by needDownloadPackage. After a verified download its values become
     * the PREF_NB_OLD_* entries.
     */
    public PackageInfo mLocalPackageInfo;
    public PackageInfo mServerPackageInfo;
    public String mCacheFileName = "";
    /**
     * onDownloadResult is called only while this is true.
     */
    public boolean needDownloadRet = false;   // 默认不需要
    /**
     * URL of the download in progress, used to ignore a second start for the same URL.
     * downloadCallback resets it to empty.
     */
    public String mDownloadingUrl = "";

    /**
     * Identity rests on urlMD5 alone. Two infos with the same urlMD5 are equal even if their
     * versions or file MD5s differ, and an info with an empty urlMD5 equals only itself.
     */
    public class PackageInfo {
        public String fileMD5;     // md5
        public String fileName;    // 文件名
        public String versionNo;
        public String downloadUrl;
        public String urlMD5;
        public String unzipMD5;

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (obj == null || TextUtils.isEmpty(urlMD5)) {
                return false;
            }
            // Assumes obj is a PackageInfo; an object of another type throws ClassCastException.
            PackageInfo packageInfo = (PackageInfo) obj;
            return urlMD5.equals(packageInfo.urlMD5);
        }

        @Override
        public int hashCode() {
            // Hashes the same single field that equals compares, so equal infos share a hash code.
            return urlMD5 == null ? 0 : urlMD5.hashCode();
        }
    }

    public static synchronized UpdateManager getInstance(Context _context) {
        if (mUpdateManager == null) {
            synchronized (UpdateManager.class) {
                if (mUpdateManager == null) {
                    mUpdateManager = new UpdateManager();
                    // The context must be stored before deleteOldPackage runs, because that method
                    // reads preferences through it.
                    context = _context;
                    deleteOldPackage();
                }
            }
        }
        return mUpdateManager;
    }

    /**
     * 删除老的NB包，当前只保留两个版本的包，新包和旧包
     */
    public static void deleteOldPackage() {
        SharedPreferences prefs = FuncUtils.getSharedPreferences(context);
        String oldMD5 = prefs.getString("PREF_NB_OLD_URL_MD5", "");
        String newMD5 = prefs.getString("PREF_NB_NEW_URL_MD5", "");
        if (TextUtils.isEmpty(oldMD5) && TextUtils.isEmpty(newMD5)) {
            return;
        }

        File nbSaveDir = new File(DownloadFileManager.getNBSavePathRootDir());
        File[] fileArray = nbSaveDir.listFiles();
        // listFiles returns null when the directory is missing or is not a directory.
        if (fileArray == null) {
            return;
        }
        for (File file: fileArray) {
            String fileName = file.getPath();
            if ((TextUtils.isEmpty(oldMD5) || !fileName.contains(oldMD5)) &&
                    (TextUtils.isEmpty(newMD5) || !fileName.contains(newMD5))) {
                FuncUtils.clearFiles(file.getAbsolutePath());
            }
        }
    }

    @Override
    public void setNeedDownloadResult(boolean isNeed) {
        this.needDownloadRet = isNeed;
    }

    @Override
    public void requestNBPackage(String url, IUpdateListener listener) {
        TLog.d("NBUpdate", "开始请求NB包");
        mListener = listener;
        // The result arrives later through urlRequestListener. If getUrl returns false, the
        // failure is only logged and the listener receives nothing.
        if (!URLRequester.getUrl(url, urlRequestListener)) {
            TLog.d("NBUpdate", "getUrl 失败");
        }
    }

    @Override
    public void downloadNBPackage(String url, IUpdateListener listener) {
        TLog.d("NBUpdate", "开始请求NB包");
        mListener = listener;
        // The URL itself carries the package data. An empty or unparsable URL reports
        // onRequestResult(false, useNB).
        if (!TextUtils.isEmpty(url)) {
            JSONObject retObj = FuncUtils.parseUrlData(url);
            if (retObj != null) {
                resolveRetString(retObj.toString());
                return;
            }
        }
        TLog.d("NBUpdate", "downloadJson null");
        requestCallback(false);
    }

    @Override
    public void downloadNBPackage() {
        TLog.d("NBUpdate", "尝试下载NB包");
        // Works from the mServerPackageInfo left by the last resolve. A download already recorded
        // as succeeded goes straight to verification.
        if (mServerPackageInfo == null || TextUtils.isEmpty(mServerPackageInfo.downloadUrl)
                || TextUtils.isEmpty(mServerPackageInfo.fileName)) {
            downloadCallback(false);
            return;
        }
        DownloadInfo downloadInfo = DownloadManager.getInstance()
                .queryDownloadInfo(mServerPackageInfo.downloadUrl);
        if (downloadInfo != null && downloadInfo.mStatus == DownloadInfo.STATUS_SUCCEED) {
            TLog.d("NBUpdate", "包已存在");
            onNBPackageDownloadSucc(mServerPackageInfo.downloadUrl);
            return;
        }
        TLog.d("NBUpdate", "下载信息为空或包未下载成功，开始下载");
        downloadNBPackage(mServerPackageInfo.downloadUrl, mServerPackageInfo.fileName);
    }

    private void downloadNBPackage(String downUrl, String fileName) {
        // A repeat start for the URL already in flight is ignored, and no callback is made.
        if (downUrl.equals(mDownloadingUrl)) {
            return;
        }
        mDownloadingUrl = downUrl;
        TLog.d("NBUpdate", "下载nb包");
        if (!DownloadManager.getInstance().isInit()) {
            DownloadManager.getInstance().init(context);
        }
        HashMap<String, String> extraInfo = new HashMap<>();
        // startDownload's return value chooses the path: RET_DOWNLOADED means the file is already
        // present, so verification runs now; RET_STARTED waits for mDownloadListener; any other
        // code reports failure.
        int ret = DownloadManager.getInstance().startDownload(downUrl,
                2, "resource/tm.android.unknown", fileName, extraInfo);
        TLog.d("NBUpdate", "下载返回码 " + ret);
        DownloadManager.getInstance().addDownloadListener(mDownloadListener);
        if (ret == DownloadManager.RET_DOWNLOADED) {
            onNBPackageDownloadSucc(downUrl);
        } else if (ret != DownloadManager.RET_STARTED) {
            downloadCallback(false);
        }
    }

    private void resolveRetString(final String retString) {
        TLog.d("NBUpdate", "resolveRetString " + retString);
        try {
            final JSONObject retObj = new JSONObject(retString);
            String sdkType = retObj.optString("sdkType");
            // Only sdkType "1" takes the NB package path. optString returns "" for a missing key,
            // so a missing or different sdkType stores the URL as the H5 URL, sets useNB false and
            // reports no download.
            if ("1".equals(sdkType)) {
                // The work runs on a new thread, so onRequestResult and the download start happen
                // on that thread, not the caller's. An exception inside it is only printed, and
                // then no callback is made.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String downloadUrl = retObj.optString("url");
                            // The file name and urlMD5 both come from the MD5 of the download URL,
                            // so the same URL always maps to the same file and the same identity.
                            String fileName = FuncUtils.getStringMD5(downloadUrl) + ".zip";
                            mServerPackageInfo = new PackageInfo();
                            mServerPackageInfo.fileMD5 = retObj.optString("pack_md5");
                            mServerPackageInfo.versionNo = retObj.optString("version_no");
                            mServerPackageInfo.fileName = fileName;
                            mServerPackageInfo.downloadUrl = downloadUrl;
                            mServerPackageInfo.urlMD5 = FuncUtils.getStringMD5(downloadUrl);
                            TLog.d("NBUpdate", "服务器新包 md5 " + mServerPackageInfo.fileMD5
                                + " 版本号 " + mServerPackageInfo.versionNo + " fileName " + fileName);
                            boolean needDownload = needDownloadPackage(mServerPackageInfo);
                            // The listener is told before the download starts. An empty URL skips
                            // the download even when needDownload is true.
                            requestCallback(needDownload);
                            if (needDownload) {
                                if (!TextUtils.isEmpty(downloadUrl)) {
                                    downloadNBPackage(downloadUrl, fileName);
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
                return;
            }
            else {
                ParamManager.setH5Url(retObj.optString("url"));
                useNB = false;
                requestCallback(false);
                return;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after a parse exception, because both branches above return.
        requestCallback(false);
    }

    public IURLRequestListener urlRequestListener = new IURLRequestListener() {
        @Override
        public void onResult(int iRet, String retJson) {
            // A reply with code 0 is read first for its "data" field and then for its "result"
            // field, and the first non-empty one is resolved. A 302 reply body is parsed like a
            // URL in downloadNBPackage(url, listener). Every other case reports no download.
            if (iRet == 0 && !TextUtils.isEmpty(retJson)) {
                try {
                    JSONObject jsonObject = new JSONObject(retJson);
                    String retData = jsonObject.optString("data");
                    if (!TextUtils.isEmpty(retData)) {
                        resolveRetString(retData);
                        return;
                    }
                    retData = jsonObject.optString("result");
                    if (!TextUtils.isEmpty(retData)) {
                        resolveRetString(retData);
                        return;
                    }
                }
                catch (Exception e) {
                    TLog.e("urlRequestListener", " onResult" + e);
                }
            } else if (iRet == 302){
                if (!TextUtils.isEmpty(retJson)) {
                    TLog.d("NBUpdate 302", "result " + retJson);
                    JSONObject retObj = FuncUtils.parseUrlData(retJson);
                    if (retObj != null) {
                        resolveRetString(retObj.toString());
                        return;
                    }
                }
                TLog.d("NBUpdate 302", "result null");
            }
            requestCallback(false);
        }
    };

    private void requestCallback(boolean isNeedDownLoadPackage) {
        if (mListener != null) {
            mListener.onRequestResult(isNeedDownLoadPackage, useNB);
        }
    }

    public IDownloadManagerListener mDownloadListener = new IDownloadManagerListener() {
        @Override
        public void onDownloadProgressChanged(String downloadUrl, long receivedLen, long totalLen) {
            TLog.d("Download", "receivedLen = " + receivedLen);
        }

        @Override
        public void onDownloadStateChanged(String downloadUrl, int state, int preStatus, String fileName) {
            TLog.d("Download", "state = " + state);
            // STATUS_SUCCEED leads to verification. States 6, 3 and STATUS_FAILED report failure,
            // and any other state is only logged.
            if (state == DownloadInfo.STATUS_SUCCEED) {
                TLog.d("Download", "url = " + downloadUrl + " 下载成功!");
                onNBPackageDownloadSucc(downloadUrl);
            }else if (state == 6
                    || state == DownloadInfo.STATUS_FAILED
                    || state == 3) {
                downloadCallback(false);
            }
        }
    };

    /**
     * 判断是否需要下载包
     * @return true 需要下载
     */
    private boolean needDownloadPackage(PackageInfo packageInfo) {
        TLog.d("NBUpdate", "检查是否需要下载NB包");
        // 优先检查缓存目录是否有新包
        mLocalPackageInfo = getLocalPackageInfo();
        if (checkCacheFileValid(mLocalPackageInfo)) {
            return !mLocalPackageInfo.equals(packageInfo);
        }
        return true;
    }

    // 从本地文件获取包信息
    private PackageInfo getLocalPackageInfo() {
        PackageInfo packageInfo = new PackageInfo();
        SharedPreferences prefs = FuncUtils.getSharedPreferences(context);
        packageInfo.versionNo = prefs.getString("PREF_NB_NEW_VERSION", "");
        packageInfo.fileMD5 = prefs.getString("PREF_NB_NEW_ZIP_MD5", "");
        packageInfo.fileName = prefs.getString("PREF_NB_NEW_FILENAME", "");
        packageInfo.urlMD5 = prefs.getString("PREF_NB_NEW_URL_MD5", "");
        // Kept as a side effect for later use.
        mCacheFileName = packageInfo.fileName;
        TLog.d("NBUpdate", "旧包 md5 " + packageInfo.fileMD5 + " 版本号 " + packageInfo.versionNo + " fileName " + packageInfo.fileName);
        return packageInfo;
    }

    // 检查缓存包是否合法
    private boolean checkCacheFileValid(PackageInfo packageInfo) {
        TLog.d("NBUpdate", "检查缓存NB包是否正常");
        if (packageInfo == null) {
            return false;
        }
        String nbPath = DownloadFileManager.getSaveFilePath(packageInfo.fileName);
        File cacheFile = new File(nbPath);
        if (!cacheFile.exists()) {
            TLog.d("NBUpdate", "文件不存在");
            return false;
        }
        if (TextUtils.isEmpty(packageInfo.fileMD5)) {
            return true;
        }
        try {
            String md5 = FuncUtils.getFileMD5(nbPath);
            TLog.d("NBUpdate", "文件实际MD5 : " + md5);
            if (!TextUtils.isEmpty(md5) && md5.equals(packageInfo.fileMD5)) {
                TLog.d("NBUpdate", "文件MD5一致");
                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            TLog.d("NBUpdate", "发生异常");
        }
        return false;
    }

    /**
     * mDownloadingUrl is cleared even when the listener is not notified, so the same URL can be
     * started again.
     */
    private void downloadCallback(boolean isSuc) {
        mDownloadingUrl = "";
        if (mListener != null && needDownloadRet) {
            mListener.onDownloadResult(isSuc);
        }
    }

    // NB文件下载成功，进行MD5校验，校验成功后保存包信息配置到XML
    private void onNBPackageDownloadSucc(String downUrl) {
        TLog.d("NBUpdate", "nb 包下载成功");
        DownloadInfo downloadInfo = DownloadManager.getInstance().queryDownloadInfo(downUrl);
        if (downloadInfo == null || TextUtils.isEmpty(downloadInfo.mFileName)) {
            downloadCallback(false);
            return;
        }
        // An event for a URL other than the current server package is dropped with no callback.
        if (mServerPackageInfo == null || !downUrl.equals(mServerPackageInfo.downloadUrl)) {
            return;   // 判断消息是否属于当前事务
        }
        String nbPath = DownloadFileManager.getSaveFilePath(downloadInfo.mFileName);
        String md5 = "";
        String unzipMD5 = "";
        PackageInfo newPackageInfo = new PackageInfo();
        try {
            // 拷贝新包文件到缓存目录
            String cachePath = DownloadFileManager.getNBCachePath(mServerPackageInfo.urlMD5)
                    + File.separator + downloadInfo.mFileName;
            FuncUtils.copyFile(nbPath, cachePath);
            md5 = FuncUtils.getFileMD5(nbPath);

            // 解压缩新包文件到缓存目录
            String cacheUnzipPath = DownloadFileManager.getNBCachePath(FuncUtils.getStringMD5(downUrl));
            FuncUtils.UnZipFolder(cachePath, cacheUnzipPath);
            unzipMD5 = FuncUtils.getUnzipFilesMD5(cacheUnzipPath);
        } catch (Exception e) {
            TLog.d("NBUpdate", "出现异常 e " + e.toString());
            downloadCallback(false);
            e.printStackTrace();
            return;
        }

        // An empty server MD5 skips the check; otherwise the computed MD5 must equal it.
        if (!TextUtils.isEmpty(mServerPackageInfo.fileMD5)) {
            if (TextUtils.isEmpty(md5) || !md5.equals(mServerPackageInfo.fileMD5)) {
                TLog.d("NBUpdate", "MD5 值不一致");
                downloadCallback(false);
                return;
            }
        }
        mServerPackageInfo.fileMD5 = md5;
        newPackageInfo.fileName = downloadInfo.mFileName;
        newPackageInfo.fileMD5 = md5;
        newPackageInfo.versionNo = mServerPackageInfo.versionNo;
        newPackageInfo.urlMD5 = mServerPackageInfo.urlMD5;
        // newPackageInfo copies urlMD5 from mServerPackageInfo, so this test fails only when that
        // urlMD5 is empty.
        if (mServerPackageInfo.equals(newPackageInfo)) {
            TLog.d("NBUpdate", "nb 包下载成功保存参数 filePackageInfo.urlMD5 = " + newPackageInfo.urlMD5 + "  " + FuncUtils.getStringMD5(downUrl) + "  解压包MD5 = " + unzipMD5);
            SharedPreferences prefs = FuncUtils.getSharedPreferences(context);
            // Each key is written with its own synchronous commit. A failed commit of the unzip
            // MD5 is retried once with apply.
            prefs.edit().putString("PREF_NB_NEW_ZIP_MD5", newPackageInfo.fileMD5).commit();
            prefs.edit().putString("PREF_NB_NEW_VERSION", newPackageInfo.versionNo).commit();
            prefs.edit().putString("PREF_NB_NEW_FILENAME", newPackageInfo.fileName).commit();
            boolean result = prefs.edit().putString("PREF_NB_NEW_UNZIP_MD5", unzipMD5).commit();
            TLog.d("NBUpdate", "nb 包下载成功保存参数 succ" + result);
            if (!result) {
                prefs.edit().putString("PREF_NB_NEW_UNZIP_MD5", unzipMD5).apply();
            }
            prefs.edit().putString("PREF_NB_NEW_URL_MD5", newPackageInfo.urlMD5).commit();
            // The previous local package moves into the OLD keys only when its urlMD5 differs.
            // deleteOldPackage then keeps both packages on the next start.
            if (!mServerPackageInfo.equals(mLocalPackageInfo)) {
                prefs.edit().putString("PREF_NB_OLD_ZIP_MD5", mLocalPackageInfo.fileMD5).commit();
                prefs.edit().putString("PREF_NB_OLD_URL_MD5", mLocalPackageInfo.urlMD5).commit();
                prefs.edit().putString("PREF_NB_OLD_FILENAME", mLocalPackageInfo.fileName).commit();
                prefs.edit().putString("PREF_NB_OLD_VERSION", mLocalPackageInfo.versionNo).commit();
            }
            downloadCallback(true);
        } else {
            downloadCallback(false);
        }
    }

    /**
     * Returns the last path segment, so "dir/sub/a.zip" gives "a.zip". split drops trailing empty
     * strings, so "dir/sub/" gives "sub" and "/" gives an empty array. An empty URL or an empty
     * array falls back to "nb_package.zip".
     */
    private String getStoreName(String url) {
        if (!TextUtils.isEmpty(url)) {
            String[] fileNames = url.split("/");
            if (fileNames != null && fileNames.length > 0) {
                return fileNames[fileNames.length - 1];
            }
        }
        return "nb_package.zip";
    }
}
