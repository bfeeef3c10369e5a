/*
 * Callback through which a loader hands back a result code and package info.
 */
package com.tencent.grobot.nb.pack;

public interface PackListener {
    int CODE_SUCCESS = 0;
    int CODE_DATA_ERROR = -1;

    void onReceivePackInfo(final IPackLoader loader, int resultCode, final PackageInfo info, final boolean forced);
}
