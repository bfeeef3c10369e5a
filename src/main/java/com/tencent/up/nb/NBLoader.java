/*
 * Chooses which package directory the component runs from and refreshes it from the network.
 * loadByRequestUrl first runs loadExistPackage, which tries a newer downloaded zip, then the
 * previous zip, then the unzipped files as they are, then the zip bundled in assets. After that it
 * asks the IUpdateManager for an update, whose download result arrives in onDownloadResult. Every
 * choice depends on SharedPreferences records and on the MD5 of the single real-use directory,
 * which is cleared before any unzip. getInstance must run first to set the static context, and
 * setUpdateManagerDelegate before any load call.
 */
package com.tencent.up.nb;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.up.nb.common.FuncUtils;
import com.tencent.up.nb.common.TLog;
import com.tencent.up.nb.update.IUpdateListener;
import com.tencent.up.nb.update.IUpdateManager;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;
import com.tencent.up.nb.update.download.util.GlobalUtil;

import java.io.File;

/**
 * 网络NB加载器
 *
 */
public class NBLoader implements IUpdateListener
{
    /**
     * NB加载器单例
     */
    public static volatile NBLoader sInstance = null;
    /**
     * Replaced with a fresh object on every getNBInfo call.
     */
    public volatile NBInfo mNBInfo;
    public ILoadListener mListener;
    // update管理类
    public IUpdateManager updateMgr = null;
    /**
     * Static and set only by the first getInstance call; every preference read and the assets copy
     * use it.
     */
    public static Context context;

    /**
     * getNBInfo fills only filePath; versionNo and fileMD5 stay null.
     */
    public class NBInfo
    {
        public String versionNo;
        public String filePath;
        public String fileMD5;
    }

    /**
     * Host callback; it is static, so a single listener is shared by all callers.
     */
    public static INBListener mNBListener;
    public static INBListener getINBListener(){
    	return mNBListener;
    }
    public static void setINBListener(INBListener listener){
    	mNBListener = listener;
    }
    /**
     * 获取NB加载器单例
     *
     * @return
     */
    public static synchronized NBLoader getInstance(Context dContext)
    {
        // Later calls return the existing loader and ignore their argument, so context and
        // GlobalUtil keep the first context passed.
        if (sInstance == null)
        {
            sInstance = new NBLoader();
            context = dContext;
            GlobalUtil.getInstance().setContext(dContext);
        }

        return sInstance;
    }

    /**
     * 加载NB包(从网络）
     *
     * @param urlStr
     * @param listener
     */

    public void loadByRequestUrl(String urlStr, ILoadListener listener)
    {
        TLog.d("NBLoader", "loadByRequestUrl 加载NB包");
        // Without a listener, nothing is loaded or requested.
        if (listener == null)
        {
            return;
        }
        mListener = listener;
        // The local package is chosen and reported synchronously before the network request, so
        // the listener can get onLoadResult now and again later from onDownloadResult.
        this.loadExistPackage();
        // updateMgr must already be set; this loader is passed as the IUpdateListener for the
        // request.
        updateMgr.requestNBPackage(urlStr, this);
    }

    // 设置updateManager
    public void setUpdateManagerDelegate(IUpdateManager delegate)
    {
        updateMgr = delegate;
    }

    // 获取updateManager
    public IUpdateManager getUpdateMangerDelegate()
    {
        return updateMgr;
    }

    // 是否设置updateManager
    public boolean hasUpdateManagerDelegate()
    {
        if(updateMgr==null){
            return false;
        }else{
            return true;
        }
    }

    @Override
    public void onDownloadResult(boolean isSuccess)
    {
        TLog.d("NBLoader", " 下载回调，下载结果过 " + isSuccess);
        if (isSuccess)
        {
            // Clears the need-download flag that useAssetesPacakge sets when copying the bundled
            // package fails.
            updateMgr.setNeedDownloadResult(false);
        }
        // The unzip runs only on success. A good unzip with a listener set gives
        // onLoadResult(true, true) and returns without forwarding onDownloadResult. A failed
        // download, or a failed unzip, gives onLoadResult(false, true) followed by
        // onDownloadResult(isSuccess).
        if (isSuccess && useLastestZipPackage())
        {

            if (mListener != null)
            {
                mListener.onLoadResult(true, true);
                return;
            }
        } else
        {
            if (mListener != null)
            {
                mListener.onLoadResult(false, true);
            }
        }
        if(mListener != null){
        	mListener.onDownloadResult(isSuccess);
        }
    }

    /**
     * Request outcomes are ignored; only the download result drives loading.
     */
    @Override
    public void onRequestResult(boolean isNeedDownLoadPackage, boolean isNeedhippy)
    {
    }

