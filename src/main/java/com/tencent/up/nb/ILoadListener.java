/*
 * Callbacks that report whether a package download and a package load succeeded.
 */
package com.tencent.up.nb;

// NB包加载回调
public interface ILoadListener {
    void onDownloadResult(boolean success);
    void onLoadResult(boolean success, boolean isNew);
}
