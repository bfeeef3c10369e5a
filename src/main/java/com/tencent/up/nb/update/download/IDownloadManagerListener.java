package com.tencent.up.nb.update.download;

/**
 * 下载状态回调；state 为 DownloadInfo 的状态：2 下载中，4 成功，5 失败
 */
public interface IDownloadManagerListener {
    void onDownloadProgressChanged(String downloadUrl, long receivedLen, long totalLen);

    void onDownloadStateChanged(String downloadUrl, int state, int preState, String fileName);
}