    public NBInfo getNBInfo()
    {
        // Only the real-use directory path is filled in.
        mNBInfo = new NBInfo();
        mNBInfo.filePath = DownloadFileManager.getNBRealUseFilesDir();
        return mNBInfo;
    }

    public void loadByDownloadUrl(String urlStr, ILoadListener listener)
    {
        TLog.d("NBLoader", "loadByDownloadData 加载NB包");
        // Unlike loadByRequestUrl, no local package is loaded first and a null listener is
        // accepted; every callback site checks for null.
        mListener = listener;
        updateMgr.downloadNBPackage(urlStr, this);
    }

    /**
     * NB包保存目录下是否已有文件
     */
    public static boolean alreadyHasPackage()
    {
        TLog.d("NBLoader", "alreadyHasPackage");
        File file = new File(DownloadFileManager.getNBSavePathRootDir());
        if (!file.exists() || !file.isDirectory())
        {
            return false;
        }
        TLog.d("NBLoader", "file not null");
        // listFiles returns null when the directory cannot be listed, so that case and an empty
        // directory both mean no package.
        if (file.listFiles() == null || file.listFiles().length <= 0)
        {
            return false;
        }
        return true;
    }

    /**
     * 使用assets内置包
     */
    private void useAssetesPacakge()
    {
        TLog.d("NBLoader", "使用assets内置包");
        // 清理NB缓存
        TLog.d("NBLoader", "清理NB缓存");
        // The real-use directory is emptied here and again just before unzipping.
        FuncUtils.clearFiles(DownloadFileManager.getNBRealUseFilesDir());
        TLog.d("NBLoader", " 使用assets内置package!");
        // 从asset 中获取压缩包 放在nb缓存目录
        boolean copyResult = FuncUtils.copyAssetesFiles2SD(context, FuncUtils.getAssetesFileName(), DownloadFileManager.getNBSavePathRootDir());
        TLog.d("NBLoader", " 复制assets内置package 结果为 " + copyResult);
        if (copyResult)
        {
            try
            {
                // The copied zip is unzipped into the real-use directory, and its unzipped MD5 is
                // stored as PREF_NB_FILES_MD5 so that useCurPackage accepts this directory on the
                // next load.
                TLog.d("NBLoader", " 复制assets内置package成功!");
                // 获取解压文件存放位置
                String filePath = DownloadFileManager.getNBSavePathRootDir() + File.separator + FuncUtils.getAssetesFileName();
                //清理原先文件 重新解压
                FuncUtils.clearFiles(DownloadFileManager.getNBRealUseFilesDir());
                //执行解压
                FuncUtils.UnZipFolder(filePath, DownloadFileManager.getNBRealUseFilesDir());

                // 解压成功 获取解压后的文件MD5
                String unZipFileMd5 = FuncUtils.getUnzipFilesMD5(DownloadFileManager.getNBRealUseFilesDir());
                // 解压成功保存文件MD5

                FuncUtils.getSharedPreferences(context).edit().putString("PREF_NB_FILES_MD5", unZipFileMd5).commit();

                if (mListener != null)
                {
                    TLog.d("NBLoader", "使用assetes文件");
                    mListener.onLoadResult(true, true);
                    return;
                }

            } catch (Exception e)
            {
                e.printStackTrace();
                // With a listener set, an exception reports onLoadResult(false, true) and returns
                // without starting a download.
                if (mListener != null)
                {
                    TLog.d("NBLoader", "使用assetes文件失败");
                    mListener.onLoadResult(false, true);
                    return;
                }
            }
        }
        // When the copy fails, the update manager is flagged as needing a download result and a
        // download is started; onDownloadResult clears that flag on success.
        TLog.d("NBLoader", "使用assets内置包失败，等待下载完成");
        updateMgr.setNeedDownloadResult(true);
        updateMgr.downloadNBPackage();
    }

    /**
     * 判断是否有新包
     */
    private boolean hasNewerPackage()
    {
        // usePacakge(true) writes this record after unzipping the newest zip. A newer package
        // exists only when the record is set and differs from the MD5 of the real-use directory:
        // stored "A" against directory "A" gives false, against "B" gives true.
        String newZipMD5 = FuncUtils.getSharedPreferences(context).getString("PREF_NB_NEW_UNZIP_MD5", "");
        TLog.d("NBLoader", "新包解压md5 :" + newZipMD5);
        if (TextUtils.isEmpty(newZipMD5))
        {
            return false;
        }
        String zipMD5 = FuncUtils.getUnzipFilesMD5(DownloadFileManager.getNBRealUseFilesDir());
        TLog.d("NBLoader", "当前包解压md5 :" + zipMD5);
        if (newZipMD5.equals(zipMD5))
        {
            return false;
        }

        return true;
    }

