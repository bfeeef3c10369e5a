/*
 * Holds the NB layer's log switch; the field is volatile, so a change made on one thread is seen
 * by others.
 */
package com.tencent.up.nb.common;

/**
 * NB层调试开关
 */
public class Debug {
    public static volatile boolean logEnable = false;

    public static void setLogEnable(boolean isEnable) {
        logEnable = isEnable;
    }

    public static boolean isLogEnable() {
        return logEnable;
    }
}
