/*
 * Passes messages to android.util.Log only while Debug.isLogEnable() is true; a null message is
 * logged as the text null.
 */
package com.tencent.up.nb.common;

import android.util.Log;

/**
 * 日志输出；只有 Debug.setLogEnable(true) 之后才打印
 */
public class TLog {
    public static void d(String tag, String msg) {
        if (Debug.isLogEnable()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (Debug.isLogEnable()) {
            Log.e(tag, String.valueOf(msg));
        }
    }
}