    private void loadExistPackage()
    {

        // Order of preference: when a newer package exists, the new zip, then the previous zip,
        // then assets. Otherwise the unzipped files as they are, then the previous zip, then
        // assets. Each local success reports onLoadResult(true, true); useAssetesPacakge does its
        // own reporting.
        if (hasNewerPackage())
        {
            TLog.d("NBLoader", "有更新的NB包");
            if (useNewerPacakge())
            {
                TLog.d("NBLoader", "使用新的NB包");
                if (mListener != null)
                {
                    mListener.onLoadResult(true, true);

                }
            } else if (useLastPackage())
            {
                TLog.d("NBLoader", "使用旧的NB包");
                if (mListener != null)
                {
                    mListener.onLoadResult(true, true);

                }
            } else
            {
                useAssetesPacakge();
            }
        } else
        {
            if (useCurPackage())
            {
                TLog.d("NBLoader", "使用当前的NB包");
                if (mListener != null)
                {
                    mListener.onLoadResult(true, true);

                }
            } else
            {
                if (useLastPackage())
                {
                    TLog.d("NBLoader", "使用旧的NB包");
                    if (mListener != null)
                    {
                        mListener.onLoadResult(true, true);

                    }
                } else
                {
                    useAssetesPacakge();
                }
            }

        }

    }

    private boolean useCurPackage()
    {
        // The directory is reused as is only when its MD5 matches the last one recorded for it; an
        // empty record, as before any unzip, rejects it.
        String medumFilesMD5 = FuncUtils.getSharedPreferences(context).getString("PREF_NB_FILES_MD5", "");
        String newFilesMD5 = FuncUtils.getUnzipFilesMD5(DownloadFileManager.getNBRealUseFilesDir());
        if (!TextUtils.isEmpty(medumFilesMD5) && medumFilesMD5.equals(newFilesMD5))
        {
            TLog.d("NBLoader", "使用原先的文件");
            return true;
        }

        return false;
    }

    private boolean useLastestZipPackage()
    {
        TLog.d("NBLoader", "使用最新的包");
        try
        {
            SharedPreferences sharePref = FuncUtils.getSharedPreferences(context);
            // Uses the NEW_* directory MD5 and file name; any exception while unzipping is caught
            // below and gives false.
            String dirMd5 = sharePref.getString("PREF_NB_NEW_URL_MD5", "");
            if (TextUtils.isEmpty(dirMd5))
            {
                TLog.d("NBLoader", "目录MD5为空");
                return false;
            }
            String newestZipName = sharePref.getString("PREF_NB_NEW_FILENAME", "");
            if (TextUtils.isEmpty(newestZipName))
            {
                TLog.d("NBLoader", "最新的包包名为空");
                return false;
            }
            // The zip path is the cache directory for the stored directory MD5 joined with the
            // stored file name.
            String newestZipPath = DownloadFileManager.getNBCachePath(dirMd5) + File.separator + newestZipName;
            // 解压
            // 首先清理原先文件 重新解压
            FuncUtils.clearFiles(DownloadFileManager.getNBRealUseFilesDir());

            // The real-use directory was emptied just before, so an exception here returns false
            // with the previous files already removed.
            FuncUtils.UnZipFolder(newestZipPath, DownloadFileManager.getNBRealUseFilesDir());

            // 解压成功 获取解压后的文件MD5
            String unZipFileMd5 = FuncUtils.getUnzipFilesMD5(DownloadFileManager.getNBRealUseFilesDir());
            // 解压成功保存文件MD5

            FuncUtils.getSharedPreferences(context).edit().putString("PREF_NB_FILES_MD5", unZipFileMd5).commit();
            TLog.d("NBLoader", "使用解压的最新的文件");
            return true;
        } catch (Exception e)
        {
            TLog.d("NBLoader", " 解压失败!");
            e.printStackTrace();
        }
        return false;
    }

    private boolean useLastPackage()
    {
        TLog.d("NBLoader", "准备使用旧的NB包");
        return usePacakge(false);
    }

    // 使用最新的包
    private boolean useNewerPacakge()
    {
        TLog.d("NBLoader", "准备使用新的NB包");
        return usePacakge(true);
    }

