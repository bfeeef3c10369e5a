/*
 * Holds one download's file name and its status, which is one of the three STATUS_ codes.
 */
package com.tencent.up.nb.update.download.data;

/**
 * 一个下载任务的信息
 */
public class DownloadInfo {
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_SUCCEED = 4;
    public static final int STATUS_FAILED = 5;

    public volatile int mStatus;
    public String mFileName;
}
