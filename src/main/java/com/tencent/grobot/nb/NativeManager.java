/*
 * Provides a lazily created shared instance. releaseKeyBoardListener has an empty body, so calling
 * it has no effect.
 */
package com.tencent.grobot.nb;

/**
 * 晓月页面的原生状态。本版本不注册键盘监听，关闭页面时没有要释放的监听。
 */
public class NativeManager {
    public static volatile NativeManager sInstance;

    public static synchronized NativeManager getInstance() {
        if (sInstance == null) {
            sInstance = new NativeManager();
        }
        return sInstance;
    }

    public void releaseKeyBoardListener() {
    }
}
