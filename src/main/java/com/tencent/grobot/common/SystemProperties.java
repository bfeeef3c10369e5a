/*
 * Reads an integer system property by calling android.os.SystemProperties.getInt through
 * reflection. Any reflective failure, such as a missing class or method, is logged and the
 * supplied default is returned instead.
 */
package com.tencent.grobot.common;

import android.content.Context;

/**
 * 读取系统属性（android.os.SystemProperties 是隐藏接口，用反射调用）
 */
public class SystemProperties {
    public static Integer getInt(Context context, String key, int def) {
        try {
            Class<?> properties = context.getClassLoader().loadClass("android.os.SystemProperties");
            return (Integer) properties.getMethod("getInt", String.class, int.class).invoke(null, key, def);
        } catch (Exception e) {
            TLog.e("SystemProperties", "getInt " + key + " " + e);
            return def;
        }
    }
}
