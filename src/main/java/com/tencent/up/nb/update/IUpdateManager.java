/*
 * The steps an NB package updater offers: check by URL, download, and switching download-result
 * callbacks on or off.
 */
package com.tencent.up.nb.update;

public interface IUpdateManager {
    public void requestNBPackage(String url, IUpdateListener listener);
    public void downloadNBPackage(String url, IUpdateListener listener);
    public void downloadNBPackage();
    public void setNeedDownloadResult(boolean isNeed);
}
