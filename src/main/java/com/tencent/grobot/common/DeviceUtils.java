/*
 * Returns the device model name reported by Build.MODEL.
 */
package com.tencent.grobot.common;

import android.os.Build;

public class DeviceUtils {
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