    // 使用NB包
    private boolean usePacakge(boolean isUseNew)
    {
        // isUseNew selects the NEW_* or OLD_* group of records. Each check before the MD5
        // comparison returns false without touching the real-use directory, so loadExistPackage
        // can fall back to the next choice.
        SharedPreferences sharePref = FuncUtils.getSharedPreferences(context);
        String zipMD5 = "";
        String dirMd5 = "";
        if (isUseNew)
        {
            zipMD5 = sharePref.getString("PREF_NB_NEW_ZIP_MD5", "");
            dirMd5 = sharePref.getString("PREF_NB_NEW_URL_MD5", "");
        } else
        {
            zipMD5 = sharePref.getString("PREF_NB_OLD_ZIP_MD5", "");
            dirMd5 = sharePref.getString("PREF_NB_OLD_URL_MD5", "");
        }

        // An empty directory MD5 means no package of this group has been recorded.
        if (TextUtils.isEmpty(dirMd5))
        {
            TLog.d("NBLoader", "urlmd5 为空");
            return false;
        }
        String dirPath = DownloadFileManager.getNBCachePath(dirMd5);
        File dir = new File(dirPath);
        if (!dir.exists())
        {
            TLog.d("NBLoader", "文件夹不存在");
            return false;
        }
        String zipName = "";
        if (isUseNew)
        {
            zipName = sharePref.getString("PREF_NB_NEW_FILENAME", "");
        } else
        {
            zipName = sharePref.getString("PREF_NB_OLD_FILENAME", "");
        }
        if (TextUtils.isEmpty(zipName))
        {
            TLog.d("NBLoader", "压缩包文件名未保存");
            return false;
        }
        // Example: with URL_MD5 "d1" and FILENAME "p.zip", the zip is expected at
        // getNBCachePath("d1") plus the separator plus "p.zip".
        String zipPath = dirPath + File.separator + zipName;
        File zipPathFile = new File(zipPath);
        if (!zipPathFile.exists())
        {

            TLog.d("NBLoader", "压缩包文件不存在");
            return false;
        }
        try
        {
            String tempZipMD5 = FuncUtils.getFileMD5(zipPath);
            // An empty stored zip md5 skips this check. On a mismatch the zip is deleted and the
            // records of the branch's package (NEW_* or OLD_*) are reset.
            if (!TextUtils.isEmpty(zipMD5) && !zipMD5.equals(tempZipMD5))
            {

                TLog.d("NBLoader", "压缩包MD5值不同");
                // 清空原先值
                FuncUtils.clearFiles(zipPath);

                // All five records of the group are blanked, so later loads reject this group at
                // the directory MD5 check until new values are stored.
                if (isUseNew)
                {
                    sharePref.edit().putString("PREF_NB_NEW_ZIP_MD5", "").commit();
                    sharePref.edit().putString("PREF_NB_NEW_VERSION", "").commit();
                    sharePref.edit().putString("PREF_NB_NEW_FILENAME", "").commit();
                    sharePref.edit().putString("PREF_NB_NEW_URL_MD5", "").commit();
                    sharePref.edit().putString("PREF_NB_NEW_UNZIP_MD5", "").commit();
                } else
                {
                    sharePref.edit().putString("PREF_NB_OLD_ZIP_MD5", "").commit();
                    sharePref.edit().putString("PREF_NB_OLD_VERSION", "").commit();
                    sharePref.edit().putString("PREF_NB_OLD_FILENAME", "").commit();
                    sharePref.edit().putString("PREF_NB_OLD_URL_MD5", "").commit();
                    sharePref.edit().putString("PREF_NB_OLD_UNZIP_MD5", "").commit();

                }
                return false;
            }

            // 解压
            // 首先清理原先文件 重新解压
            FuncUtils.clearFiles(DownloadFileManager.getNBRealUseFilesDir());

            // Unzipping happens only after every check passes, into the freshly cleared real-use
            // directory.
            FuncUtils.UnZipFolder(zipPath, DownloadFileManager.getNBRealUseFilesDir());
            // 解压成功 获取解压后的文件MD5
            String unZipFileMd5 = FuncUtils.getUnzipFilesMD5(DownloadFileManager.getNBRealUseFilesDir());
            TLog.d("NBLoader", "解压文件md5为 " + unZipFileMd5);
            // The unzipped MD5 is stored for the group and as PREF_NB_FILES_MD5. For the NEW_*
            // group, this makes hasNewerPackage false and useCurPackage true on the next load
            // while the directory is unchanged.
            if (isUseNew)
            {
                sharePref.edit().putString("PREF_NB_NEW_UNZIP_MD5", unZipFileMd5).commit();
            } else
            {
                sharePref.edit().putString("PREF_NB_OLD_UNZIP_MD5", unZipFileMd5).commit();
            }
            sharePref.edit().putString("PREF_NB_FILES_MD5", unZipFileMd5).commit();
            return true;
        } catch (Exception e)
        {
            // Failures after the clear return false with the previous files already removed.
            TLog.d("NBLoader", "出现异常 " + e.toString());
            e.printStackTrace();
        }
        return false;
    }
    
    public void setModuleName(String moduleName){
    	// Sets the static module name; setNBProtocolUrl derives one from the URL only while this
    	// is empty.
    	ParamManager.setModuleName(moduleName);
    }
}
