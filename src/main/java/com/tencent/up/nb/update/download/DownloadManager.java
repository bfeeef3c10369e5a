/*
 * Runs one background download per URL and reports progress and final state to registered
 * listeners. startDownload refuses work until init has run, records a DownloadInfo in
 * mDownloadInfos keyed by URL, and starts a thread that streams the body into a .tmp file beside
 * the target, then renames it into place. The finishing thread sets the info's status under the
 * manager lock. If no listener exists yet, it parks the result in mUnheardStates so the first
 * addDownloadListener call replays it. queryDownloadInfo reads the same map, so callers can poll
 * status without a listener.
 */
package com.tencent.up.nb.update.download;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.up.nb.common.TLog;
import com.tencent.up.nb.update.download.data.DownloadInfo;
import com.tencent.up.nb.update.download.storage.DownloadFileManager;
import com.tencent.up.nb.update.download.util.GlobalUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 下载管理：每个下载在后台线程中进行，文件保存到 DownloadFileManager.getSaveFilePath(fileName)
 */
public class DownloadManager {
    /**
     * Return codes of startDownload; RET_STARTED is also returned for a URL whose download is
     * already running.
     */
    public static final int RET_STARTED = 0;
    public static final int RET_NOT_INIT = 1;
    public static final int RET_BAD_PARAMS = 2;
    public static final int RET_DOWNLOADED = 4;

    /**
     * Created lazily by getInstance; TestSupport.reset sets it back to null so each test starts
     * with a new manager.
     */
    public static volatile DownloadManager sInstance;
    public boolean mIsInit = false;
    /**
     * Keyed by URL; an entry stays after success or failure, so a later startDownload for that URL
     * sees its last status.
     */
    public final Map<String, DownloadInfo> mDownloadInfos = new ConcurrentHashMap<>();
    public final List<IDownloadManagerListener> mListeners = new CopyOnWriteArrayList<>();
    /** 没有监听时结束的下载（调用方在 startDownload 之后才添加监听），留给第一个添加的监听 */
    public final List<Object[]> mUnheardStates = new ArrayList<>();

    public static synchronized DownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadManager();
        }
        return sInstance;
    }

    public boolean isInit() {
        return mIsInit;
    }

    /**
     * The first non-null context is kept; later calls leave it unchanged and only set mIsInit.
     */
    public void init(Context context) {
        if (GlobalUtil.getInstance().getContext() == null && context != null) {
            GlobalUtil.getInstance().setContext(context);
        }
        mIsInit = true;
    }

    public synchronized void addDownloadListener(IDownloadManagerListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
            // Replays each parked result with preState STATUS_DOWNLOADING, then clears the list so
            // only the first added listener receives them.
            for (Object[] state : mUnheardStates) {
                listener.onDownloadStateChanged((String) state[0], (Integer) state[1],
                        DownloadInfo.STATUS_DOWNLOADING, (String) state[2]);
            }
            mUnheardStates.clear();
        }
    }

    public DownloadInfo queryDownloadInfo(String url) {
        return url == null ? null : mDownloadInfos.get(url);
    }

    /**
     * @return 0 开始下载（或已在下载中），4 该地址已下载完成，其它值为失败
     */
    public synchronized int startDownload(final String url, int type, String mimeType, final String fileName,
                                          HashMap<String, String> extra) {
        if (!mIsInit) {
            return RET_NOT_INIT;
        }
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
            return RET_BAD_PARAMS;
        }
        DownloadInfo info = mDownloadInfos.get(url);
        // A finished entry counts only while its file still exists; if the file was deleted, the
        // code falls through and downloads again, replacing the entry.
        if (info != null && info.mStatus == DownloadInfo.STATUS_SUCCEED
                && new File(DownloadFileManager.getSaveFilePath(info.mFileName)).exists()) {
            return RET_DOWNLOADED;
        }
        // A running download is not started twice; the second caller simply gets RET_STARTED.
        if (info != null && info.mStatus == DownloadInfo.STATUS_DOWNLOADING) {
            return RET_STARTED;
        }
        final DownloadInfo newInfo = new DownloadInfo();
        newInfo.mFileName = fileName;
        newInfo.mStatus = DownloadInfo.STATUS_DOWNLOADING;
        // The entry is stored before the thread starts, so a repeat call for the same URL stops at
        // the DOWNLOADING check above.
        mDownloadInfos.put(url, newInfo);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(url, newInfo);
            }
        }, "NBDownload").start();
        return RET_STARTED;
    }

    private void download(String url, DownloadInfo info) {
        File target = new File(DownloadFileManager.getSaveFilePath(info.mFileName));
        // Writing to a .tmp file means the target only appears once it is complete; the finally
        // block deletes what is left after a failure or a rename.
        File temp = new File(target.getPath() + ".tmp");
        // Stays FAILED for a non-200 response, an IOException or a failed rename.
        int state = DownloadInfo.STATUS_FAILED;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Is -1 when the server sends no length, and listeners then receive total = -1.
                long total = connection.getContentLengthLong();
                long received = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                        received += len;
                        // Fires after every read on the download thread with the running total,
                        // for example 8192 and then 16384 when each read fills the buffer.
                        for (IDownloadManagerListener listener : mListeners) {
                            listener.onDownloadProgressChanged(url, received, total);
                        }
                    }
                }
                // The old target is removed first so that renameTo is not blocked by an existing
                // file; if the rename still fails, state stays FAILED.
                target.delete();
                if (temp.renameTo(target)) {
                    state = DownloadInfo.STATUS_SUCCEED;
                }
            }
        } catch (IOException e) {
            TLog.e("DownloadManager", "download " + url + " " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            temp.delete();
        }
        // The status write and the empty-listener check share the lock with addDownloadListener. A
        // listener added at about this time either finds the parked state or is already in
        // mListeners for the loop below.
        synchronized (this) {
            info.mStatus = state;
            if (mListeners.isEmpty()) {
                mUnheardStates.add(new Object[]{url, state, info.mFileName});
            }
        }
        // Listeners are called outside the lock, on the download thread.
        for (IDownloadManagerListener listener : mListeners) {
            listener.onDownloadStateChanged(url, state, DownloadInfo.STATUS_DOWNLOADING, info.mFileName);
        }
    }
}
