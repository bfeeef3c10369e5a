/*
 * Keeps one shared instance whose single Toast field is replaced on each show. The previous toast
 * is cancelled first, so a new message takes the old one's place on screen instead of queuing
 * behind it.
 */
package com.tencent.grobot.common;

import android.content.Context;
import android.widget.Toast;

/**
 * 同一时间只显示一个提示
 */
public class ToastUtils {
    public static volatile ToastUtils sInstance;
    public Toast mToast;

    public static synchronized ToastUtils getInstance() {
        if (sInstance == null) {
            sInstance = new ToastUtils();
        }
        return sInstance;
    }

    public void showTextToast(Context context, String text, int duration) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(context, text, duration);
        mToast.show();
    }
}
