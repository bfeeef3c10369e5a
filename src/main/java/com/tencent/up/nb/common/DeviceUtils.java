/*
 * Holds the SDK version string as a constant.
 */
package com.tencent.up.nb.common;

public class DeviceUtils {
    /** SDK版本号 */
    public static final String verName = "3.5.0";
}
