/*
 * Holds one process-wide Context for the download code, created lazily by getInstance.
 */
package com.tencent.up.nb.update.download.util;

import android.content.Context;

/**
 * 下载模块使用的全局上下文
 */
public class GlobalUtil {
    public static volatile GlobalUtil sInstance;
    public Context mContext;

    public static synchronized GlobalUtil getInstance() {
        if (sInstance == null) {
            sInstance = new GlobalUtil();
        }
        return sInstance;
    }

    public void setContext(Context context) {
        // Stores the application context rather than the one passed in, so an Activity passed here
        // is not what gets held.
        mContext = context == null ? null : context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }
}
