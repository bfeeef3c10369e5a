/*
 * Callback for the two stages of an NB package update: the check, which reports whether a download
 * is needed and whether NB is used, and the download.
 */
package com.tencent.up.nb.update;

public interface IUpdateListener {
    public void onRequestResult(boolean isNeedDownLoadPackage, boolean isNeedhippy);
    public void onDownloadResult(boolean isSuccess);
}
