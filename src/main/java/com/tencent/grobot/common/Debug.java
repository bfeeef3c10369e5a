/*
 * Global development flags read through static getters; each starts false and is public, so any
 * caller may switch it.
 */
package com.tencent.grobot.common;

/**
 * 开发调试开关，默认都关闭
 */
public class Debug {
    public static boolean newActivityDebug = false;
    public static boolean nbDebug = false;
    public static boolean localDebug = false;
    public static boolean log = false;

    public static boolean isNewActivityDebug() {
        return newActivityDebug;
    }

    public static boolean isNBDebug() {
        return nbDebug;
    }

    public static boolean isLocalDebug() {
        return localDebug;
    }

    public static boolean isLog() {
        return log;
    }
}
